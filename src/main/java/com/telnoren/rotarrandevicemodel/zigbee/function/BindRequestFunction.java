/*
 * Sends a ZDO bind request to the source node for a binding entry that BindingFunction has built.
 * When the request completes, the callback writes the outcome into the FunctionResult. Success
 * needs both a present ZDO status and a dialogue status of SUCCESS, and the ZDO status name
 * becomes the result string. Any other outcome gives the string "FAILED" with error FAILED, which
 * becomes TIMEOUT when the ZDO status is TIMEOUT.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.BindingBuilder;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;
import com.telnoren.rapidconnectdevice.zigbee.BindRequestRecord;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.zigbee.ComputationResultEnum;
import com.telnoren.serial.types.NodeId;

import java.util.function.Function;

public class BindRequestFunction extends BindingFunction<BindRequestRecord> {

    /*
     * Fields
     */
    public static final String NAME = "BindRequest";

    /*
     * Constructors
     */
    public BindRequestFunction(BindingBuilder bindingBuilder, Function<String, DeviceModel> deviceModelFunction) {
        super(NAME, bindingBuilder, deviceModelFunction);
    }

    /*
     * Methods
     */
    @Override
    protected BindRequestRecord callManager(BindingEntry bindingEntry, NodeId sourceNodeID, FunctionResult<BindRequestRecord> functionResult) {
        // The callback runs when the request record completes; the returned record belongs to the
        // request that was just started.
        return bindingBuilder.bindRequest(sourceNodeID, bindingEntry, null, record -> {
            String statusString = "n/a";
            // Both conditions are needed: a ZDO status of SUCCESS on a dialogue that did not reach
            // SUCCESS still goes to the failure branch.
            if (record.getZDOStatus().isPresent() && record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                statusString = record.getZDOStatus().get().name();
                functionResult.setFunctionResultString(statusString);
            } else {
                functionResult.setFunctionResultString("FAILED");
                functionResult.setErrorResult(ComputationResultEnum.FAILED);
                // With no ZDO status the error stays FAILED; a ZDO SUCCESS here also leaves the
                // FAILED set above.
                record.getZDOStatus().ifPresent(status -> {
                    switch(status) {
                        case SUCCESS:
                            break;
                        case TIMEOUT:
                            functionResult.setErrorResult(ComputationResultEnum.TIMEOUT);
                            break;
                        default:
                            functionResult.setErrorResult(ComputationResultEnum.FAILED);
                    }
                });
            }
            // On the failure path statusString is still "n/a", so the trace shows the dialogue
            // status and "n/a" rather than the ZDO code.
            LOG.trace("Finished Bind Request, ID: '{}', Status '{}', ZDO Status '{}'", record.id, record.status, statusString);
        });
    }
}
