package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonParseException;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.zigbee.ZCLCommandRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.JSONUtils;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLBroadcastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.function.Consumer;

/**
 * Device function to send a ZCL broadcast message
 * <p>
 * Must have a created {@link ZigbeeCommandBuilder} and a callback to run every time the underling dialogue finishes a
 * cycle.
 * </p>
 * <p>
 * JSON Arguments:
 * <ul>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#BROADCAST_ADDRESS}</li>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#ENDPOINT_ID}</li>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#LOCAL_ENDPOINT_ID}</li>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#CLUSTER_ID}</li>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#RADIUS}</li>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#RESPONSE_OPTIONS}</li>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#FRAME_CONTROL}</li>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#MANUFACTURER_CODE}</li>
 * <li>{@link PropertyNames.ZCLBroadcastMessageInfo#TRANSACTION_SEQUENCE_NUMBER}</li>
 * <li>{@link PropertyNames.ZCLGenericMessageInfo#COMMAND_ID}</li>
 * <li>{@link PropertyNames.ZCLGenericMessageInfo#PAYLOAD}</li>
 * </ul>
 * </p>
 * <p>
 * Either of
 *
 * <pre>
 * {@code
 * {
 *     \"broadcastAddress\": 65532,
 *     \"localEndpoint\": 1,
 *     \"destinationEndpoint\": 1,
 *     \"clusterID\": 5,
 *     \"radius\": 0,
 *     \"commandID\": 17,
 *     \"payload\": "212102040C00455933323030000000000000"
 * }
 * }
 * </pre>
 *
 * or
 *
 * <pre>
 * {@code
 * {
 *     \"broadcastAddress\": 65532,
 *     \"localEndpoint\": 1,
 *     \"destinationEndpoint\": 1,
 *     \"clusterID\": 5,
 *     \"radius\": 0,
 *     \"commandID\": 18,
 *     \"payload\": "00"
 * }
 * }
 * </pre>
 *
 * would be valid parameters.
 * </p>
 */
public class ZCLBroadcastFunction extends DeviceFunction<ZCLCommandRecord> {
    public static final String NAME = "ZCL Broadcast Function";

    private final ZigbeeCommandBuilder builder;

    /**
     * Called on every intermediate callback, never for the finished record. It is invoked without
     * a null check.
     */
    private final Consumer<String> resultHandler;

    /**
     * Constructor
     *
     * @param builder       builder for ZCL messages, must not be {@code null}
     * @param resultHandler handler to call with every callback result
     */
    public ZCLBroadcastFunction(ZigbeeCommandBuilder builder, Consumer<String> resultHandler) {
        super(NAME);
        this.builder = builder;
        this.resultHandler = resultHandler;
    }

    @Override
    protected ZCLCommandRecord buildFunction(FunctionResult<ZCLCommandRecord> functionResult) throws InvalidParameterException {
        // Only JsonParseException is turned into InvalidParameterException. Other exceptions from
        // parsing or sending propagate unchanged.
        try {
            // create the message
            ZCLBroadcastMessage message = ZigBeeMessage.fromJSON(functionResult.functionParameters, ZCLBroadcastMessage.class);
            if (message == null) {
                throw new JsonParseException("Empty function parameters");
            }

            // unpack the message
            NodeId broadcastAddress = message.getBroadcastAddress();
            // Values are taken from the parsed message as is. Any defaults for fields missing from
            // the JSON are decided inside ZCLBroadcastMessage.
            UInt8 destinationEndpointID = message.getEndpointID();
            UInt8 localEndpointID = message.getLocalEndpointID();
            ClusterID clusterID = message.getClusterID();
            UInt8 radius = message.getRadius();
            Bitmap8 responseOptions = message.getResponseOptions();
            Bitmap8 frameControl = message.getFrameControl();
            UInt16 manufacturerCode = message.getManufacturerCode();
            UInt8 transactionSequenceNumber = message.getTransactionSequenceNumber();
            UInt8 commandID = message.getCommandID();
            OctetString payload = message.getPayload();

            // give the operation an ID
            String id = String.format("ZCLBroadcast_%s_%s_%s_%s_%s",
                    broadcastAddress.toString(), destinationEndpointID.toString(),
                    localEndpointID.toString(), clusterID.toString(),
                    commandID.toString());

            // the callback handler
            DefaultRecordCallback<ZCLCommandRecord> callback = record -> {
                // The finished record gets the final result format. The result handler is not
                // called for it, so the final outcome is only in functionResult.
                if (record.isDone()) {
                    functionResult.setFunctionResultString(JSONUtils.finishedZCLCommandRecordToFunctionResult(record, message));
                } else {
                    // Each intermediate callback overwrites the previous result string and then
                    // pushes it to the handler.
                    functionResult.setFunctionResultString(JSONUtils.zclCommandRecordToFunctionResult(record, message));
                    resultHandler.accept(functionResult.getFunctionResultString());
                }
            };

            // The ID includes only address, endpoints, cluster and command. Two broadcasts
            // differing just in payload or sequence number therefore share an ID.
            return builder.sendZclBroadcast(broadcastAddress, destinationEndpointID, localEndpointID, clusterID, radius, responseOptions, frameControl,
                    manufacturerCode, transactionSequenceNumber, commandID, payload, id, callback);
        } catch (JsonParseException ex) {
            // rethrow as an invalid parameter exception
            throw new InvalidParameterException(ex);
        }
    }
}
