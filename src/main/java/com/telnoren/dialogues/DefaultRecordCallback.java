package com.telnoren.dialogues;

/**
 * Receives a record when its dialogue ends.
 */
@FunctionalInterface
public interface DefaultRecordCallback<T> {

    void apply(T record);
}
