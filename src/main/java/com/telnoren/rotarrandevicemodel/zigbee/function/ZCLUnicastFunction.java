/*
 * Sends a ZCL command to one node and returns the record that the command builder creates. The
 * message comes from a parameter object already attached to the FunctionResult when one is
 * present, and from JSON parameters otherwise. Each time the callback runs, it stores the
 * finished-form JSON string regardless of record state. It then parses that string back as a JSON
 * array, keeps the first element as the result object, and pushes the string to resultHandler.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonParseException;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.zigbee.ZCLCommandRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.JSONUtils;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLUnicastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Sends a ZCL command to a single node.
 */
public class ZCLUnicastFunction extends DeviceFunction<ZCLCommandRecord> {

    public static final String NAME = "ZCL Unicast Function";

    private final ZigbeeCommandBuilder builder;
    private final Consumer<String> resultHandler;

    public ZCLUnicastFunction(final ZigbeeCommandBuilder builder, final Consumer<String> resultHandler) {
        super(NAME);
        this.builder = builder;
        this.resultHandler = resultHandler;
    }

    @Override
    protected ZCLCommandRecord buildFunction(final FunctionResult<ZCLCommandRecord> functionResult) throws InvalidParameterException {

        try {
            ZCLUnicastMessage messageFinal = null;
            // The object path takes precedence, and a present object that cannot be read as a
            // ZCLUnicastMessage is rejected here without falling back to the JSON parameters.
            if (functionResult.getFunctionParameterObject().isPresent()) {
                Optional<ZCLUnicastMessage> messageOpt = functionResult.<ZCLUnicastMessage>getFunctionParameterObject(ZCLUnicastMessage.class);
                if (messageOpt.isPresent()) {
                    messageFinal = messageOpt.get();
                } else {
                    // This exception is thrown directly rather than through the JsonParseException
                    // catch, so its message reaches the caller unwrapped.
                    throw new InvalidParameterException("No Valid Parameter For ZCL Unicast");
                }
            } else {
                // The JSON path maps a null result to JsonParseException, which the catch turns
                // into InvalidParameterException.
                messageFinal = ZigBeeMessage.fromJSON(functionResult.functionParameters, ZCLUnicastMessage.class);
                if (messageFinal == null) {
                    throw new JsonParseException("Empty function parameters");
                }
            }
            // messageFinal is reassigned and so is not effectively final, which means the lambda
            // below cannot capture it; this copy can be captured.
            ZCLUnicastMessage message = messageFinal;

            NodeId destNodeID = message.getNodeID();
            UInt8 destEndpointID = message.getEndpointID();
            UInt8 localEndpoint = message.getLocalEndpointID();
            ClusterID clusterID = message.getClusterID();
            Bitmap8 options = message.getResponseOptions();
            UInt8 encryptionLevel = message.getEncryptionLevel();
            Bitmap8 frameControl = message.getFrameControl();
            UInt16 manufacturerCode = message.getManufacturerCode();
            UInt8 transactionSequenceNumber = message.getTransactionNum();
            UInt8 commandID = message.getCommandID();
            OctetString payload = message.getPayload();
            // The id is built from destination node, destination endpoint, local endpoint, cluster
            // and command; sequence number, options and payload do not affect it.
            String id = String.format("ZCLUnicast_%s_%s_%s_%s_%s", destNodeID.toString(), destEndpointID.toString(), localEndpoint.toString(), clusterID.toString(), commandID.toString());
            DefaultRecordCallback<ZCLCommandRecord> callback = (ZCLCommandRecord record) -> {
                functionResult.setFunctionResultString(JSONUtils.finishedZCLCommandRecordToFunctionResult(record, message));
                // This relies on the finished string being a JSON array with at least one element,
                // and only element zero is kept as the result object.
                functionResult.setFunctionResultObject(ZigBeeMessage.fromJSONArray(functionResult.getFunctionResultString()).get(0));
                // The handler receives the same string that was just stored, so callers of
                // getFunctionResultString and the handler see identical text.
                resultHandler.accept(functionResult.getFunctionResultString());
            };
            return builder.sendZclUnicast(destNodeID, destEndpointID, localEndpoint, clusterID, options, encryptionLevel, frameControl, manufacturerCode, transactionSequenceNumber, commandID, payload, id, callback);
        } catch (JsonParseException ex) {
            throw new InvalidParameterException(ex);
        }
    }

}
