/*
 * Feeds raw bytes to an MMBParser in chunks and checks the frames and failures its delegate
 * receives. Round trips compare serialized frames byte for byte with the input. Other tests cover
 * unknown frame types, corrupted or stalled frames, and arbitrary read boundaries.
 */
package com.telnoren.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.serial.rha.RHAParser;
import com.telnoren.serial.rha.undefined.RHAUndefined;
import com.telnoren.serial.rha.zclipmessages.RHAZCLIPWriteAttributeResponseCommand;
import com.telnoren.serial.rha.zdomessages.RHASendZDOBroadcast;
import com.telnoren.serial.types.AttributeWriteFailedRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FramingTest {

    /** Send ZDO Broadcast, FSN 7: fixed fields then an OctetString {0x3C, 0x00}. */
    private static final byte[] ZDO = {(byte) 0xF1, 0x04, 0x02, 0x07, 0x0A,
            (byte) 0xFD, (byte) 0xFF, 0x00, 0x36, 0x00, 0x00, 0x05, 0x02, 0x3C, 0x00, 0x74};

    private final List<IFrame> frames = new ArrayList<>();
    private final List<ParserResult> failures = new ArrayList<>();
    private final MMBParser parser = new MMBParser(new ISerialDelegate() {
        @Override
        public void receiveMessage(IFrame frame) {
            frames.add(frame);
        }

        @Override
        public void onParseFailure(byte[] bytes, ParserResult parserResult) {
            failures.add(parserResult);
        }
    }, 50);

    /**
     * Each array counts as one read, and the parser keeps a partial frame between calls.
     */
    private void feed(byte[]... reads) {
        for (byte[] read : reads) {
            parser.parse(read, read.length);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void bytesInFrameOutBytesBack() {
        feed(ZDO);
        RHASendZDOBroadcast zdo = assertInstanceOf(RHASendZDOBroadcast.class, frames.get(0));
        assertEquals(0x36, zdo.getZDOCommandID().getValue());
        assertArrayEquals(new byte[] {0x3C, 0x00}, zdo.getPayload().getValue());
        assertArrayEquals(ZDO, zdo.getBytes());

        // The last seven bytes hold a count of 2, then status 0x86 for attribute 0x0005 and status
        // 0x88 for attribute 0x0006, with ids low byte first.
        byte[] listPayload = {1, 2, 0x03, 0x00, 0x01, 0x00, 2, (byte) 0x86, 0x05, 0x00, (byte) 0x88, 0x06, 0x00};
        RHAZCLIPWriteAttributeResponseCommand response = new RHAZCLIPWriteAttributeResponseCommand((byte) 9, listPayload);
        byte[] wire = response.getBytes();
        feed(wire);
        RHAZCLIPWriteAttributeResponseCommand back = assertInstanceOf(RHAZCLIPWriteAttributeResponseCommand.class, frames.get(1));
        List<AttributeWriteFailedRecord> records = back.getAttributeWriteFailedRecordsList().getValue();
        assertEquals(0x88, records.get(1).getZCLStatus().getValue());
        assertEquals(6, records.get(1).getAttributeId().getValue());
        assertArrayEquals(wire, back.getBytes());
        assertEquals(0, failures.size());
    }

    @Test
    void unknownPairIsEmptyAndArrivesRaw() {
        // No frame class matches this pair, so the lookup is empty. The parser still delivers such
        // bytes as a frame that re-serializes identically.
        assertTrue(RHAParser.getInstanceOf((byte) 0x99, (byte) 0x01, (byte) 1, new byte[0]).isEmpty());
        byte[] raw = new RHAUndefined((byte) 0x99, (byte) 0x01, (byte) 3, new byte[] {1, 2, 3}).getBytes();
        feed(raw);
        assertArrayEquals(raw, frames.get(0).getBytes());
    }

    @Test
    void badChecksumAndCutShortFramesAreDroppedAndReported() throws InterruptedException {
        byte[] bad = ZDO.clone();
        // Only the checksum is corrupted, and the good copy fed right after it must still parse.
        bad[bad.length - 1]++;
        feed(concat(bad, ZDO));
        // A stub of 8 of the frame's 16 bytes. After the 120 ms pause it is reported as TIMEOUT
        // instead of being completed by the next frame.
        feed(Arrays.copyOf(ZDO, 8));
        Thread.sleep(120);
        feed(ZDO);
        assertEquals(List.of(ParserResult.CHECKSUM_FAILURE, ParserResult.TIMEOUT), failures);
        // These are the good frame after the bad one and the final full frame.
        assertEquals(2, frames.size());
    }

    @Test
    void framesAreDeliveredWhateverTheReadBoundaries() {
        // Junk before the start byte, two frames in one read, then a frame split after its sixth
        // byte.
        feed(concat(new byte[] {0x00, 0x55}, concat(ZDO, ZDO)), Arrays.copyOf(ZDO, 6),
                Arrays.copyOfRange(ZDO, 6, ZDO.length));
        assertEquals(3, frames.size());
        assertEquals(0, failures.size());
    }
}
