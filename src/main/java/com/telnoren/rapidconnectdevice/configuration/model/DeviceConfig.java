/*
 * Carries a module's configured endpoints as a list of simple records, each holding an endpoint
 * ID, profile ID and device ID as plain ints.
 */
package com.telnoren.rapidconnectdevice.configuration.model;

import java.util.List;

/**
 * The endpoints of a module's configuration, as read from a deviceConfig document.
 */
public class DeviceConfig {

    private final List<Endpoint> endpoints;

    public DeviceConfig(List<Endpoint> endpoints) {
        // Stores the caller's list itself, not a copy, so later changes to that list show through
        // getEndpoints.
        this.endpoints = endpoints;
    }

    public List<Endpoint> getEndpoints() {
        return endpoints;
    }

    public static class Endpoint {
        public final int id;
        public final int profileId;
        public final int deviceId;

        public Endpoint(int id, int profileId, int deviceId) {
            this.id = id;
            this.profileId = profileId;
            this.deviceId = deviceId;
        }
    }
}
