/*
 * Carries a status together with a collection of properties, both set once in the constructor and
 * exposed through getters.
 */
package com.telnoren.gatewayapi.entity;

import java.util.Collection;

public class Result {

    private final Status status;

    private final Collection<Property> properties;

    public Result(Status status, Collection<Property> properties) {
        this.status = status;
        this.properties = properties;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Returns the very collection passed to the constructor, so any later change to it shows up
     * here.
     */
    public Collection<Property> getProperties() {
        return properties;
    }
}
