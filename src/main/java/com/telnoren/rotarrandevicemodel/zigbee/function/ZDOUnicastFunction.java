/*
 * Sends a ZDO command to one node, built from JSON parameters, and returns the record that the
 * command builder creates. The callback makes no distinction between done and pending records.
 * Each time it runs, it converts the record to a JSON string, stores it in the shared
 * FunctionResult, and passes the same string to resultHandler. Empty or unparsable parameters
 * surface as InvalidParameterException.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonParseException;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.zigbee.ZDOCommandRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.JSONUtils;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZDOUnicastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.function.Consumer;

/**
 * A Unicast ZDO Function.
 */
public class ZDOUnicastFunction extends DeviceFunction<ZDOCommandRecord> {

    public static final String NAME = "ZDO Unicast Function";
    final private ZigbeeCommandBuilder commandBuilder;
    private final Consumer<String> resultHandler;

    /**
     * Create a ZDO Unicast Function.
     *
     * @param commandBuilder The ZigbeeCommandBuilder to send unicasts through.
     * @param resultHandler Receives each result.
     */
    public ZDOUnicastFunction(final ZigbeeCommandBuilder commandBuilder, final Consumer<String> resultHandler) {
        super(NAME);
        this.commandBuilder = commandBuilder;
        this.resultHandler = resultHandler;
    }

    @Override
    protected ZDOCommandRecord buildFunction(final FunctionResult<ZDOCommandRecord> functionResult) throws InvalidParameterException {
        try {
            // Unlike the ZCL unicast function, there is no parameter-object path here; input is
            // read only from the JSON parameters.
            ZDOUnicastMessage message = ZigBeeMessage.fromJSON(functionResult.functionParameters, ZDOUnicastMessage.class);
            if (message == null) {
                // A null message is raised as a JsonParseException so that it shares the wrapping
                // in the catch below.
                throw new JsonParseException("Empty function parameters");
            }
            NodeId destinationID = message.getNodeID();
            Bitmap8 responseOption = message.getResponseOptions();
            UInt8 transactionSequenceNumber = message.getTransactionSequenceNumber();
            UInt16 commandID = message.getCommandID();
            OctetString payload = message.getPayload();
            // The id uses only the destination node and command ID, as in ZDOUnicast_N_K, so
            // options, sequence number and payload do not change it.
            String id = String.format("ZDOUnicast_%s_%s", destinationID.toString(), commandID.toString());
            DefaultRecordCallback<ZDOCommandRecord> recordCallback = (ZDOCommandRecord record) -> {
                functionResult.setFunctionResultString(JSONUtils.zdoCommandRecordToFunctionResult(record, message));
                // The handler receives exactly the string just stored, whatever state the record
                // is in.
                resultHandler.accept(functionResult.getFunctionResultString());
            };
            return commandBuilder.sendZDOUnicast(destinationID, commandID, responseOption, transactionSequenceNumber, payload, id, recordCallback);
        } catch (JsonParseException ex) {
            // Only JSON parse errors are converted here; other exceptions from the getters or the
            // builder propagate as thrown.
            throw new InvalidParameterException(ex);
        }
    }

}
