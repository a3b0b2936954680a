/*
 * Sends a ZDO unbind request for a binding and turns its outcome into the function result. The
 * binding and device ID arrive from BindingFunction through callManager. Once the request's record
 * is delivered, the callback sets the result string and the error result.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.BindingBuilder;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;
import com.telnoren.rapidconnectdevice.zigbee.UnbindRequestRecord;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.zigbee.ComputationResultEnum;
import com.telnoren.serial.types.NodeId;

import java.util.function.Function;

public class UnbindRequestFunction extends BindingFunction<UnbindRequestRecord> {

    public static final String NAME = "UnbindRequest";

    public UnbindRequestFunction(BindingBuilder bindingManager,
                                 Function<String, DeviceModel> deviceModelFromLabelFunction) {

        super(NAME,  bindingManager, deviceModelFromLabelFunction);
    }

    @Override
    protected UnbindRequestRecord callManager(BindingEntry binding, NodeId deviceId,
                                              FunctionResult<UnbindRequestRecord> functionResult) {

        return bindingBuilder.unbindRequest(deviceId, binding, null,
                unbindRequestRecord -> {
                // Remains n/a in the trace log whenever the request is not treated as a success.
                String zdpStatusString = "n/a";


                // Success needs both a ZDO status and a dialogue status of SUCCESS; the result
                // string is then the ZDO status name, for example SUCCESS, and no error result is
                // set.
                if (unbindRequestRecord.getZDOStatus().isPresent()
                        && (unbindRequestRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS)) {

                        zdpStatusString = unbindRequestRecord.getZDOStatus().get().name();
                        functionResult.setFunctionResultString(zdpStatusString);

                } else {

                    // Any other outcome starts as FAILED and is then refined by the ZDO status,
                    // when one exists.
                    functionResult.setFunctionResultString("FAILED");
                    functionResult.setErrorResult(ComputationResultEnum.FAILED);

                    unbindRequestRecord.getZDOStatus().ifPresent(zdoStatus -> {

                        switch (zdoStatus) {
                            // A ZDO success paired with a non-successful dialogue keeps the FAILED
                            // values set above.
                            case SUCCESS:
                                break;
                            // A ZDO timeout switches both the error result and the result string
                            // to TIMEOUT.
                            case TIMEOUT:
                                functionResult.setErrorResult(ComputationResultEnum.TIMEOUT);
                                functionResult.setFunctionResultString(zdoStatus.name());
                                break;
                            default:
                                // this is already FAILED
                                functionResult.setErrorResult(ComputationResultEnum.FAILED);
                                break;
                        }
                    });

                }

                LOG.trace("Finished Unbind Bind Request, ID: '{}', Status '{}'," +
                        " ZDO Status '{}'", unbindRequestRecord.id, unbindRequestRecord.status,
                            zdpStatusString);
                });
    }

}
