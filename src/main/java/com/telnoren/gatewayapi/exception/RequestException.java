/*
 * Checked exception that carries a numeric error code next to its message, as produced by
 * ExceptionUtils from an ExceptionCode.
 */
package com.telnoren.gatewayapi.exception;

public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public RequestException(int code, String message) {
        super(message);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
