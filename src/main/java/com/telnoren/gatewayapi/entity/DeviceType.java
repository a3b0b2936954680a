/*
 * Pairs a category string with a type string as an immutable value, so two instances built from
 * equal strings can stand in for each other as map keys or set entries.
 */
package com.telnoren.gatewayapi.entity;

import java.util.Objects;

/**
 * The category (device group) and type of a device, compared by value.
 */
public class DeviceType {
    private final String category;
    private final String type;

    public DeviceType(String category, String type) {
        this.category = category;
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceType)) {
            return false;
        }
        DeviceType other = (DeviceType) o;
        // Objects.equals lets null fields match, so two instances with null categories and equal
        // types are equal.
        return Objects.equals(category, other.category) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, type);
    }
}
