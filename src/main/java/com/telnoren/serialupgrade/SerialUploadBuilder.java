package com.telnoren.serialupgrade;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import belrarix.utilities.SerialUtil;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.otabootload.RHALocalBootloadAbort;
import com.telnoren.serial.rha.otabootload.RHALocalBootloadBlock;
import com.telnoren.serial.rha.otabootload.RHALocalBootloadEnd;
import com.telnoren.serial.rha.otabootload.RHALocalBootloadStart;
import com.telnoren.serial.rha.utility.RHABootloaderVersionRequest;
import com.telnoren.serial.rha.utility.RHABootloaderVersionResponse;
import com.telnoren.serial.rha.utility.RHAError;
import com.telnoren.serial.rha.utility.RHAModuleInfoRequest;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;
import com.telnoren.serial.rha.utility.RHASerialACKConfigRequest;
import com.telnoren.serial.rha.utility.RHASerialACKConfigResponse;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.types.ErrorRecord;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.SerialAckConfigEnum;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Queue;

/**
 * Builds the dialogues that upload a new image to the module on a serial connection, and that read
 * the module's serial ACK setting.
 * <p>
 * An upload asks the module's EUI64, optionally its bootloader version, then sends the image's size
 * and manufacturer code, the image block by block in order, and its end. The module answers each
 * step with a status, or with an RHAError whose error record becomes the record's errorStatus.
 */
public class SerialUploadBuilder extends DialogueBuilder {

    /**
     * Image bytes in one block frame.
     */
    public static final int BLOCK_SIZE = 128;
    /**
     * How long the module may take to answer one step, in milliseconds.
     */
    public static final int ANSWER_TIMEOUT = 5000;
    /**
     * Where the OTA file header holds the manufacturer code, low byte first.
     */
    private static final int MANUFACTURER_CODE_OFFSET = 10;
    private static final byte SUCCESS = StatusEnum.ConcreteStatusEnum.SUCCESS.getCode();

    /**
     * Reads the whole image before it returns, so the caller may close the stream. Returns null
     * when the image cannot be read or is too short to hold a manufacturer code.
     *
     * @param progress        told of each new percentage of the image the module took, as "progress"
     * @param connection      the connection of the module to upgrade
     * @param firmware        the image, an OTA file
     * @param checkBootloader first ask the module's bootloader version; a module without one
     *                        answers with an error
     * @param callback        called with the record when the upload ends
     * @return the record to submit, or null
     */
    public UploadRecord upload(PropertyChangeListener progress, DeviceConnection connection, DataInputStream firmware,
                               boolean checkBootloader, DefaultRecordCallback<UploadRecord> callback) {
        byte[] image;
        try {
            image = firmware.readAllBytes();
        } catch (IOException e) {
            LOG.error("Could not read the image for {}", connection.getSourceName(), e);
            return null;
        }
        if (image.length < MANUFACTURER_CODE_OFFSET + 2) {
            LOG.error("An image of {} bytes is no OTA file", image.length);
            return null;
        }
        UploadRecord record = new UploadRecord(getId("SERIAL_UPLOAD", connection.getSourceName()), image, callback, progress);

        DialogueEntry entry = record.createActiveEntryAtStartWithFailureHandler(connection, new RHAModuleInfoRequest());
        entry = createStepEntry(record, entry, new RHAModuleInfoResponse());
        entry.verdictList.add(new DialogueVerdict("Module EUI64", (prev, next, alt) ->
                record.eui64 = ((RHAModuleInfoResponse) prev.resultEventObject.eventObj).getEUI64()));
        if (checkBootloader) {
            entry = record.createNextActiveEntryWithFailureHandler(entry, new RHABootloaderVersionRequest());
            entry = createStepEntry(record, entry, new RHABootloaderVersionResponse());
        }

        RHALocalBootloadStart start = new RHALocalBootloadStart();
        start.setImageSize(new UInt32(image.length));
        UInt16 manufacturerCode = new UInt16();
        manufacturerCode.setBytes(Arrays.copyOfRange(image, MANUFACTURER_CODE_OFFSET, MANUFACTURER_CODE_OFFSET + 2));
        start.setManufacturerCode(manufacturerCode);
        entry = record.createNextActiveEntryWithFailureHandler(entry, start);
        entry = createStepEntry(record, entry, new RHAStatusResponse());

        // One block entry sends every block: its setup fills in the block at the current offset, and
        // the loop starts it again until the module has taken the whole image.
        DialogueEntry blockEntry = record.createNextActiveEntryWithFailureHandler(entry, new RHALocalBootloadBlock());
        blockEntry.setupActions.add(record::fillBlock);
        entry = createStepEntry(record, blockEntry, new RHAStatusResponse());
        entry.verdictList.add(new DialogueVerdict("Block Taken", (prev, next, alt) -> record.blockTaken()));
        record.createConditionalLoop(blockEntry, entry, rec -> ((UploadRecord) rec).offset < image.length);

        entry = record.createNextActiveEntryWithFailureHandler(entry, new RHALocalBootloadEnd());
        entry = createStepEntry(record, entry, new RHAStatusResponse());
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * Marks the upload CANCELLED and tells the module to drop it. The upload's dialogue ends at its
     * next step. An upload that has already ended keeps its status.
     */
    public void abortUpload(UploadRecord record, DeviceConnection connection, String eui64Hex) {
        synchronized (record.dialogue) {
            if (record.status == null) {
                record.status = DialogueRecord.DialogueStatusEnum.CANCELLED;
            }
        }
        RHALocalBootloadAbort abort = new RHALocalBootloadAbort();
        abort.setEUI64(new IEEEAddress(SerialUtil.hexStringToLSBByteArray(eui64Hex)));
        abort.setFrameSequence(connection.getNextSequenceNumber());
        connection.sendMessage(abort);
    }

    public SerialACKRecord getSerialACKConfig(DeviceConnection connection, DefaultRecordCallback<SerialACKRecord> callback) {
        SerialACKRecord record = new SerialACKRecord(getId("SERIAL_ACK_CONFIG", connection.getSourceName()), callback);
        DialogueEntry entry = record.createActiveEntryAtStartWithFailureHandler(connection, new RHASerialACKConfigRequest());
        entry = DialogueUtils.createFrameSequenceResponseEntry(record, entry, ANSWER_TIMEOUT, new RHASerialACKConfigResponse());
        entry.verdictList.add(new DialogueVerdict("Serial ACK Config", (prev, next, alt) ->
                record.serialAckEnabled = ((RHASerialACKConfigResponse) prev.resultEventObject.eventObj).getSerialConfig().getValue()
                        == SerialAckConfigEnum.ConcreteSerialAckConfigEnum.SERIAL_ACK_ENABLED.getCode()));
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * A step of the upload takes the response to its request, a failed status or an error.
     */
    private static DialogueEntry createStepEntry(UploadRecord record, DialogueEntry request, ARHAFrame response) {
        DialogueEntry entry = DialogueUtils.createFrameSequenceResponseEntry(record, request, ANSWER_TIMEOUT, response);
        entry.matchActions.clear();
        entry.matchActions.add(SerialUploadBuilder::isAnswer);
        return entry;
    }

    private static boolean isAnswer(DialogueEntry expected, MMBEventObject<?> result) {
        Object frame = result.eventObj;
        return DialogueUtils.matchFrameSequence.match(expected, result) && (expected.operand.getClass().isInstance(frame)
                || frame instanceof RHAError || frame instanceof RHAStatusResponse && !isSuccess(frame));
    }

    private static boolean isSuccess(Object frame) {
        return ((RHAStatusResponse) frame).getStatus().getValue() == SUCCESS;
    }

    /**
     * Run on every step of an upload: ends it CANCELLED once it was aborted, and FAILED when the step
     * timed out or the module answered with a failed status or an error.
     */
    private static void endOnFailure(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        UploadRecord record = (UploadRecord) prev.record;
        Object answer = prev.success ? prev.resultEventObject.eventObj : null;
        if (record.status != DialogueRecord.DialogueStatusEnum.CANCELLED) {
            if (answer instanceof RHAError) {
                record.errorStatus = ((RHAError) answer).getErrorRecord();
            } else if (answer != null && !(answer instanceof RHAStatusResponse && !isSuccess(answer))) {
                return;
            }
            record.status = DialogueRecord.DialogueStatusEnum.FAILED;
            record.LOG.error("{} failed on {}: {}", record.id, prev, answer == null ? "no answer" : answer.getClass().getSimpleName());
        }
        record.dialogue.finish();
        if (record.recordCallback != null) {
            record.recordCallback.apply(record);
        }
    }

    public static class UploadRecord extends DefaultRecord<UploadRecord> {

        /**
         * The error the module reported, null when it reported none.
         */
        public ErrorRecord errorStatus;
        /**
         * The percentage of the image the module has taken.
         */
        public int fileProgress;
        /**
         * The module's EUI64, known once the module has answered the first step.
         */
        public IEEEAddress eui64;
        private final byte[] image;
        private int offset;

        UploadRecord(String id, byte[] image, DefaultRecordCallback<UploadRecord> callback, PropertyChangeListener progress) {
            super(id, callback, new DialogueVerdict("Upload Step", SerialUploadBuilder::endOnFailure), progress);
            this.image = image;
        }

        private void fillBlock(DialogueEntry entry) {
            RHALocalBootloadBlock block = (RHALocalBootloadBlock) entry.operand;
            block.setOffset(new UInt32(offset));
            OctetString data = new OctetString();
            data.setValue(Arrays.copyOfRange(image, offset, Math.min(offset + BLOCK_SIZE, image.length)));
            block.setData(data);
        }

        private void blockTaken() {
            offset = Math.min(offset + BLOCK_SIZE, image.length);
            int oldProgress = fileProgress;
            fileProgress = (int) (offset * 100L / image.length);
            if (fileProgress != oldProgress && propertyChangeListener != null) {
                propertyChangeListener.propertyChange(new PropertyChangeEvent(this, "progress", oldProgress, fileProgress));
            }
        }
    }

    public static class SerialACKRecord extends DefaultRecord<SerialACKRecord> {

        private boolean serialAckEnabled;

        SerialACKRecord(String id, DefaultRecordCallback<SerialACKRecord> callback) {
            super(id, callback);
        }

        public boolean isSerialAckEnabled() {
            return serialAckEnabled;
        }
    }
}
