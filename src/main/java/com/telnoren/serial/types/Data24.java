/*
 * Holds a fixed three-byte raw value in the AZigBeeType base, which keeps the bytes in its value
 * field through setBytes. The array constructor and setValue both reject any other length, so
 * toString and the length methods can assume exactly three bytes.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class Data24 extends AZigBeeType {

    private final static byte ZIGBEE_TYPE_ID = 0xA;

    /**
     * Starts as three zero bytes, so toString gives "000000".
     */
    public Data24() {
        byte[] bytes = new byte[3];
        Arrays.fill(bytes, (byte) 0);
        setBytes(bytes);
    }

    public Data24(byte[] bytes) {
        if(3!=bytes.length){
            throw new IllegalArgumentException("Data Array Must Be 3 bytes");
        }
        setBytes(bytes);
    }

    /**
     * Returns the array referenced by the inherited field, not a copy made here, so writing into
     * it changes the stored bytes.
     */
    public byte[] getValue() {
        return this.value;
    }

    public void setValue(byte[] value) {
        if(3!=value.length){
            throw new IllegalArgumentException("Data Array Must Be 3 bytes");
        }
        setBytes(value);
    }

    @Override
    public byte getZigBeeTypeId() {
        return ZIGBEE_TYPE_ID;
    }

    @Override
    public String toString(){
        // For example, bytes {0x0A, 0xFF, 0x01} give "0aff01".
        StringBuilder valueToReturn = new StringBuilder();
        for(int i=0;i<3;i++){
            // Each byte gives two hex digits, with no separator.
            valueToReturn.append(String.format("%02x", value[i] & 0xFF));
        }
        return valueToReturn.toString();
    }
    
    @Override
    public int getMinLength() {
       return 3;
    }

    @Override
    public int getTypeLength(byte[] buffer, int offset) {
       return 3;
    }
}
