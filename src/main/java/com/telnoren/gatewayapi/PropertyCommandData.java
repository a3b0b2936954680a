package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.entity.Property;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Basic tuple of information for read/write property commands.
 */
public class PropertyCommandData {
    /**
     * Neither field is checked for null; a null future is handed back as is by getFuture.
     */
    private final CompletableFuture<Property> future;
    private final Property cachedProperty;

    /**
     * Instantiate a new PropertyCommandData without a cached property value.
     * @param future future to handle completion.
     */
    public PropertyCommandData(CompletableFuture<Property> future) {
        // Without a cached value, getCachedProperty returns an empty Optional.
        this(future, null);
    }

    /**
     * Instantiate a new PropertyCommandData with a cached property value.
     * @param future future to handle completion.
     * @param cachedProperty cached property value.
     */
    public PropertyCommandData(CompletableFuture<Property> future, Property cachedProperty) {
        this.future = future;
        this.cachedProperty = cachedProperty;
    }

    /**
     * Get the property value future.
     * @return the property value future
     */
    public CompletableFuture<Property> getFuture() {
        return future;
    }

    /**
     * Get the property value cached.
     * @return the property value cached
     */
    public Optional<Property> getCachedProperty() {
        return Optional.ofNullable(cachedProperty);
    }

}
