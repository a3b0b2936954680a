/*
 * Error kinds that device functions record on a FunctionResult; the bind request sets FAILED or
 * TIMEOUT.
 */
package com.telnoren.rotarrandevicemodel.zigbee;

/*
 *  More human readable error codes
 */
public enum ComputationResultEnum {
    FAILED,
    READ_ONLY,
    WRITE_ONLY,
    TIMEOUT,
    DOES_NOT_EXIST,
    UNSUPPORTED,
    UNREPORTABLE,
    INVALID_DATA_TYPE,
    INVALID_VALUE,
}
