/*
 * Starts node discovery from a given node through the DiscoveryBuilder. It stores the JSON form of
 * the finished record both in the FunctionResult and in the inherited cachedResult.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.rapidconnectdevice.DiscoverNodesRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.serial.types.NodeId;

import java.util.concurrent.atomic.AtomicReference;

public class DiscoverDevicesFunction extends DeviceFunction<DiscoverNodesRecord> {

    public static final String NAME = "Discover Devices";
    protected final NodeId nodeId;
    protected final DiscoveryBuilder discoveryManager;

    public DiscoverDevicesFunction(NodeId nodeId, DiscoveryBuilder discoveryManager) {
        super(NAME);
        this.nodeId = nodeId;
        this.discoveryManager = discoveryManager;
        // The cache starts as an empty string, so reads made before the first discovery finishes
        // see "" rather than null.
        this.cachedResult = new AtomicReference<>("");
    }

    @Override
    public DiscoverNodesRecord buildFunction(FunctionResult<DiscoverNodesRecord> functionResult) {
        return discoveryManager.discoverNodes(nodeId, 0, record -> {
            // The whole record is serialized with the inherited gson, and the cache takes the same
            // string the result now holds.
            functionResult.setFunctionResultString(gson.toJson(record));
            cachedResult.set(functionResult.getFunctionResultString());
        });
    }
}
