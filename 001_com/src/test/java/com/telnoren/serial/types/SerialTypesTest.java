package com.telnoren.serial.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerialTypesTest {

    @Test
    void nodeIdIsLittleEndianAndPrintsMostSignificantFirst() {
        NodeId id = new NodeId(new byte[] {0x34, 0x12});
        assertEquals("1234", id.toString());
        assertArrayEquals(new byte[] {0x34, 0x12}, id.getBytes());
    }

    @Test
    void listHasCountPrefixAndReadsBackItsElements() {
        SerialList<NodeId> list = new SerialList<>(NodeId.class, 1,
                Arrays.asList(new NodeId(new byte[] {1, 0}), new NodeId(new byte[] {2, 0})));
        byte[] bytes = list.getBytes();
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
        assertArrayEquals(new byte[] {2, (byte) 0xAB, (byte) 0xCD}, code.getBytes());
        assertEquals(3, code.getTypeLength(new byte[] {9, 2, (byte) 0xAB, (byte) 0xCD}, 1));
    }
}
