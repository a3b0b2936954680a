package com.telnoren.otaupgrade;

/**
 * Thrown when a file is not a valid OTA upgrade file.
 */
public class InvalidOTAFileException extends Exception {

    public InvalidOTAFileException(String message) {
        super(message);
    }
}
