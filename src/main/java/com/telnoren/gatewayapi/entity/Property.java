package com.telnoren.gatewayapi.entity;

/**
 * A named, typed property value of a device. Values are plain strings; the metadata and access
 * control come from the device model when the property is built with a PropertyBuilder.
 */
public class Property {
    private final String name;
    private final String type;
    private final String value;
    private final String metaData;
    private final AccessControl accessControl;

    public Property(String name, String type, String value) {
        this(name, type, value, null, AccessControl.UNKNOWN);
    }

    private Property(String name, String type, String value, String metaData, AccessControl accessControl) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.metaData = metaData;
        this.accessControl = accessControl;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Property [name=" + name + ", value=" + value + ", type=" + type + "]";
    }

    /**
     * Collects the parts of a property; each create() returns a new Property holding the values
     * set so far.
     */
    public static class PropertyBuilder {
        private String name;
        private String type;
        private String value;
        private String metaData;
        private AccessControl accessControl = AccessControl.UNKNOWN;

        public PropertyBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public PropertyBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public PropertyBuilder setValue(String value) {
            this.value = value;
            return this;
        }

        public PropertyBuilder setMetaData(String metaData) {
            this.metaData = metaData;
            return this;
        }

        public PropertyBuilder setAccessControl(AccessControl accessControl) {
            this.accessControl = accessControl;
            return this;
        }

        public Property create() {
            return new Property(name, type, value, metaData, accessControl);
        }
    }
}
