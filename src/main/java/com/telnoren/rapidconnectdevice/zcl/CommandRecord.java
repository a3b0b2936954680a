package com.telnoren.rapidconnectdevice.zcl;

import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import belrarix.zigbee.ZigBee;

/**
 * A CommandRecord contains the data associated with a command.
 */
public class CommandRecord {
    /**
     * Fields are final. The payload is cloned, and every other argument is stored as given.
     */
    public final NodeId nodeId;
    public final UInt8 endpointId;
    public final UInt8 localEndpoint;
    public final UInt8 encryption;
    public final UInt16 manufacturerCode;
    public final UInt8 transactionNum;
    public final ClusterID clusterId;
    public final Bitmap8 frameControl;
    public final int commandId;
    public final byte[] payload;
    public final MessageType messageType;

    public enum MessageType {
        ZCL_RESPONSE,
        ZCL_PASSTHROUGH,
        ZDO_RESPONSE;

        @Override
        public String toString() {
            // For example, ZCL_RESPONSE prints as "zcl_response".
            return name().toLowerCase();
        }
    }

    /**
     * Placeholder values for fields the short constructor is not given. Each is a single instance
     * shared by every such record.
     */
    private static final UInt8 UNKNOWN_8 = new UInt8((short)0xFF);
    private static final UInt16 UNKNOWN_16 = new UInt16(0xFFFF);
    private static final ClusterID UNKNOWN_CLUSTER = new ClusterID(0xFFFF);
    private static final Bitmap8 UNKNOWN_BITMAP = new Bitmap8();


    /**
     * Constructor for a CommandRecord supporting only the absolute minimum
     * required information.
     * @param nodeId NodeID where the command originated
     * @param transactionNum Transaction Number
     * @param commandId Command ID
     * @param payload Raw command payload
     * @param messageType The MessageType string is meant to be an aesthetic identification string
     *                    used to simplify an enumerated MessageType when displayed as a UI.
     */
    public CommandRecord(NodeId nodeId, UInt8 transactionNum, int commandId, byte[] payload, MessageType messageType) {
        // endpointId, localEndpoint and encryption become 0xFF. manufacturerCode and clusterId
        // become 0xFFFF. frameControl becomes the shared default Bitmap8.
        this(nodeId, UNKNOWN_8, UNKNOWN_8, UNKNOWN_8, UNKNOWN_16, transactionNum, UNKNOWN_CLUSTER, UNKNOWN_BITMAP, commandId, payload, messageType);
    }

    /**
     * Constructor which allows all the attribute values to be assigned.
     * @param nodeId NodeID where the command originated
     * @param endpointId Endpoint ID where the command originated
     * @param localEndpoint Endpoint ID where the command is destined
     * @param encryption Encryption Value
     * @param manufacturerCode Manufacturer Code appended to the ZCL Header
     * @param transactionNum Transaction Number
     * @param clusterId ClusterID of the Command's Cluster
     * @param frameControl Bitmap containing Frame Control information
     * @param commandId Command ID
     * @param payload Raw command payload
     * @param messageType The MessageType string is meant to be an aesthetic identification string
     *                    used to simplify an enumerated MessageType when displayed as a UI.
     */
    public CommandRecord(NodeId nodeId, UInt8 endpointId, UInt8 localEndpoint, UInt8 encryption,
                         UInt16 manufacturerCode, UInt8 transactionNum, ClusterID clusterId,
                         Bitmap8 frameControl, int commandId, byte[] payload, MessageType messageType) {
        this.nodeId = nodeId;
        this.endpointId = endpointId;
        this.localEndpoint = localEndpoint;
        this.encryption = encryption;
        this.manufacturerCode = manufacturerCode;
        this.transactionNum = transactionNum;
        this.clusterId = clusterId;
        this.frameControl = frameControl;
        this.commandId = commandId;
        // Cloned so later changes to the caller's array do not alter the record. A null payload
        // stays null.
        this.payload = (null == payload) ? null : payload.clone();
        this.messageType = messageType;
    }
    
    /**
     * Utility Method to determine whether this ZCL Command describes a ZCL Server
     * command. Under-the-hood this method checks the Frame Control Field for the
     * appropriate Bit Flag Indicator.
     * @return true if the server-to-client bit of the Frame Control Field is set
     */
    public boolean isServer() {
        // The result depends only on frameControl. Records from the short constructor use the
        // shared default bitmap.
        return frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
    }

}
