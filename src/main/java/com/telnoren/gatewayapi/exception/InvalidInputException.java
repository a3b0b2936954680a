package com.telnoren.gatewayapi.exception;

/**
 * Checked exception for input the gateway API cannot use, built from a message or a cause.
 */
public class InvalidInputException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(Throwable cause) {
        super(cause);
    }

}
