package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.zigbee.property.DevicePropertyAccessControl;

/**
 * ProtocolProperty holds JSON descriptions of protocol specific details (ZigBee Simple Descriptors) such that the
 * end user can get a peek at the ZigBee platforms underlying details. The property is read only.
 *
 */
public class ProtocolProperty extends DeviceProperty {

    public static final String NAME = "ProtocolProperty";
    public static final String TYPE = "json";

    private final SimpleDescriptor simpleDescriptor;
    private String cachedJson;

    public ProtocolProperty( DeviceModel deviceModel, SimpleDescriptor s ) {
        super( NAME, TYPE, deviceModel );
        // The JSON is rebuilt on every read as well, so it follows later cluster changes to the
        // descriptor.
        cachedJson = s.toJsonString();
        simpleDescriptor = s;
        accessControl = DevicePropertyAccessControl.READ_ONLY;
    }

    @Override
    protected String getCachedValue() {
        cachedJson = simpleDescriptor.toJsonString();
        return cachedJson;
    }

    @Override
    protected DialogueRecord buildReadProperty( ReadPropertyResult propertyRecord ) {
        cachedJson = simpleDescriptor.toJsonString();
        propertyRecord.resultProperty = cachedJson;
        // The value is returned through propertyRecord, so no DialogueRecord is built.
        propertyRecord.useResultProperty(true);
        return null;
    }

    @Override
    protected DialogueRecord buildWriteProperty( WritePropertyResult propertyRecord ) throws InvalidParameterException {
        // Read-only property: a write builds no DialogueRecord.
        return null;
    }
}
