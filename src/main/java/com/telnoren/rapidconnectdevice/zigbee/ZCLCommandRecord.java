package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Result of a ZCL command: every response received, in order. The send status and the status
 * message are kept as the record's properties "zclsendstatus" and "statusmessage", where the
 * command builder writes them.
 */
public class ZCLCommandRecord extends DefaultRecord<ZCLCommandRecord> {

    private final short commandId;
    private final List<RHAZCLResponseReceived> responses = new CopyOnWriteArrayList<>();

    public ZCLCommandRecord(String id, short commandId, DefaultRecordCallback<ZCLCommandRecord> callback) {
        super(id, callback);
        this.commandId = commandId;
    }

    public short getCommandId() {
        return commandId;
    }

    public void addResponse(RHAZCLResponseReceived response) {
        responses.add(response);
    }

    public List<RHAZCLResponseReceived> getResponses() {
        return responses;
    }

    public Optional<RHAZCLResponseReceived> getLastDiscoveredResponse() {
        return responses.isEmpty() ? Optional.empty() : Optional.of(responses.get(responses.size() - 1));
    }

    public Optional<byte[]> getLastPayloadBytes() {
        return getLastDiscoveredResponse().map(response -> response.getPayload().getValue());
    }

    /**
     * The raw send status, or null while no send status has arrived.
     */
    public Integer getZCLSendStatus() {
        return (Integer) getProperty(this, "zclsendstatus").orElse(null);
    }

    public void setStatusMessage(CommandRecordMessages message) {
        storeProperty(message.getMessage(), this, "statusmessage");
    }

    public Optional<String> getStatusMessage() {
        return getProperty(this, "statusmessage").map(String.class::cast);
    }

    /**
     * A record is done once the ending verdict has given it a status; a callback for an
     * intermediate response sees no status yet.
     */
    public boolean isDone() {
        return status != null;
    }
}
