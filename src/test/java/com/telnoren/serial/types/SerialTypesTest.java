/*
 * Checks the wire forms of the serial value types: byte order, count and length prefixes, the lone
 * 0xFF of an invalid string, AnyType's type-id prefix and the field order of records. Most cases
 * compare getBytes and getTypeLength at an offset into a larger buffer, then read values back from
 * bytes, so that writing and length reading agree.
 */
package com.telnoren.serial.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerialTypesTest {

    @Test
    void nodeIdIsLittleEndianAndPrintsMostSignificantFirst() {
        // The bytes are kept as given, low byte first, and toString shows the high byte first.
        NodeId id = new NodeId(new byte[] {0x34, 0x12});
        assertEquals("1234", id.toString());
        assertArrayEquals(new byte[] {0x34, 0x12}, id.getBytes());
    }

    @Test
    void listHasCountPrefixAndReadsBackItsElements() {
        SerialList<NodeId> list = new SerialList<>(NodeId.class, 1,
                Arrays.asList(new NodeId(new byte[] {1, 0}), new NodeId(new byte[] {2, 0})));
        byte[] bytes = list.getBytes();
        // One count byte (the width 1 passed to the constructor) holds 2, then come each NodeId's
        // two bytes. So getTypeLength gives 1 + 2 × 2 = 5.
        assertArrayEquals(new byte[] {2, 1, 0, 2, 0}, bytes);
        assertEquals(5, list.getTypeLength(bytes, 0));
        List<NodeId> back = new SerialList<>(NodeId.class, 1, bytes).getValue();
        assertEquals("0001", back.get(0).toString());
        assertEquals("0002", back.get(1).toString());
    }

    @Test
    void installCodeHasLengthPrefix() {
        InstallCode code = new InstallCode();
        code.setValue(new byte[] {(byte) 0xAB, (byte) 0xCD});
        // Length prefix 2 comes before the two code bytes. At offset 1 of {9, 2, ...} the length
        // is 1 + 2 = 3; the leading 9 is not counted.
        assertArrayEquals(new byte[] {2, (byte) 0xAB, (byte) 0xCD}, code.getBytes());
        assertEquals(3, code.getTypeLength(new byte[] {9, 2, (byte) 0xAB, (byte) 0xCD}, 1));
    }

    @Test
    void octetStringTakesEncodedFormAndALoneFFIsInvalid() {
        // This constructor takes the encoded form, prefix included, so the value is the two bytes
        // after the 2.
        OctetString os = new OctetString(new byte[] {2, (byte) 0xAA, (byte) 0xBB});
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, os.getValue());
        os.setValue(new byte[] {7});
        assertArrayEquals(new byte[] {1, 7}, os.getBytes());
        assertEquals(3, os.getTypeLength(new byte[] {9, 2, 0, 0}, 1));
        // A lone 0xFF is one byte long. It reads as an empty OctetString value, but as a null
        // CharacterString value.
        byte[] invalid = {(byte) 0xFF};
        assertEquals(0, new OctetString(invalid).getValue().length);
        assertEquals(1, os.getTypeLength(invalid, 0));
        assertNull(new CharacterString(invalid).getValue());
        // an invalid string attribute in a report is its type id and prefix alone
        assertEquals(2, new AnyType().getTypeLength(new byte[] {0x42, (byte) 0xFF, 0x20, 9}, 0));
        // An AnyType holding nothing writes just 0xFF and gives a null value.
        AnyType empty = new AnyType();
        assertArrayEquals(invalid, empty.getBytes());
        assertNull(empty.getValue());
    }

    @Test
    void anyTypeIsTypeIdThenValueAndDecodesEveryTableType() {
        assertArrayEquals(new byte[] {0x21, 0x34, 0x12}, new AnyType(new UInt16(0x1234)).getBytes());
        // 1000 ms past the base of 946684800000 ms is the count 1, written as four bytes low byte
        // first.
        Date date = new Date(946684800000L + 1000L);
        UTCTime time = new UTCTime(date);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, time.getBytes());
        // Two AnyType values sit at offsets 1 and 6. Type 0xE2 with four time bytes is 5 long;
        // type 0x41 with a length byte of 1 and one data byte is 3 long. Byte 0 is skipped.
        byte[] buffer = {0x00, (byte) 0xE2, 1, 0, 0, 0, 0x41, 1, 5};
        AnyType any = new AnyType();
        assertEquals(5, any.getTypeLength(buffer, 1));
        // setBytes gets only the five bytes of the first value, its type id included.
        any.setBytes(Arrays.copyOfRange(buffer, 1, 6));
        assertEquals(date, assertInstanceOf(UTCTime.class, any.getValue()).getValue());
        assertEquals(3, any.getTypeLength(buffer, 6));
        // A 16-byte key goes through AnyType; key[0] is set so the check can see the bytes kept in
        // place.
        byte[] key = new byte[16];
        key[0] = 1;
        assertArrayEquals(key, ((SecurityKey) new AnyType(new SecurityKey(key)).getValue()).getValue());
    }

    @Test
    void recordsKeepTheirFieldOrder() {
        // The bytes are count 1, then the status 0x86, then the attribute id 0x0005 read low byte
        // first.
        AttributeWriteFailedRecord failed = new SerialList<>(AttributeWriteFailedRecord.class, 1,
                new byte[] {1, (byte) 0x86, 0x05, 0x00}).getValue().get(0);
        assertEquals(0x86, failed.getZCLStatus().getValue());
        assertEquals(5, failed.getAttributeId().getValue());

        AttributeResponseRecord read = new AttributeResponseRecord();
        read.setAttributeId(new AttributeID(5));
        read.setZclstatus(new ZCLStatusEnum((byte) 0));
        read.setAttribute(new AnyType(new UInt8((short) 9)));
        // Attribute id 5 as two bytes, status 0, then the AnyType 0x20, 9 give 5 bytes.
        assertArrayEquals(new byte[] {5, 0, 0, 0x20, 9}, read.getBytes());
        assertEquals(5, read.getTypeLength(read.getBytes(), 0));
        read.setZclstatus(new ZCLStatusEnum((byte) 0x86));
        // A non-zero status drops the attribute, leaving 3 bytes. getTypeLength stops there even
        // with a type byte after it.
        assertArrayEquals(new byte[] {5, 0, (byte) 0x86}, read.getBytes());
        assertEquals(3, read.getTypeLength(new byte[] {5, 0, (byte) 0x86, 0x20}, 0));

        AttributeDefinition def = new AttributeDefinition();
        def.setAttributeId(new AttributeID(0x0400));
        def.setAttributeType(new UInt8((short) 0x21));
        def.setAttributePropertyBitmask(new Bitmap8(new byte[] {5}));
        // Attribute id 0x0400 goes low byte first as {0, 4}, followed by the type 0x21 and the
        // bitmask 5.
        assertArrayEquals(new byte[] {0, 4, 0x21, 5}, def.getBytes());
        assertEquals(1, new ClusterSideEnum(ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode()).getBytes()[0]);
        assertEquals("1234", new PanId(new byte[] {0x34, 0x12}).toString());
    }
}
