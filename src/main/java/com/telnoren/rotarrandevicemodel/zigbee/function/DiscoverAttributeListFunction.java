/*
 * Runs attribute discovery for one cluster on the node and endpoint given by a fixed
 * SimpleDescriptor. buildFunction reads the cluster's side and ID from the JSON function
 * parameters and adds the node's manufacturer code. It passes these to the DiscoveryBuilder
 * together with a callback. The callback only logs the discovered attribute IDs or the failure
 * status and does not touch the FunctionResult.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonParseException;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DiscoverAttributeListRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import belrarix.zigbee.ZigBee;

public class DiscoverAttributeListFunction extends DeviceFunction<DiscoverAttributeListRecord> {

    public static final String FUNCTION_NAME = "Discover Attribute List Function";

    private final DiscoveryBuilder discoveryManager;
    private final SimpleDescriptor simpleDescriptor;

    public DiscoverAttributeListFunction(DiscoveryBuilder discoveryManager, SimpleDescriptor simpleDescriptor) {
        super(FUNCTION_NAME);
        this.discoveryManager = discoveryManager;
        this.simpleDescriptor = simpleDescriptor;
    }

    @Override
    protected DiscoverAttributeListRecord buildFunction(FunctionResult<DiscoverAttributeListRecord> functionResult) throws InvalidParameterException {
        try {
            // gson is inherited from DeviceFunction and returns null for empty text. That case is
            // turned into a JsonParseException so it takes the same error path as malformed JSON.
            ClusterDescriptor clusterDescriptor = gson.fromJson(functionResult.functionParameters, ClusterDescriptor.class);
            if (clusterDescriptor == null) {
                throw new JsonParseException("Empty function parameters");
            }
            Object id = simpleDescriptor.nodeDescriptor.getID();
            UInt8 endpointID = simpleDescriptor.endpointId;
            // The descriptor's client-or-server value selects which side of the cluster is
            // queried.
            ClusterSideEnum clusterSide = new ClusterSideEnum(clusterDescriptor.clientOrServer);
            ClusterID clusterID = clusterDescriptor.clusterId;
            // By default the request uses the node's own manufacturer code.
            UInt16 manufacturerCode = simpleDescriptor.nodeDescriptor.getManufacturerCode();
            boolean turnOnApsEncryption = false;
            // The WWAHU cluster is discovered with APS encryption and its own manufacturer code
            if (clusterID.equals(ZigBee.WWAHU_CID)) {
                turnOnApsEncryption = true;
                manufacturerCode = new UInt16(ZigBee.WWAHU_MANUFACTURER_CODE.getValue());
            }
            return discoveryManager.discoverAttributeList(id, endpointID, clusterSide, clusterID, manufacturerCode, turnOnApsEncryption, this::localDiscoverAttributeListCallback);
        } catch (JsonParseException | ClassCastException ex) {
            String message = String.format("Invalid Parameter Value '%s' For Function '%s'", functionResult.functionParameters, FUNCTION_NAME);
            throw new InvalidParameterException(message, ex);
        }
    }

    /**
     * Only logs through the discovery manager's logger; the FunctionResult is not updated from
     * here.
     */
    private void localDiscoverAttributeListCallback(DiscoverAttributeListRecord record) {
        if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            String s = "";
            for (AttributeID aID : record.attributeIDList) {
                // Each ID is appended after a space, so two IDs a and b give " a b", with a
                // leading space.
                s = String.format("%s %s", s, aID);
            }
            discoveryManager.LOG.debug("Discovered attributes on node {} endpoint {} cluster {} {} attributes {}", record.clusterDescriptor.simpleDescriptor.nodeDescriptor, record.clusterDescriptor.simpleDescriptor.endpointId, record.clusterDescriptor.clientOrServer, record.clusterDescriptor.clusterId, s);
        } else {
            discoveryManager.LOG.warn("Failed Discover Attribute List For Node {} Endpoint {} Cluster {} {} Status: {}",
                    record.clusterDescriptor.simpleDescriptor.nodeDescriptor.getID().toString(),
                    record.clusterDescriptor.simpleDescriptor.endpointId.toString(),
                    record.clusterDescriptor.clientOrServer,
                    record.clusterDescriptor.clusterId,
                    record.status.toString());
        }
    }
}
