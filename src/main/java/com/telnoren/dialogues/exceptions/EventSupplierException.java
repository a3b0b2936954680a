package com.telnoren.dialogues.exceptions;

/**
 * Thrown when an event supplier cannot be accessed or released.
 */
public class EventSupplierException extends Exception {

    public EventSupplierException(String message) {
        super(message);
    }
}
