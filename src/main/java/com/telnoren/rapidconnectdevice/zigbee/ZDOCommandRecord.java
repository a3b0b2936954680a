/*
 * Dialogue record for one ZDO command. It keeps the numeric command ID, the send status once it is
 * set, a status message stored as the record property "statusmessage", and every response in
 * arrival order. isDone reports completion from the inherited status.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.types.UInt8;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Result of a ZDO command: the send status, the status message and every response received.
 */
public class ZDOCommandRecord extends DefaultRecord<ZDOCommandRecord> {

    public final int zdoCommandId;
    /**
     * Copy-on-write, so responses can be added while another thread iterates. getResponses returns
     * this live list, not a copy.
     */
    private final List<RHAZDOResponseReceived> responses = new CopyOnWriteArrayList<>();
    /**
     * Null until setZDOSendStatus is called, so getZDOSendStatus is empty before then.
     */
    private UInt8 zdoSendStatus;

    public ZDOCommandRecord(String id, int zdoCommandId, DefaultRecordCallback<ZDOCommandRecord> callback) {
        super(id, callback);
        this.zdoCommandId = zdoCommandId;
    }

    public void setZDOSendStatus(UInt8 sendStatus) {
        zdoSendStatus = sendStatus;
    }

    public Optional<UInt8> getZDOSendStatus() {
        return Optional.ofNullable(zdoSendStatus);
    }

    public void setStatusMessage(CommandRecordMessages message) {
        storeProperty(message.getMessage(), this, "statusmessage");
    }

    public Optional<String> getStatusMessage() {
        return getProperty(this, "statusmessage").map(String.class::cast);
    }

    public void addResponseReceived(RHAZDOResponseReceived response) {
        responses.add(response);
    }

    public List<RHAZDOResponseReceived> getResponses() {
        return responses;
    }

    public Optional<RHAZDOResponseReceived> getLastDiscoveredResponse() {
        // Empty when no response has arrived; otherwise it holds the most recently added response.
        return responses.isEmpty() ? Optional.empty() : Optional.of(responses.get(responses.size() - 1));
    }

    /**
     * A record is done once the ending verdict has given it a status.
     */
    public boolean isDone() {
        return status != null;
    }
}
