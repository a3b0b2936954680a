/*
 * Base for a readable and writable device property: subclasses supply the cached value and build
 * the dialogue records that read or write it. Reads and writes follow the same steps. Each wraps
 * the cached value in a result object, lets the subclass build a record from it, attaches that
 * record, then calls the updateMetaData hook, which does nothing unless overridden.
 */
package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.zigbee.property.DevicePropertyAccessControl;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceProperty {

    public final String name;
    public final String type;
    public final DeviceModel deviceModel;

    protected String metaData;
    protected DevicePropertyAccessControl accessControl;

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    public DeviceProperty(String name, String type, DeviceModel homeDeviceModel) {
        this.name = name;
        this.type = type;
        this.deviceModel = homeDeviceModel;
        // Access starts as UNKNOWN until a subclass assigns another value.
        accessControl = DevicePropertyAccessControl.UNKNOWN;

    }


    public ReadPropertyResult getProperty() {
        String cachedResult = getCachedValue();
        ReadPropertyResult readPropertyRecord = new ReadPropertyResult(cachedResult);
        DialogueRecord record = buildReadProperty(readPropertyRecord);
        readPropertyRecord.setDialogueRecord(record);
        updateMetaData();
        return readPropertyRecord;
    }

    public WritePropertyResult writeProperty(String value) throws InvalidParameterException {
        String cachedResult = getCachedValue();
        WritePropertyResult writePropertyRecord = new WritePropertyResult(cachedResult, value);
        // If buildWriteProperty throws, the metadata hook is skipped and the exception reaches the
        // caller.
        DialogueRecord record = buildWriteProperty(writePropertyRecord);
        writePropertyRecord.dialogueRecord = record;
        updateMetaData();
        return writePropertyRecord;
    }

    public Optional<String> getMetaData() {
        // Empty while no subclass has set metaData.
        return Optional.ofNullable(metaData);
    }

    protected void updateMetaData() {
    }

    protected abstract String getCachedValue();

    protected abstract DialogueRecord buildReadProperty(ReadPropertyResult result);

    protected abstract DialogueRecord buildWriteProperty(WritePropertyResult result) throws InvalidParameterException;

    public DevicePropertyAccessControl getAccessControl() {
        return accessControl;
    }

}
