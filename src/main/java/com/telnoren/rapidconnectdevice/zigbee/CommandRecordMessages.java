package com.telnoren.rapidconnectdevice.zigbee;

/**
 * The status messages a ZCL or ZDO command record carries as the command goes along.
 */
public enum CommandRecordMessages {
    SENT_MSG("Message sent"),
    ERROR_SENDING("Error sending message"),
    RECEIVED_MSG("Response received"),
    TIMEOUT_MSG("Response timeout");

    private final String message;

    CommandRecordMessages(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
