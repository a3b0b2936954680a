/*
 * Enumerates error codes, each pairing a number with a readable description. The numbers are
 * grouped by range: 1 to 5 for execution, 20 for parameters, 100 and the 200s for ZigBee network
 * errors, the 300s and 400s for properties, 900 for a generic failure and 1000 for uncategorized
 * errors. toString returns the description rather than the constant name, and ExceptionUtils
 * relies on this when it builds message prefixes.
 */
package com.telnoren.gatewayapi.exception;

public enum ExceptionCode {

    // Execution exceptions
    FUNCTION_NOT_FOUND(1, "Could not find function"),
    FUNCTION_NOT_SUBMITTED(2, "Could not submit function"),
    FUNCTION_NOT_SCHEDULED(3, "Function could not be scheduled for execution"),
    FUNCTION_NOT_EXECUTED(4, "Function could not executed - no result"),
    FUNCTION_NOT_IMPLEMENTED(5, "Function not implemented"),

    // Parameter Exceptions
    PARAMETER_OUT_OF_RANGE(20, "Parameter out of range"),

    // ZigBee Network Exceptions (Specific ZigBee Commands)
    CONFIGURE_REPORTING_ERROR(100, "Configure reporting error"),

    // ZigBee Network Exceptions (General ZigBee commands)
    READ_ATTRIBUTE_FAILED(200, "Could not read attribute"),
    WRITE_ATTRIBUTE_FAILED(201, "Could not write attribute"),

    // Property Exceptions
    READ_ONLY(300, "Property Is Read Only"),
    NON_EXISTENT(301, "Non-existent property"),
    TIMED_OUT(302, "Timeout"),
    WRITE_ONLY(303, "Property Is Write Only"),
    DOES_NOT_EXIST(304, "Property Does Not Exist"),

    UNSUPPORTED(400, "Property is unsupported"),
    UNREPORTABLE(401, "Property is unreportable"),
    INVALID_DATA_TYPE(402, "Property is configured with the wrong data type"),
    INVALID_VALUE(403, "Property is configured with the wrong value"),

    FAILED(900, "Failed"),

    // Uncategorized errors
    UNCATEGORIZED_ERROR(1000, "");

    private final int errorCode;
    private final String description;

    ExceptionCode(int code, String desc) {
        errorCode = code;
        description = desc;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returning the description means concatenation yields "Property Is Read Only" for READ_ONLY,
     * not "READ_ONLY".
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * Numeric value that ExceptionUtils copies into RequestException, for example 300 for
     * READ_ONLY.
     */
    public int code() {
        return errorCode;
    }
}
