/*
 * Checks that MMBParser reads frames built byte by byte into the right RHA frame classes, with
 * each field at its offset. The parser's delegate appends every frame it receives to frames.
 * roundTrip builds a wire frame, parses it, takes the newest entry and compares its bytes with the
 * input. A failed parse adds nothing, so the check then fails against an older frame, or get
 * throws on an empty list.
 */
package com.telnoren.serial.rha;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.serial.IFrame;
import com.telnoren.serial.ISerialDelegate;
import com.telnoren.serial.MMBParser;
import com.telnoren.serial.ParserResult;
import com.telnoren.serial.rha.diagnostics.RHALatencyResponse;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanResponse;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FrameLayoutTest {

    private final List<IFrame> frames = new ArrayList<>();
    private final MMBParser parser = new MMBParser(new ISerialDelegate() {
        @Override
        public void receiveMessage(IFrame frame) {
            frames.add(frame);
        }

        @Override
        public void onParseFailure(byte[] bytes, ParserResult parserResult) {
        }
    }, 300);

    /** Feeds one frame with the given headers and payload; the frame read must give the same bytes back. */
    private <T extends IFrame> T roundTrip(Class<T> type, int ph, int sh, int... payload) {
        // Six bytes go around the payload: the start byte, the two header bytes, the fixed 0x21,
        // the length and the trailing checksum. A payload of 8 gives a 14-byte frame.
        byte[] wire = new byte[payload.length + 6];
        wire[0] = MMBParser.START_OF_FRAME;
        wire[1] = (byte) ph;
        wire[2] = (byte) sh;
        wire[3] = 0x21;
        wire[4] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            wire[5 + i] = (byte) payload[i];
        }
        // The checksum goes in the last byte, computed by MMBParser.checksum starting at index 1,
        // so the start byte is left out of it.
        wire[wire.length - 1] = MMBParser.checksum(wire, 1, wire.length - 1);
        parser.parse(wire, wire.length);
        T frame = assertInstanceOf(type, frames.get(frames.size() - 1));
        assertArrayEquals(wire, frame.getBytes());
        return frame;
    }

    @Test
    void statusAndScanResponsesReadEachFieldAfterTheWideOnes() {
        // Two zero bytes sit between the channel and the short PAN id. The PAN ids and permit-join
        // time come out right only if the reader steps over both.
        RHANetworkStatusResponse status = roundTrip(RHANetworkStatusResponse.class, 0x13, 0x88,
                0x02, 0x00, 15, 0x00, 0x00, 0x34, 0x12, 1, 2, 3, 4, 5, 6, 7, 8, 60);
        assertEquals(0x02, status.getNetworkState().getCode());
        assertEquals(0x00, status.getZigBeeDeviceType().getCode());
        assertEquals(15, status.getChannel().getValue());
        assertArrayEquals(new byte[] {0x34, 0x12}, status.getShortPANID().getValue());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, status.getExtendedPANID().getValue());
        assertEquals(60, status.getPermitJoinTime().getValue());

        // 0xC4 is 196 unsigned; read as a signed byte it is 196 - 256 = -60. 0xFF read as an
        // unsigned LQI stays 255.
        RHANetworkScanResponse scan = roundTrip(RHANetworkScanResponse.class, 0x14, 0x81,
                20, 0x34, 0x12, 1, 2, 3, 4, 5, 6, 7, 8, 0x01, 0xFF, 0xC4);
        assertEquals(20, scan.getChannel().getValue());
        assertTrue(scan.getPermittingJoining().getValue());
        assertEquals(255, scan.getLQI().getValue());
        assertEquals(-60, scan.getRSSI().getValue());
    }

    @Test
    void latencyRecordCarriesItsMeasurementOnlyOnSuccess() {
        // The latency bytes 0x2C, 0x01 are read low byte first, giving 0x012C = 300. The record
        // then runs on to the 200 and the RSSI 0xC4, which reads as -60.
        RHALatencyResponse ok = roundTrip(RHALatencyResponse.class, 0x14, 0x80,
                0x01, 0x00, 0x00, 0x2C, 0x01, 0x00, 200, 0xC4);
        assertEquals(300, ok.getLatencyRecord().getLatency().getValue());
        assertEquals(-60, ok.getLatencyRecord().getLastHopRSSI().getValue());

        // With status byte 0x02 the record ends after that byte, and this three-byte payload must
        // still read back as the same bytes.
        RHALatencyResponse failed = roundTrip(RHALatencyResponse.class, 0x14, 0x80, 0x01, 0x00, 0x02);
        assertEquals(0x02, failed.getLatencyRecord().getLatencyStatus().getCode());
    }
}
