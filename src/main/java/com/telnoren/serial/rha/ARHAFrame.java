package com.telnoren.serial.rha;

import belrarix.utilities.SerialUtil;
import com.telnoren.serial.MMBParser;
import com.telnoren.serial.types.ASerialType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every RHA frame: a fixed header pair, a frame sequence number and the payload fields that
 * the subclass lists, in wire order, in updatePayloadObjects.
 */
public abstract class ARHAFrame implements IRHAFrame {

    public final byte primaryHeader;
    public final byte secondaryHeader;
    /** The raw payload of a received frame, headers excluded, decoded by parse. */
    protected byte[] _payload;
    /** Null until set; a frame sent without one gets the connection's next number. */
    private Byte frameSequence;
    private List<ASerialType> payloadObjects;

    protected ARHAFrame(byte primaryHeader, byte secondaryHeader) {
        this.primaryHeader = primaryHeader;
        this.secondaryHeader = secondaryHeader;
    }

    public void setFrameSequence(byte frameSequence) {
        this.frameSequence = frameSequence;
    }

    public Byte getFrameSequence() {
        return frameSequence == null ? (byte) 0 : frameSequence;
    }

    public boolean hasFrameSequence() {
        return frameSequence != null;
    }

    /**
     * Lists the current field objects in wire order through setPayloadObjects.
     */
    protected abstract void updatePayloadObjects();

    protected void setPayloadObjects(List<ASerialType> payloadObjects) {
        this.payloadObjects = payloadObjects;
    }

    /**
     * Null until parse, build or getBytes has produced the objects.
     */
    public List<ASerialType> getPayloadObjects() {
        return payloadObjects;
    }

    /**
     * Decodes _payload into the field objects, each taking the length its own type reads.
     */
    protected void parse() {
        updatePayloadObjects();
        int p = 0;
        for (ASerialType field : payloadObjects) {
            int len = field.getTypeLength(_payload, p);
            field.setBytes(Arrays.copyOfRange(_payload, p, p + len));
            p += len;
        }
    }

    /**
     * Fills the fields from one hex string per field, in wire order ("0x0102" gives {0x01, 0x02}).
     */
    protected void build(String[] fields) {
        updatePayloadObjects();
        for (int i = 0; i < fields.length; i++) {
            payloadObjects.get(i).setBytes(SerialUtil.hexStringToLSBByteArray(fields[i]));
        }
    }

    /**
     * Encodes the whole frame from the current fields:
     * 0xF1 | PH | SH | FSN | LEN | payload | CHK.
     */
    @Override
    public byte[] getBytes() {
        updatePayloadObjects();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {MMBParser.START_OF_FRAME, primaryHeader, secondaryHeader, getFrameSequence(), 0});
        for (ASerialType field : payloadObjects) {
            out.writeBytes(field.getBytes());
        }
        byte[] frame = Arrays.copyOf(out.toByteArray(), out.size() + 1);
        frame[4] = (byte) (frame.length - MMBParser.HEADER_LENGTH - 1);
        frame[frame.length - 1] = MMBParser.checksum(frame, 1, frame.length - 1);
        return frame;
    }
}
