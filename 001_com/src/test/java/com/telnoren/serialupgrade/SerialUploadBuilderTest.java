package com.telnoren.serialupgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.dialogues.DialogueExecutorService;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord.DialogueStatusEnum;
import com.telnoren.rapidconnectconnections.serial.RhaSerial;
import com.telnoren.serial.types.LocalBootloadSubErrorEnum.ConcreteLocalBootloadSubErrorEnum;
import com.telnoren.serialupgrade.SerialUploadBuilder.UploadRecord;
import belrarix.utilities.SerialUtil;
import com.telnoren.stub.LocalBootloader;
import com.telnoren.stub.ModuleStandIn;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Uploads through SerialUploadBuilder and the serial connection to the module stand-in.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SerialUploadBuilderTest {

    private final SerialUploadBuilder builder = new SerialUploadBuilder();
    private final DialogueManager manager = new DialogueManager("upload", new DialogueExecutorService("upload", 2));
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    /** An OTA file of this size for this manufacturer: its header, then zeros. */
    static byte[] image(int manufacturer, int size) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {0x1E, (byte) 0xF1, (byte) 0xEE, 0x0B}).putShort((short) 0x0100).putShort((short) 56);
        b.putShort((short) 0).putShort((short) manufacturer).putInt(52, size);
        return b.array();
    }

    private UploadRecord upload(byte[] image, boolean abort) throws Exception {
        try (ModuleStandIn standIn = ModuleStandIn.start()) {
            RhaSerial connection = new RhaSerial(standIn.port().toString());
            connection.acquireAccess();
            try {
                // As GatewayClient does.
                connection.setSerialAck(true);
                assertTrue(manager.submit(builder.getSerialACKConfig(connection, r -> { })).get().isSerialAckEnabled());
                UploadRecord[] record = new UploadRecord[1];
                record[0] = builder.upload(evt -> {
                    progress.add((Integer) evt.getNewValue());
                    if (abort && progress.size() == 1) {
                        builder.abortUpload(record[0], connection, SerialUtil.toHexString(record[0].eui64.getValue()).replace(" ", ""));
                    }
                }, connection, new DataInputStream(new ByteArrayInputStream(image)), true, r -> { });
                manager.submit(record[0]).get(30, TimeUnit.SECONDS);
                if (record[0].status == DialogueStatusEnum.SUCCESS) {
                    assertArrayEquals(image, standIn.module().bootloader.installed);
                } else {
                    assertNull(standIn.module().bootloader.installed);
                }
                return record[0];
            } finally {
                connection.releaseAccess();
            }
        }
    }

    @Test
    void validImageReachesHundredPercentAndSuccess() throws Exception {
        UploadRecord record = upload(image(LocalBootloader.MANUFACTURER_CODE, 5000), false);
        assertEquals(DialogueStatusEnum.SUCCESS, record.status);
        assertNull(record.errorStatus);
        assertEquals(100, progress.get(progress.size() - 1));
    }

    @Test
    void imageOfAnotherManufacturerEndsWithTheModulesError() throws Exception {
        UploadRecord record = upload(image(LocalBootloader.MANUFACTURER_CODE + 1, 5000), false);
        assertEquals(DialogueStatusEnum.FAILED, record.status);
        assertEquals(ConcreteLocalBootloadSubErrorEnum.INVALID_MANUFACTURER_ID.getCode(), record.errorStatus.getSubError().getValue());
    }

    @Test
    void abortMidWayEndsCancelled() throws Exception {
        UploadRecord record = upload(image(LocalBootloader.MANUFACTURER_CODE, 50000), true);
        assertEquals(DialogueStatusEnum.CANCELLED, record.status);
        assertEquals(1, progress.size());
    }
}
