/*
 * Holds the identifiers, data type, bitmask, cluster side and value that describe a property's
 * ZigBee attribute, all fixed after construction. Every field is final and assigned once in the
 * constructor, and each getter returns the stored field.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

/**
 * The ZigBee attribute behind a property, as written to the property's metadata JSON.
 */
public class ZigBeePropertyMetaData {

    private final AttributeID attributeID;
    private final UInt8 typeID;
    /**
     * Per-property flags as a Bitmap8; the meaning of its bits is not defined here.
     */
    private final Bitmap8 propertyBitmask;
    private final ClusterID clusterID;
    private final ClusterSideEnum clusterSide;
    private final AnyType value;

    /**
     * No argument is validated, so nulls are stored as given and returned later by the getters.
     */
    public ZigBeePropertyMetaData(AttributeID attributeID, UInt8 typeID, Bitmap8 propertyBitmask, ClusterID clusterID, ClusterSideEnum clusterSide, AnyType value) {
        this.attributeID = attributeID;
        this.typeID = typeID;
        this.propertyBitmask = propertyBitmask;
        this.clusterID = clusterID;
        this.clusterSide = clusterSide;
        this.value = value;
    }

    public AttributeID getAttributeID() {
        return attributeID;
    }

    public UInt8 getTypeID() {
        return typeID;
    }

    public Bitmap8 getPropertyBitmask() {
        return propertyBitmask;
    }

    public ClusterID getClusterID() {
        return clusterID;
    }

    public ClusterSideEnum getClusterSide() {
        return clusterSide;
    }

    public AnyType getValue() {
        return value;
    }
}
