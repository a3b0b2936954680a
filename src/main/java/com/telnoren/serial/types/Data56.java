/*
 * Holds a fixed seven-byte raw value in the AZigBeeType base, which keeps the bytes in its value
 * field through setBytes. The array constructor and setValue both reject any other length, so
 * toString and the length methods can assume exactly seven bytes.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class Data56 extends AZigBeeType {

    private final static byte ZIGBEE_TYPE_ID = 0xE;

    /**
     * Starts as seven zero bytes, so toString gives fourteen zeros.
     */
    public Data56() {
        byte[] bytes = new byte[7];
        Arrays.fill(bytes, (byte) 0);
        setBytes(bytes);
    }

    public Data56(byte[] bytes) {
        if(7!=bytes.length){
            throw new IllegalArgumentException("Data Array Must Be 7 bytes");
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
        if(7!=value.length){
            throw new IllegalArgumentException("Data Array Must Be 7 bytes");
        }
        setBytes(value);
    }

    @Override
    public byte getZigBeeTypeId() {
        return ZIGBEE_TYPE_ID;
    }

    @Override
    public String toString(){
        // The result is always fourteen characters; a byte 0x05 becomes "05", not "5".
        StringBuilder valueToReturn = new StringBuilder();
        for(int i=0;i<7;i++){
            // Each byte gives two hex digits, with no separator.
            valueToReturn.append(String.format("%02x", value[i] & 0xFF));
        }
        return valueToReturn.toString();
    }
    
    @Override
    public int getMinLength() {
       return 7;
    }

    @Override
    public int getTypeLength(byte[] buffer, int offset) {
       return 7;
    }
}
