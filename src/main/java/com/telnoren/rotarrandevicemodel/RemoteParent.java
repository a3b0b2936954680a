/*
 * Represents a remote node as a parent device whose child device models follow the endpoints of
 * its NodeDescriptor. createRemoteParent builds the node, which registers itself as an endpoint
 * listener, then attaches leave-network and latency functions and submits an endpoint discovery
 * dialogue. Later ADD and REMOVE events create and drop child models keyed by endpoint id string.
 * releaseResources undoes the listener registration.
 */
package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.zigbee.function.LatencyRequestFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.RemoteDeviceLeaveNetworkFunction;
import com.telnoren.serial.types.IEEEAddress;

import java.util.Optional;

public class RemoteParent extends ParentDevice
{

    /**
     * Supplies the shared device model table, remote discovery manager, network builder and
     * connection used by this node and its functions.
     */
    public final ConnectedParent connectedParent;
    private final NodeDescriptor nodeDescriptor;

    private RemoteParent(final ConnectedParent connectedParent, final IEEEAddress eui64, NodeDescriptor nodeDescriptor, DialogueManager dialogueManager)
    {
        super(connectedParent.deviceModelTable, dialogueManager, eui64);
        this.connectedParent = connectedParent;
        this.nodeDescriptor = nodeDescriptor;
        // Registered in the constructor, so the listener is in place before discoverDevices runs.
        this.nodeDescriptor.addEndpointUpdateListener(this);
    }

    private void discoverDevices()
    {
        DiscoveryBuilder discoveryBuilder = connectedParent.localDevice.remoteDiscoveryManager;
        // The callback is empty and the returned future is discarded, so nothing here acts on the
        // discovery outcome.
        dialogueManager.submit(discoveryBuilder.discoverEndpointList(nodeDescriptor.getID(), record -> {}));
    }

    @Override
    protected void releaseResources()
    {
        // Undoes the registration made in the constructor.
        nodeDescriptor.removeEndpointUpdateListener(this);
    }

    @Override
    public void endpointDataUpdate(SimpleDescriptor simpleDescriptor, NodeDescriptor.EndpointUpdateEnum update)
    {
        LOG.trace("{} endpoint {} data update {}.", this, simpleDescriptor, update);

        switch(update)
        {
            case ADD:
                DeviceModel added = RapidConnectRemoteDeviceModel.createDeviceModel(this, simpleDescriptor);
                // Child models are keyed by the endpoint id's toString, the same key the UPDATE
                // and REMOVE cases look up.
                addDeviceModel(simpleDescriptor.endpointId.toString(), added);
                break;

            case UPDATE:
                Optional<DeviceModel> updating = getDeviceModel(simpleDescriptor.endpointId.toString());

                // UPDATE only checks that a model for the endpoint exists; an absent model is
                // logged as an error.
                if(updating.isPresent())
                {} // Existing device model is left unchanged

                else
                {
                    LOG.error("{} endpoint data update error, DeviceModel did not exist.", this);
                }

                break;

            case REMOVE:
                removeDeviceModel(simpleDescriptor.endpointId.toString());
                break;

            default:
                // Reached only for an enum constant the switch does not list.
                throw new IllegalArgumentException(String.format("%s endpointDataUpdate passed invalid argument %s", this.getClass().getSimpleName(), update.toString()));
        }
    }

    /**
     * The caller receives the node after discovery has been submitted, not after it finishes.
     */
    protected static RemoteParent createRemoteParent(ConnectedParent connectedParent, IEEEAddress eui, NodeDescriptor nodeDescriptor, DialogueManager dialogueManager)
    {
        RemoteParent remoteParent = new RemoteParent(connectedParent, eui, nodeDescriptor, dialogueManager);
        remoteParent.addRemoteParentFunctions();
        remoteParent.discoverDevices();
        return remoteParent;
    }
    
    private void addRemoteParentFunctions()
	{
	    // Each function is built in its own try, so a failure building one still lets the other be
	    // added; failures are only logged.
	    try
        {
            //Add leave network function
            RemoteDeviceLeaveNetworkFunction function = new RemoteDeviceLeaveNetworkFunction(this.nodeDescriptor, this.connectedParent.networkBuilder, this.connectedParent.localDevice.connection);
            this.addFunction(function);
        }
        catch(InvalidParameterException e)
        {
            LOG.error("Could not add remote device leave network function", e);
        }
        
        try
        {
            // The latency function gets a lookup into the shared device model table rather than
            // only this node's models.
            LatencyRequestFunction latencyFunction = new LatencyRequestFunction(this.connectedParent.deviceModelTable::getDeviceModel, this.connectedParent.networkBuilder, this.connectedParent.localDevice.connection);
            this.addFunction(latencyFunction);
        }
        catch(InvalidParameterException e)
        {
            LOG.error("Could not add latency request function", e);
        }
		
	}
}
