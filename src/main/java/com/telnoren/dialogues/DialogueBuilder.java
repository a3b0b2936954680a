package com.telnoren.dialogues;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the classes that build dialogue records.
 */
public class DialogueBuilder {

    public final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Builds a record id from its parts, for example "SCAN_NETWORKS-COM3-0x1".
     */
    public String getId(Object... parts) {
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining("-"));
    }
}
