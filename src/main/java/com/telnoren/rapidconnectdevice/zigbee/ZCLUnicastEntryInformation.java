package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.events.MMBEventSupplier;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;

import java.util.Optional;

/**
 * One ZCL unicast built into a record's dialogue: the parameters read when the request is sent,
 * the last entry of the chosen branch and the response that branch received.
 */
public class ZCLUnicastEntryInformation {

    public final DefaultRecord record;
    public final MMBEventSupplier connection;
    private final ZCLUnicastParameter parameter;
    private volatile DialogueEntry entry;
    private volatile RHAZCLResponseReceived response;

    public ZCLUnicastEntryInformation(DefaultRecord record, MMBEventSupplier connection, ZCLUnicastParameter parameter) {
        this.record = record;
        this.connection = connection;
        this.parameter = parameter;
    }

    public Optional<ZCLUnicastParameter> getParameters() {
        return Optional.ofNullable(parameter);
    }

    public void setEntry(DialogueEntry entry) {
        this.entry = entry;
    }

    public DialogueEntry getEntry() {
        return entry;
    }

    public void storeResponse(RHAZCLResponseReceived response) {
        this.response = response;
    }

    public Optional<RHAZCLResponseReceived> getResponse() {
        return Optional.ofNullable(response);
    }

    /**
     * Forgets the stored response, so a repeat of the unicast only sees its own response.
     */
    public void reset() {
        response = null;
    }
}
