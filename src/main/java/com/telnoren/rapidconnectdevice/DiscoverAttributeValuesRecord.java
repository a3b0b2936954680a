package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Result of reading attribute values: a copy of each attribute read with its value, and the
 * status of each attribute that could not be read.
 */
public class DiscoverAttributeValuesRecord extends DefaultRecord<DiscoverAttributeValuesRecord> {

    public final Collection<AttributeRecord> attributeRecords;
    public final Collection<AttributeRecord> resultAttributeRecords = new CopyOnWriteArrayList<>();
    private final Map<AttributeRecord, Byte> failedAttributes = new ConcurrentHashMap<>();

    public DiscoverAttributeValuesRecord(String id, Collection<AttributeRecord> attributeRecords, DefaultRecordCallback<DiscoverAttributeValuesRecord> callback) {
        super(id, callback);
        this.attributeRecords = attributeRecords;
    }

    public void addFailedAttribute(AttributeRecord attributeRecord, byte status) {
        failedAttributes.put(attributeRecord, status);
    }

    public Map<AttributeRecord, Byte> getFailedAttributes() {
        return failedAttributes;
    }
}
