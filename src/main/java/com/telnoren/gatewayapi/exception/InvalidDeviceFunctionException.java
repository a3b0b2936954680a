package com.telnoren.gatewayapi.exception;

/**
 * Exception signalling that a device function is either not a valid function name
 * or is not able to be executed in this context.
 */
public class InvalidDeviceFunctionException extends Exception {

    /**
     * Fixed so serialized instances stay readable; changing it breaks deserializing older copies.
     */
    private static final long serialVersionUID = 185637971215190247L;

    /**
     * Constructor
     * 
     * @param message Description message of the exception
     */
    public InvalidDeviceFunctionException(String message) {
        super(message);
    }
}
