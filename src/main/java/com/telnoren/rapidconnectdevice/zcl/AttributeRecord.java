package com.telnoren.rapidconnectdevice.zcl;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;

import java.util.Optional;

import belrarix.zigbee.zcl.ZCLDataType;

/**
 * One attribute of a cluster: its ID, a property bitmask and the value. The owning cluster and the
 * ID are fixed, but the bitmask and the value can be replaced.
 */
public class AttributeRecord {


    public final ClusterDescriptor clusterDescriptor;
    public final AttributeID attributeId;
    public Bitmap8 attributePropertyBitmask;
    public AnyType attribute;

    //Constants describing what has been updated when working with AttributeRecords from a ClusterDescriptor.
    public static final int NO_CHANGE = 0b000;

    /**
     * The change flags are separate bits, so results can be OR-ed together. For example,
     * PROPERTIES_CHANGED | ATTRIBUTE_CHANGED gives 0b101.
     */
    public static final int PROPERTIES_CHANGED = 0b001;

    public static final int DATATYPE_CHANGED = 0b010;
    public static final int ATTRIBUTE_CHANGED = 0b100;

    public AttributeRecord(ClusterDescriptor clusterDescriptor, AttributeID id, Bitmap8 attributePropertyBitmask, AnyType attribute) {
        this.clusterDescriptor = clusterDescriptor;
        this.attributeId = id;
        this.attributePropertyBitmask = attributePropertyBitmask;
        this.attribute = attribute;

    }

    public AttributeRecord(ClusterDescriptor clusterDescriptor, AttributeID id, Bitmap8 attributePropertyBitmask) {
        this(clusterDescriptor, id, attributePropertyBitmask, new AnyType());
    }

    public AttributeRecord(ClusterDescriptor clusterDescriptor, AttributeID id, AnyType attribute) {
        this(clusterDescriptor, id, new Bitmap8(), attribute);
    }

    /**
     * Starts with an empty bitmask and an empty AnyType, the same as the other constructors use
     * when an argument is left out.
     */
    public AttributeRecord(ClusterDescriptor clusterDescriptor, AttributeID id) {
        this.clusterDescriptor = clusterDescriptor;
        this.attributeId = id;

        this.attributePropertyBitmask = new Bitmap8();
        this.attribute = new AnyType();
    }

    /**
     * Retrieves AttributeID associated with the record
     *
     * @return AttributeID - Associated ID
     */
    public AttributeID getAttributeID() {
        return attributeId;
    }

    /**
     * Retrieve the data content of the AttributeRecord
     *
     * @return AnyType - Data content
     */
    public AnyType getValue() {
        return attribute;
    }

    /**
     * Retrieves the ZigBeeType of the current attribute data
     *
     * @return Optional<AZigBeeType> - ZigBeeType of the current data
     */
    public Optional<AZigBeeType> getZigBeeValue() {
        // The wrapped value can be null when no type has been set; getZCLDataType checks for this.
        // A null value gives an empty Optional.
        return Optional.ofNullable(attribute.getValue());
    }

    /**
     * Determines if the provided record is equivalent to this instance.
     *
     * @param other - Record to be compared
     * @return boolean - True: Record is a match with this instance otherwise false
     */
    public boolean match(AttributeRecord other) {
        //TODO: This needs optimization. Consider adding a hashcode attribute than contains the hashcode
        //of the byte arrays and compare only this to save processing time.
        if (!attributeId.equals(other.attributeId)) {
            return false;
        }
        if (!attributePropertyBitmask.equals(other.attributePropertyBitmask)) {
            return false;
        }
        if (!attribute.equals(other.attribute)) {
            return false;
        }
        // Equal ID, bitmask and value are enough to match. clusterDescriptor is never compared, so
        // records from different clusters can match.
        return true;
    }

    /**
     * Retrieve the current ZCLDataType associated with the current attribute data
     *
     * @return Optional<ZCLDataType> - Current ZCLDataType of attribute data
     */
    public Optional<ZCLDataType> getZCLDataType() {
        if ((attribute != null) && (attribute.getValue() != null)) {
            // The lookup uses the type ID that the value itself reports.
            return ZCLDataType.get(attribute.getValue().getZigBeeTypeId());
        }
        return Optional.empty();
    }

    /**
     * Sets the ZCL data type associated with the current attribute data.
     *
     * @param dataType - ZCLDataType to be set
     * @return int - Returns DATATYPE_CHANGED or NO_CHANGE based on the necessity of setting the data type
     */
    public int setZCLDataType(ZCLDataType dataType) {
        //Ignore datatype change request if current value is already set to the provided dataType argument.
        if ((attribute.getValue() != null) && (attribute.getValue().getZigBeeTypeId() == dataType.getValue())) {
            // When the type is the same, the current value is kept. When the type differs, the
            // value is replaced by a fresh instance of the new type, and the old data is lost.
            return NO_CHANGE;
        }
        //Set the attribute from the provided instance obtained from dataType argument
        attribute = dataType.getInstance();
        //Return that the data type has changed
        return DATATYPE_CHANGED;
    }

    /**
     * Retrieves the readable state of the current attribute data.
     *
     * @return boolean - True: AttributeRecord can be read using the read attribute command
     */
    public boolean isReadable() {
        // Property bits are bit 0 readable, bit 1 writable and bit 2 reportable. For example,
        // 0b101 is readable and reportable but not writable.
        return this.attributePropertyBitmask.isBitSet(0);
    }

    /**
     * @return boolean - True: AttributeRecord can be written using the write attribute command
     */
    public boolean isWritable() {
        return this.attributePropertyBitmask.isBitSet(1);
    }

    /**
     * @return boolean - True: AttributeRecord can be used in attribute reporting.
     */
    public boolean isReportable() {
        return this.attributePropertyBitmask.isBitSet(2);
    }

    /**
     * Retrieves a copy of the current attribute record with its own bitmask and attribute data.
     *
     * @return AttributeRecord instance that is a copy of the current record.
     */
    public AttributeRecord getCopy() {
        // clusterDescriptor and attributeId are shared with this record. The bitmask and value get
        // new objects built from this record's bytes.
        AttributeRecord copy = new AttributeRecord(this.clusterDescriptor, this.attributeId);

        // A null field here leaves the copy with the empty defaults from the constructor, not
        // null.
        if (attributePropertyBitmask != null) {
            copy.attributePropertyBitmask = new Bitmap8(this.attributePropertyBitmask.getBytes());
        }

        if (attribute != null) {
            copy.attribute = new AnyType();
            copy.attribute.setBytes(this.attribute.getBytes());
        }
        return copy;
    }

    /**
     * Retrieves a formatted string that represents the attribute
     *
     * @return String instance of the formatted attribute
     */
    @Override
    public String toString() {
        return attributeId + " " + attributePropertyBitmask + " " + attribute;
    }
}
