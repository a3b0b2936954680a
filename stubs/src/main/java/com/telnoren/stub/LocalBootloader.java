package com.telnoren.stub;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.otabootload.RHALocalBootloadAbort;
import com.telnoren.serial.rha.otabootload.RHALocalBootloadBlock;
import com.telnoren.serial.rha.otabootload.RHALocalBootloadEnd;
import com.telnoren.serial.rha.otabootload.RHALocalBootloadStart;
import com.telnoren.serial.rha.utility.RHABootloaderVersionRequest;
import com.telnoren.serial.rha.utility.RHABootloaderVersionResponse;
import com.telnoren.serial.rha.utility.RHAError;
import com.telnoren.serial.types.ErrorConditionEnum.ConcreteErrorConditionEnum;
import com.telnoren.serial.types.ErrorConditionEnum;
import com.telnoren.serial.types.ErrorRecord;
import com.telnoren.serial.types.LocalBootloadSubErrorEnum.ConcreteLocalBootloadSubErrorEnum;
import com.telnoren.serial.types.SerialEnum8;
import com.telnoren.serial.types.StatusEnum.ConcreteStatusEnum;
import com.telnoren.serial.types.UInt32;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Part of the module stand-in (not shipped): the module's bootloader, which takes a new image for
 * the module over the serial link. It takes the blocks in order, checks the image as the local
 * bootload sub-errors name, answers each step with a status or with an {@link RHAError}, and keeps
 * the image once it is whole and valid.
 */
public class LocalBootloader {

    /** The module's manufacturer code; an image for 0xFFFF fits every manufacturer. */
    public static final int MANUFACTURER_CODE = 0x1002;
    static final long BOOTLOADER_VERSION = 0x0102;
    private static final byte[] OTA_FILE_IDENTIFIER = {0x1E, (byte) 0xF1, (byte) 0xEE, 0x0B};
    /** The OTA file header up to its optional fields. */
    private static final int HEADER_LENGTH = 56;

    private final Module module;
    /** The image being taken, null while no upload runs. */
    private ByteArrayOutputStream image;
    private long imageSize;
    /** The last image taken whole. */
    public volatile byte[] installed;

    public LocalBootloader(Module module) {
        this.module = module;
        module.on(RHABootloaderVersionRequest.class, f -> {
            RHABootloaderVersionResponse r = new RHABootloaderVersionResponse();
            r.setEmberVersion(new UInt32(BOOTLOADER_VERSION));
            r.setMMBVersion(new UInt32(BOOTLOADER_VERSION));
            module.reply(f, r);
        });
        module.on(RHALocalBootloadStart.class, f -> {
            int manufacturer = f.getManufacturerCode().getValue();
            if (manufacturer != MANUFACTURER_CODE && manufacturer != 0xFFFF) {
                fail(f, ConcreteLocalBootloadSubErrorEnum.INVALID_MANUFACTURER_ID);
            } else {
                image = new ByteArrayOutputStream();
                imageSize = f.getImageSize().getValue();
                module.status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        module.on(RHALocalBootloadBlock.class, f -> {
            if (image == null || f.getOffset().getValue() != image.size()) {
                fail(f, ConcreteLocalBootloadSubErrorEnum.OUT_OF_ORDER_TRANSMISSION);
            } else {
                image.writeBytes(f.getData().getValue());
                module.status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        module.on(RHALocalBootloadEnd.class, f -> {
            ConcreteLocalBootloadSubErrorEnum error = image == null ? ConcreteLocalBootloadSubErrorEnum.OUT_OF_ORDER_TRANSMISSION : check(image.toByteArray());
            if (error != null) {
                fail(f, error);
            } else {
                installed = image.toByteArray();
                image = null;
                module.status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        module.on(RHALocalBootloadAbort.class, f -> {
            if (!Arrays.equals(f.getEUI64().getValue(), module.local.eui64)) {
                fail(f, ConcreteLocalBootloadSubErrorEnum.INVALID_TARGET_EUI64);
            } else {
                image = null;
                module.status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
    }

    /**
     * Checks the OTA file header: its identifier, the total image size against the bytes taken, and
     * the destination EUI64 when the header names one (field control bit 1, after the security
     * credential version of bit 0).
     */
    private ConcreteLocalBootloadSubErrorEnum check(byte[] bytes) {
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length != imageSize || bytes.length < HEADER_LENGTH || !Arrays.equals(Arrays.copyOf(bytes, 4), OTA_FILE_IDENTIFIER)
                || header.getInt(52) != bytes.length) {
            return ConcreteLocalBootloadSubErrorEnum.INVALID_LOCAL_IMAGE;
        }
        int fieldControl = header.getShort(8);
        int destination = HEADER_LENGTH + (fieldControl & 1);
        if ((fieldControl & 2) != 0 && (bytes.length < destination + 8
                || !Arrays.equals(Arrays.copyOfRange(bytes, destination, destination + 8), module.local.eui64))) {
            return ConcreteLocalBootloadSubErrorEnum.INVALID_TARGET_EUI64;
        }
        return null;
    }

    /** Drops the upload and answers the host frame with the error. */
    private void fail(ARHAFrame f, ConcreteLocalBootloadSubErrorEnum subError) {
        image = null;
        ErrorRecord record = new ErrorRecord();
        record.setErrorCondition(new ErrorConditionEnum(ConcreteErrorConditionEnum.LOCAL_BOOTLOAD_ERROR.getCode()));
        record.setSubError(new SerialEnum8(subError.getCode()));
        RHAError error = new RHAError();
        error.setErrorRecord(record);
        module.error(f, error);
    }
}
