/*
 * Builds the three-byte wire form of one reporting-configuration request record.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.UInt8;

/**
 * One Read Reporting Configuration record: the direction and the attribute ID.
 */
public class AttributeReportRecord {
    public final UInt8 direction;
    public final AttributeID attributeID;

    public AttributeReportRecord(UInt8 direction, AttributeID attributeID) {
        this.direction = direction;
        this.attributeID = attributeID;
    }

    public byte[] getBytes() {
        byte[] id = attributeID.getBytes();
        // Takes the first byte of the direction, then the first two bytes of the attribute ID in
        // the order getBytes returns them; any further bytes are dropped.
        return new byte[]{direction.getBytes()[0], id[0], id[1]};
    }
}
