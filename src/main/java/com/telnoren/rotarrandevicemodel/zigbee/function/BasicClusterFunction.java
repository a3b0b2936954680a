/*
 * Exposes a device function that reads the attributes listed in a cluster descriptor through a
 * discovery builder and reports their values. buildFunction passes the descriptor's attribute
 * records to discoverAttributeValues, whose callback writes the serialized record into the
 * supplied result and the inherited cached result.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.rapidconnectdevice.DiscoverAttributeValuesRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;

import java.util.Collection;

public class BasicClusterFunction extends DeviceFunction<DiscoverAttributeValuesRecord> {

    /**
     * Passed to the superclass constructor as this function's name.
     */
    public static final String basicName = "Read Device Information";

    public final ClusterDescriptor clusterDescriptor;
    public final DiscoveryBuilder discoveryManager;

    public BasicClusterFunction(ClusterDescriptor clusterDescriptor, DiscoveryBuilder discoveryManager) {
        super(basicName);
        this.clusterDescriptor = clusterDescriptor;
        this.discoveryManager = discoveryManager;
    }

    /**
     * Returns whatever discoverAttributeValues returns; the result string and cache are filled
     * only when the callback runs.
     */
    @Override
    public DiscoverAttributeValuesRecord buildFunction(FunctionResult<DiscoverAttributeValuesRecord> functionResult) {
        Collection<AttributeRecord> attributeRecords = clusterDescriptor.getAttributeRecords();
        // The discovered values are stored as JSON in both the result and the cache
        return discoveryManager.discoverAttributeValues(attributeRecords, false,
                discoverAttributeValuesRecord -> {
                    functionResult.setFunctionResultString(gson.toJson(discoverAttributeValuesRecord));
                    // The cache reads back the string just set, so both hold identical text.
                    cachedResult.set(functionResult.getFunctionResultString());
                });
    }
}
