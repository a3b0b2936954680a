package com.telnoren.serial;

import com.telnoren.serial.rha.IRHAFrame;
import com.telnoren.serial.rha.RHAParser;
import com.telnoren.serial.rha.undefined.RHAUndefined;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Assembles frames from the bytes a serial port delivers and hands each one to the delegate.
 * Wire format: 0xF1 | PH | SH | FSN | LEN | payload (LEN bytes) | CHK, where CHK makes the sum of
 * PH through the last payload byte zero modulo 256. Bytes before a 0xF1 are skipped; a frame with
 * a bad checksum is reported and the search for 0xF1 resumes after its first byte; a partial frame
 * still incomplete after the timeout is reported and dropped when the next bytes arrive.
 */
public class MMBParser {

    public static final byte START_OF_FRAME = (byte) 0xF1;
    /** Start byte, both headers, frame sequence number and length. */
    public static final int HEADER_LENGTH = 5;

    private final ISerialDelegate delegate;
    private final int timeoutMs;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long pendingSince;

    public MMBParser(ISerialDelegate delegate, int timeoutMs) {
        this.delegate = delegate;
        this.timeoutMs = timeoutMs;
    }

    /**
     * The checksum of bytes[from..to-1]: 0x100 minus their sum, in one byte.
     */
    public static byte checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) ((0x100 - (sum & 0xFF)) & 0xFF);
    }

    /**
     * Takes the first length bytes of data as read from the port.
     */
    public synchronized void parse(byte[] data, int length) {
        long now = System.currentTimeMillis();
        if (pending.size() > 0 && now - pendingSince > timeoutMs) {
            delegate.onParseFailure(pending.toByteArray(), ParserResult.TIMEOUT);
            pending.reset();
        }
        if (pending.size() == 0) {
            pendingSince = now;
        }
        pending.write(data, 0, length);
        byte[] bytes = pending.toByteArray();
        int pos = 0;
        while (pos < bytes.length) {
            if (START_OF_FRAME != bytes[pos]) {
                pos++;
                continue;
            }
            if (bytes.length - pos < HEADER_LENGTH) {
                break;
            }
            int total = HEADER_LENGTH + (bytes[pos + 4] & 0xFF) + 1;
            if (bytes.length - pos < total) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(bytes, pos, pos + total);
            if (checksum(frame, 1, total - 1) != frame[total - 1]) {
                delegate.onParseFailure(frame, ParserResult.CHECKSUM_FAILURE);
                pos++;
                continue;
            }
            deliver(frame);
            pos += total;
        }
        if (pos > 0) {
            pendingSince = now;
        }
        pending.reset();
        pending.write(bytes, pos, bytes.length - pos);
    }

    private void deliver(byte[] frame) {
        byte ph = frame[1];
        byte sh = frame[2];
        byte fsn = frame[3];
        byte[] payload = Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length - 1);
        IRHAFrame received;
        try {
            received = RHAParser.getInstanceOf(ph, sh, fsn, payload)
                    .orElseGet(() -> new RHAUndefined(ph, sh, fsn, payload));
        } catch (RuntimeException e) {
            delegate.onParseFailure(frame, ParserResult.INVALID_PAYLOAD);
            return;
        }
        delegate.receiveMessage(received);
    }
}
