/*
 * Dialogue record for a Configure Reporting exchange: whoever parses the response replaces the
 * public status list and sets the status byte, which is wrapped in a ZCLStatusEnum.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Result of a Configure Reporting command: the ZCL status and the per-attribute statuses of the
 * response.
 */
public class ConfigureReportingRecord extends DefaultRecord<ConfigureReportingRecord> {

    /**
     * Starts as the shared immutable empty list, so it has to be replaced rather than added to.
     */
    public List<AttributeStatus> attributeStatusRecords = Collections.emptyList();
    private ZCLStatusEnum zclStatus;

    public ConfigureReportingRecord(String id, DefaultRecordCallback<ConfigureReportingRecord> callback, PropertyChangeListener listener) {
        super(id, callback, listener);
    }

    public void setZCLStatus(byte status) {
        zclStatus = new ZCLStatusEnum(status);
    }

    /**
     * Empty until setZCLStatus has been called.
     */
    public Optional<ZCLStatusEnum> getZCLStatus() {
        return Optional.ofNullable(zclStatus);
    }
}
