package com.telnoren.serial;

/**
 * Why MMBParser dropped a frame.
 */
public enum ParserResult {
    /** The checksum byte does not match the frame. */
    CHECKSUM_FAILURE,
    /** The rest of a started frame did not arrive within the parser timeout. */
    TIMEOUT,
    /** The payload does not decode into the frame its headers name. */
    INVALID_PAYLOAD
}
