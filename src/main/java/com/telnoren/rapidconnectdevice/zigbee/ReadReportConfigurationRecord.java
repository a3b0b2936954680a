/*
 * Dialogue record for Read Reporting Configuration results, holding the parsed records in a public
 * list.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DialogueVerdict;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

/**
 * Result of a Read Reporting Configuration command: the configuration records of the response.
 */
public class ReadReportConfigurationRecord extends DefaultRecord<ReadReportConfigurationRecord> {

    /**
     * Starts as the immutable empty list, so it must be assigned a new list rather than added to.
     */
    public List<AttributeReportingConfigurationRecord> attributeReportingConfigurationRecords = Collections.emptyList();

    public ReadReportConfigurationRecord(String id, DialogueVerdict onFailure, PropertyChangeListener listener) {
        // Passes null as the callback, so only the failure verdict and the listener are given.
        super(id, null, onFailure, listener);
    }
}
