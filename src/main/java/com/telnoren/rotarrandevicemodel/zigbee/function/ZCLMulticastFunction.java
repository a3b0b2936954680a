/*
 * Turns JSON function parameters into a ZCL command sent to a group, and returns the record that
 * the command builder creates for that send. The parsed message supplies every wire field, and a
 * callback built here keeps the shared FunctionResult up to date as the record changes. While the
 * record is not done, the callback stores a progress JSON string and pushes it to resultHandler.
 * Once the record is done, it stores the finished form without pushing it. Parse failures leave as
 * InvalidParameterException.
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
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLMulticastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.function.Consumer;

/**
 * Sends a ZCL command to a group.
 */
public class ZCLMulticastFunction extends DeviceFunction<ZCLCommandRecord> {

    public static final String NAME = "ZCL Multicast Function";

    private final ZigbeeCommandBuilder builder;
    private final Consumer<String> resultHandler;

    public ZCLMulticastFunction(final ZigbeeCommandBuilder builder, final Consumer<String> resultHandler) {
        super(NAME);
        this.builder = builder;
        this.resultHandler = resultHandler;
    }

    @Override
    protected ZCLCommandRecord buildFunction(final FunctionResult<ZCLCommandRecord> functionResult) throws InvalidParameterException {
        try {
            ZCLMulticastMessage message = ZigBeeMessage.fromJSON(functionResult.functionParameters, ZCLMulticastMessage.class);
            // A null message is raised as a JsonParseException so that empty input leaves through
            // the same catch below and reaches the caller as an InvalidParameterException.
            if (message == null) {
                throw new JsonParseException("Empty function parameters");
            }
            UInt16 groupID = message.getGroupID();
            UInt8 sourceEnpoint = message.getLocalEndpointID();
            ClusterID clusterID = message.getClusterID();
            UInt8 radius = message.getRadius();
            UInt8 nonMemberRadius = message.getNonMemberRadius();
            Bitmap8 responseOptions = message.getResponseOptions();
            Bitmap8 frameControl = message.getFrameControl();
            UInt16 manufacturerCode = message.getManufacturerCode();
            UInt8 transactionSequenceNumber = message.getTransactionSequenceNumber();
            UInt8 commandID = message.getCommandID();
            OctetString payload = message.getPayload();
            // The id joins group, source endpoint, cluster and command with underscores, as in
            // ZCLMulticast_G_E_C_K. Radius, options, sequence number and payload are left out, so
            // two sends that differ only in those fields get the same id.
            String id = String.format("ZCLMulticast_%s_%s_%s_%s", groupID.toString(), sourceEnpoint.toString(), clusterID.toString(), commandID.toString());
            // The callback captures both functionResult and message and writes into
            // functionResult, so the string stored there depends on the latest record state passed
            // in.
            DefaultRecordCallback<ZCLCommandRecord> callback = (ZCLCommandRecord record) -> {
                if (record.isDone()) {
                    // The done branch only overwrites the stored string with the finished form;
                    // this branch makes no resultHandler call.
                    functionResult.setFunctionResultString(JSONUtils.finishedZCLCommandRecordToFunctionResult(record, message));
                } else {
                    functionResult.setFunctionResultString(JSONUtils.zclCommandRecordToFunctionResult(record, message));
                    resultHandler.accept(functionResult.getFunctionResultString());
                }
            };
            // The callback is handed to the builder together with the fields, and the builder's
            // record is returned directly.
            return builder.sendZclMulticast(groupID, sourceEnpoint, clusterID, radius, nonMemberRadius, responseOptions, frameControl, manufacturerCode, transactionSequenceNumber, commandID, payload, id, callback);
        } catch (JsonParseException ex) {
            throw new InvalidParameterException(ex);
        }
    }

}
