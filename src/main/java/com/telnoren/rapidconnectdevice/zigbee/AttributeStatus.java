package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.UInt8;

/**
 * One status record of a Configure Reporting response. Direction and attribute ID are null for a
 * successful record.
 */
public class AttributeStatus {
    public final UInt8 status;
    public final UInt8 direction;
    public final AttributeID attributeID;

    public AttributeStatus(UInt8 status, UInt8 direction, AttributeID attributeID) {
        this.status = status;
        this.direction = direction;
        this.attributeID = attributeID;
    }
}
