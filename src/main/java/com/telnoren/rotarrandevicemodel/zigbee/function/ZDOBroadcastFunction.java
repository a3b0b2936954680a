/*
 * Sends a ZDO command as a broadcast, built from JSON parameters, and returns the record that the
 * command builder creates. The callback always first stores the broadcast-form JSON for the
 * current record. While the record is not done, that string is pushed to resultHandler as an
 * intermediate result. Once the record is done, it is replaced by the finished form, which is not
 * pushed.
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
import com.telnoren.rotarrandevicemodel.jsonsupport.ZDOBroadcastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.function.Consumer;

/**
 * Sends a Broadcast ZDO Message.
 */
public class ZDOBroadcastFunction extends DeviceFunction<ZDOCommandRecord> {

    public static final String NAME = "ZDOBroadcastFunction";
    private final ZigbeeCommandBuilder commandBuilder;
    private final Consumer<String> resultHandler;

    /**
     * Create a ZDO Broadcast Function.
     *
     * @param commandBuilder The commandBuilder to send ZDO commands.
     * @param resultHandler Receives intermediate results.
     */
    public ZDOBroadcastFunction(final ZigbeeCommandBuilder commandBuilder, final Consumer<String> resultHandler) {
        super(NAME);
        this.commandBuilder = commandBuilder;
        this.resultHandler = resultHandler;
    }

    @Override
    protected ZDOCommandRecord buildFunction(final FunctionResult<ZDOCommandRecord> functionResult) throws InvalidParameterException {
        try {
            ZDOBroadcastMessage message = ZigBeeMessage.fromJSON(functionResult.functionParameters, ZDOBroadcastMessage.class);
            // Empty parameters are reported as a JsonParseException so that they end up wrapped in
            // InvalidParameterException by the catch below.
            if (message == null) {
                throw new JsonParseException("Empty function parameters");
            }
            UInt8 broadcastAddress = message.getBroadcastAddress();
            UInt8 radius = message.getRadius();
            UInt16 commandID = message.getCommandID();
            Bitmap8 responseOptions = message.getResponseOptions();
            UInt8 transactionSequenceNumber = message.getTransactionSequenceNumber();
            OctetString payload = message.getPayload();
            // The id is built from the broadcast address, radius and command ID only, so repeated
            // sends that differ only in sequence number or payload share it.
            String id = String.format("ZDOBroadcast_%s_%s_%s", broadcastAddress.toString(), radius.toString(), commandID.toString());
            DefaultRecordCallback<ZDOCommandRecord> callback = (ZDOCommandRecord record) -> {
                // This conversion runs even for a done record, and the done branch below then
                // overwrites its output.
                functionResult.setFunctionResultString(JSONUtils.zdoBroadcastCommandRecordToFunctionResult(record, message));
                if (!record.isDone()) {
                    resultHandler.accept(functionResult.getFunctionResultString());
                } else {
                    // On completion the stored string switches to the finished format, and the
                    // handler is not called with it.
                    functionResult.setFunctionResultString(JSONUtils.finishedZDORecordToFunctionResult(record, message));
                }
            };
            // The returned record comes straight from the builder; result strings appear in
            // functionResult only through the callback.
            return commandBuilder.sendZDOBroadcast(broadcastAddress, radius, commandID, responseOptions, transactionSequenceNumber, payload, id, callback);
        } catch (JsonParseException ex) {
            throw new InvalidParameterException(ex);
        }
    }
}
