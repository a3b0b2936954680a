package com.telnoren.rotarrandevicemodel.exception;

/**
 * Checked exception for a function or property parameter that cannot be parsed or names something
 * the device does not have.
 */
public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }

    public InvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidParameterException(Throwable cause) {
        super(cause);
    }

}
