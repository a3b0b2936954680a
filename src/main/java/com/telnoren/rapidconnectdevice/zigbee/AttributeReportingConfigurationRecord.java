/*
 * Builds one attribute reporting configuration record and serializes it into bytes. Each
 * constructor stores the fields that apply and appends them to a shared list in wire order.
 * getBytes later concatenates that list. The direction value, and in the status form also the
 * status value, decide which fields exist. A data type that ZCLDataType reports as analog adds a
 * reportable change value. The getters return the stored fields, or null for any field the record
 * does not carry.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.LinkedList;
import java.util.List;

import belrarix.zigbee.zcl.ZCLDataType;

/**
 * Holds one attribute reporting configuration record and the ordered field list that getBytes
 * writes out. Which fields are present depends on direction and data type, and in the second
 * constructor first on status. Fields that are absent stay null.
 */
public class AttributeReportingConfigurationRecord {

    
    private final UInt8 status;
    private final UInt8 direction;
    private final AttributeID attributeID;
    private final UInt8 attributeDataType;
    private final UInt16 minReportingInterval;
    private final UInt16 maxReportingInterval;
    private final AnyType reportableChange;
    private final UInt16 timeoutPeriod;
    
    /**
     * Order here is the serialized order. Each constructor appends to this list, and getBytes
     * reads it without checking which fields are set, so only non-null values may be added.
     */
    List<ASerialType> parameters;

    /**
     * Direction 0 carries data type, min and max intervals, and, for analog types only, the
     * reportable change. Any other direction carries only the timeout period. Status stays null,
     * so this form serializes with no leading status byte.
     */
    public AttributeReportingConfigurationRecord(UInt8 direction, AttributeID attributeID, UInt8 attributeDataType, UInt16 minReportingInterval, UInt16 maxReportingInterval, AnyType reportableChange, UInt16 timeoutPeriod) {
        status = null;
        parameters = new LinkedList<>();
        
        this.direction = direction;
        this.attributeID = attributeID;
        
        parameters.add(this.direction);
        parameters.add(this.attributeID);
        
        // Any direction other than 0 falls to the timeout branch, not just 1.
        if(direction.getValue() == 0){
            //Reported
            this.attributeDataType = attributeDataType;
            this.minReportingInterval = minReportingInterval;
            this.maxReportingInterval = maxReportingInterval;
            
            parameters.add(this.attributeDataType);
            parameters.add(this.minReportingInterval);
            parameters.add(this.maxReportingInterval);
           
            // An unknown type code gives a null ZCLDataType, which is treated like a non-analog
            // type, so no reportable change is stored or sent.
            ZCLDataType dataType = ZCLDataType.getInstance(attributeDataType.getValue());
            if(dataType != null && dataType.isAnalog()){
                this.reportableChange = reportableChange;
                AZigBeeType value = this.reportableChange.getValue();
                // Throws only when the wrapper holds no value; the wrapper itself is dereferenced
                // just above.
                if(value == null){
                    throw new IllegalArgumentException("Cannot Have Null Reportable Change For Analog Types");
                }
                
                // The inner value is serialized, not the AnyType wrapper, so the bytes written are
                // those of the concrete ZigBee type it holds.
                parameters.add(this.reportableChange.getValue());
            }
            else{
                this.reportableChange = null;
            }
            
            this.timeoutPeriod = null;
        }
        else{
            this.timeoutPeriod = timeoutPeriod;
            
            parameters.add(this.timeoutPeriod);
            
            this.attributeDataType = null;
            this.minReportingInterval = null;
            this.maxReportingInterval = null;
            this.reportableChange = null;
        }
    }
    
    /**
     * Record with a leading status. Status 0 carries the same fields as the record without a
     * status, chosen by direction and data type. Any other status carries only
     * status, direction and attribute ID.
     */
    public AttributeReportingConfigurationRecord(
            UInt8 status,
            UInt8 direction, 
            AttributeID attributeID, 
            UInt8 attributeDataType, 
            UInt16 minReportingInterval, 
            UInt16 maxReportingInterval, 
            AnyType reportableChange, 
            UInt16 timeoutPeriod
    ) {
        parameters = new LinkedList<>();
        this.status = status;
        this.direction = direction;
        this.attributeID = attributeID;
        
        parameters.add(this.status);
        parameters.add(this.direction);
        parameters.add(this.attributeID);
        
        // Status 0 with direction 0 selects the reported-attribute layout, the same as the first
        // constructor but with status leading. Here a null inner reportable change is not rejected
        // before being added.
        if(status.getValue() == 0 && direction.getValue() == 0){
            this.attributeDataType = attributeDataType;
            this.minReportingInterval = minReportingInterval;
            this.maxReportingInterval = maxReportingInterval;
            this.timeoutPeriod = null;
            
            parameters.add(this.attributeDataType);
            parameters.add(this.minReportingInterval);
            parameters.add(this.maxReportingInterval);
            
            // For analog types, reportableChange must be non-null, because it is dereferenced here.
            ZCLDataType dataType = ZCLDataType.getInstance(attributeDataType.getValue());
            if(dataType != null && dataType.isAnalog()){
                this.reportableChange = reportableChange;
                parameters.add(this.reportableChange.getValue());
            }
            else{
                this.reportableChange = null;
            }
        }
        else if(status.getValue() == 0){
            this.timeoutPeriod = timeoutPeriod;
            
            parameters.add(this.timeoutPeriod);
            
            this.attributeDataType = null;
            this.minReportingInterval = null;
            this.maxReportingInterval = null;
            this.reportableChange = null;
        }
        else{
            this.attributeDataType = null;
            this.minReportingInterval = null;
            this.maxReportingInterval = null;
            this.reportableChange = null;
            this.timeoutPeriod = null;
        }
    }
    
    /**
     * Works in two passes: first it sums getLength over the list to size the array, then it copies
     * each field's bytes one after another. For example, if direction, attribute ID and timeout
     * report 1, 2 and 2 bytes, the array is 5 long and the fields start at offsets 0, 1 and 3.
     * This relies on each getBytes returning exactly getLength bytes, since the offset advances by
     * the copied length.
     */
    public byte[] getBytes(){
        
        int totalLength = 0;
        
        for(ASerialType par : parameters){
            totalLength += par.getLength();
        }
        
        byte[] bytes = new byte[totalLength];
        
        int index = 0;
        
        for(ASerialType par : parameters){
            byte[] parBytes = par.getBytes();
            int p;
            for(p = 0; p < parBytes.length; p += 1){
                bytes[index+p] = parBytes[p];
            }
            index += p;
        }
        
        return bytes;
    }

    /**
     * Null unless the record uses the reported-attribute layout; the same holds for the max
     * interval.
     */
    public UInt16 getMinReportingInterval() {
        return minReportingInterval;
    }

    public UInt16 getMaxReportingInterval() {
        return maxReportingInterval;
    }

    public UInt8 getStatus() {
        return status;
    }

    public UInt8 getDirection() {
        return direction;
    }

    public AttributeID getAttributeID() {
        return attributeID;
    }

    /**
     * Non-null only when the record carries a reportable change, that is for an analog data type
     * in the reported-attribute layout.
     */
    public AnyType getReportableChange() {
        return reportableChange;
    }

    /**
     * Non-null only in the timeout layout, that is a nonzero direction with no status or with
     * status 0.
     */
    public UInt16 getTimeoutPeriod() {
        return timeoutPeriod;
    }

    
    
    
}
