package com.telnoren.gatewayapi;

import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt8;

/**
 * Request describing a ZigBee group protocol message.
 */
public class ZigBeeGroupProtocolMessageRequest {

    private final ClusterID clusterID;
    private final UInt8 commandID;
    private final byte[] payload;
    private final boolean isClientToServer;
    private final boolean isGeneralCommand;
    private final boolean requiresResponse;

    /**
     *
     * @param clusterID cluster id for this group message
     * @param commandID command id for this group message
     * @param payload payload for the command.
     * @param isClientToServer is command being sent from client to server.
     * @param isGeneralCommand is command a general command.
     * @param requiresResponse should command response be sent.
     */
    public ZigBeeGroupProtocolMessageRequest(int clusterID, int commandID, byte[] payload, boolean isClientToServer, boolean isGeneralCommand, boolean requiresResponse) {
        // The ranges end at 65534 and 254, so 65535 and 255 are rejected.
        if(clusterID < 0 || clusterID > 65534) throw new IllegalArgumentException("Invalid ClusterID '" + clusterID + "'. Allow values from "+0+" to "+65534);
        if(commandID < 0 || commandID > 254) throw new IllegalArgumentException("Invalid CommandID '" + commandID + "'. Allow values from "+0+" to "+254);

        this.clusterID = new ClusterID(clusterID);
        // After the range check the value lies in 0 to 254, so the cast to short loses nothing.
        this.commandID = new UInt8((short) commandID);
        // A null payload becomes an empty array. A non-null array is kept without copying, so
        // later changes by the caller reach the request.
        this.payload = payload == null ? new byte[0] : payload;
        this.isClientToServer = isClientToServer;
        this.isGeneralCommand = isGeneralCommand;
        this.requiresResponse = requiresResponse;
    }

    protected ClusterID getClusterID() {
        return this.clusterID;
    }

    protected UInt8 getCommandID() {
        return this.commandID;
    }

    protected OctetString getPayload() {
        // A new OctetString is built on every call from the stored array.
        OctetString os = new OctetString();
        os.setValue(this.payload);
        return  os;
    }

    protected boolean isClientToServer() {
        return this.isClientToServer;
    }

    protected boolean isGeneralCommand() {
        return this.isGeneralCommand;
    }

    protected boolean isRequiresResponse() {
        return this.requiresResponse;
    }
}
