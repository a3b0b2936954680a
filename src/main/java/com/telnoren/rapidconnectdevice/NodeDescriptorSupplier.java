package com.telnoren.rapidconnectdevice;

/**
 * Makes the descriptor of a node from one of its IDs.
 */
@FunctionalInterface
public interface NodeDescriptorSupplier<T> {

    NodeDescriptor create(T id);
}
