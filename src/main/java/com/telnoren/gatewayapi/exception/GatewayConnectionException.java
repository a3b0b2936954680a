/*
 * Checked exception for gateway connection failures, created either from a message or by wrapping
 * an underlying cause.
 */
package com.telnoren.gatewayapi.exception;

public class GatewayConnectionException extends Exception {

    private static final long serialVersionUID = 6678241059019020628L;

    public GatewayConnectionException(String message) {
        super(message);
    }

    public GatewayConnectionException(Throwable cause) {
        super(cause);
    }

}
