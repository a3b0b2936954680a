package com.telnoren.rotarrandevicemodel.zigbee.function;

import java.util.Map;
import java.util.Objects;

/**
 * Class to communicate Configure Reporting Function Parameters
 */
public class ConfigureReportingFunctionParameter {

    /**
     * Identifier for the source to change reporting on
     */
    private final String sourceID;

    /**
     * The name of the property to configure reporting on
     */
    private final String propertyName;

    /**
     * Map of function parameters as strings
     */
    private final Map<String, String> parameters;

    /**
     * Construct object from parameters. All parameters must not be NULL
     * @param sourceID The ID of the source to configure reporting on
     * @param propertyName The name of the property to configure reporting on
     * @param parameters The configure reporting parameters that can change the defaults
     */
    public ConfigureReportingFunctionParameter(String sourceID, String propertyName, Map<String, String> parameters) {
        // All three must be non-null, so the getters never return null. An empty map is allowed,
        // and then every reporting value takes its default.
        Objects.requireNonNull(sourceID);
        Objects.requireNonNull(propertyName);
        Objects.requireNonNull(parameters);
        this.sourceID = sourceID;
        this.propertyName = propertyName;
        // The map is stored by reference, so later changes by the caller show through
        // getParameters.
        this.parameters = parameters;
    }

    /**
     * Get the device source ID
     * @return The source ID
     */
    public String getSourceID() {
        return sourceID;
    }

    /**
     * Get the property name
     * @return The property name
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Get the map of function parameter values as strings
     * @return Map of parameters and values
     */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
