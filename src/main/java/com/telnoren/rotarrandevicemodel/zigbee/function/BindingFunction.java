/*
 * Turns JSON function parameters into a binding entry and hands it to a subclass's callManager
 * along with the source node ID. It parses the parameters into a BindingFunctionParameter and
 * finds the destination and source DeviceModels through the injected lookup function. It then
 * takes the named property from the source device and builds the entry from both devices' IEEE
 * addresses and endpoints. The cluster comes from the property. Each missing piece of input is
 * reported as an InvalidParameterException, and the subclass decides which request is sent and how
 * the result is filled in.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonParseException;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.BindingBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.zigbee.property.AttributeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.DefaultClusterProperty;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

import java.util.Optional;
import java.util.function.Function;

/**
 * T is the record type of the request that callManager starts and buildFunction returns.
 */
public abstract class BindingFunction<T extends DialogueRecord> extends DeviceFunction<T> {

    /*
     * Fields
     */
    protected final BindingBuilder bindingBuilder;
    /**
     * Maps a device ID string to its DeviceModel; a null result is treated as "no such device".
     */
    private final Function<String, DeviceModel> deviceModelFunction;

    /*
     * Constructors
     */
    public BindingFunction(String name, BindingBuilder bindingBuilder, Function<String, DeviceModel> deviceModelFunction) {
        super(name);
        this.bindingBuilder = bindingBuilder;
        this.deviceModelFunction = deviceModelFunction;
    }

    /*
     * Methods
     */
    @Override
    public T buildFunction(FunctionResult<T> functionResult) throws InvalidParameterException {
        /*
         * paramters should have a target device id, source device id, and
         * property name parameterString is a string representation of a
         * BindingParamaterClass
         */
        String parameterString = functionResult.functionParameters;

        /*
         * Make Sure the Parameters aren't null
         */
        if (parameterString == null || parameterString.isEmpty()) {
            // A null or empty parameter string is rejected before any parsing.
            throw new InvalidParameterException(String.format("Function Parameters Cannot Be Empty For %s", name));
        } else {
            try {
                //create binding parameters class
                BindingFunctionParameter parameterClass = gson.fromJson(parameterString, BindingFunctionParameter.class);

                //get device models for the source and destinations
                DeviceModel destinationDevice = deviceModelFunction.apply(parameterClass.getDestinationID());
                // The destination is checked before the source, so when both IDs are unknown the
                // error names the destination.
                if (destinationDevice == null) {
                    throw new InvalidParameterException("No Device With ID " + parameterClass.getDestinationID() + " exists.");
                }
                DeviceModel sourceDevice = deviceModelFunction.apply(parameterClass.getSourceID());
                if (sourceDevice == null) {
                    throw new InvalidParameterException("No Device With ID " + parameterClass.getSourceID() + " exists.");
                }

                //get property
                String propertyNameToBind = parameterClass.getPropertyNameToBind();
                // The property is looked up on the source device only; the destination needs no
                // matching property.
                Optional<DeviceProperty> optionalProperty = sourceDevice.getProperty(propertyNameToBind);
                if (!optionalProperty.isPresent()) {
                    throw new InvalidParameterException("No Property Exists For Property: " + propertyNameToBind);
                }

                DeviceProperty property = optionalProperty.get();

                Optional<NodeId> destinationNodeIDOptional = destinationDevice.getID(NodeId.class);
                Optional<NodeId> sourceNodeIDOptional = sourceDevice.getID(NodeId.class);
                // Both node IDs are checked before any address is read, because the source node ID
                // is where callManager sends the request.
                if (!destinationNodeIDOptional.isPresent()) {
                    throw new InvalidParameterException("Destination Device " + parameterClass.getDestinationID() + " Does Not Have a Node Id");
                }
                if (!sourceNodeIDOptional.isPresent()) {
                    throw new InvalidParameterException("Source Device: " + parameterClass.getSourceID() + " Does Not Have A Node ID");
                }

                // AttributeProperty is checked first, so a property that is both kinds takes its
                // cluster from the attribute record's cluster descriptor.
                if (property instanceof AttributeProperty) {
                    AttributeProperty attributeProperty = (AttributeProperty) property;
                    AttributeRecord attributeRecord = attributeProperty.getAttributeRecord();

                    //source
                    IEEEAddress srcAddress = sourceDevice.getID(IEEEAddress.class).get();
                    // Unlike the node IDs, the IEEE address and the endpoint are read with get()
                    // without a check; if one is absent, the NoSuchElementException is not caught
                    // by the catch below.
                    UInt8 srcEndPoint = sourceDevice.getID(UInt8.class).get();
                    ClusterID clusterID = attributeRecord.clusterDescriptor.clusterId;

                    //destination
                    UInt8 destinationType = new UInt8((short) 3); // 64-bit IEEE address mode
                    // Mode 3 pairs with a full IEEE address and endpoint for the destination, not
                    // a group address.
                    IEEEAddress destinationAddress = destinationDevice.getID(IEEEAddress.class).get();
                    UInt8 destinationEndPoint = destinationDevice.getID(UInt8.class).get();

                    //create a binding entry
                    BindingEntry bindingEntry = new BindingEntry(
                            srcAddress, srcEndPoint, clusterID,
                            destinationType,
                            destinationAddress, destinationEndPoint
                    );

                    // The request goes to the source device's node ID, since the binding is stored
                    // on the source.
                    return callManager(bindingEntry, sourceNodeIDOptional.get(), functionResult);
                } else if (property instanceof DefaultClusterProperty) {
                    DefaultClusterProperty clusterProperty = (DefaultClusterProperty) property;

                    //source
                    IEEEAddress srcAddress = sourceDevice.getID(IEEEAddress.class).get();
                    UInt8 srcEndPoint = sourceDevice.getID(UInt8.class).get();
                    ClusterID clusterID = clusterProperty.getClusterId();

                    //destination
                    UInt8 destinationType = new UInt8((short) 3); // 64-bit IEEE address mode
                    IEEEAddress destinationAddress = destinationDevice.getID(IEEEAddress.class).get();
                    UInt8 destinationEndPoint = destinationDevice.getID(UInt8.class).get();

                    //create a binding entry
                    BindingEntry bindingEntry = new BindingEntry(
                            srcAddress, srcEndPoint, clusterID,
                            destinationType,
                            destinationAddress, destinationEndPoint
                    );

                    return callManager(bindingEntry, sourceNodeIDOptional.get(), functionResult);
                } else {
                    // Properties of any other type have no cluster to bind, so they are rejected.
                    throw new InvalidParameterException(String.format("Property %s is not a property that we can bind", propertyNameToBind));
                }

            } catch (JsonParseException | IllegalStateException ex) {
                // Gson throws JsonParseException (including syntax errors) for malformed JSON and
                // IllegalStateException when the JSON shape does not fit the class; both are
                // passed on as the cause of an InvalidParameterException.
                String errorMsg = String.format("Failed to parse parameters '%s', for '%s''", parameterString, name);
                throw new InvalidParameterException(errorMsg, ex);
            }
        }
    }

    /**
     * Performs the manager action to do the binding
     *
     * @param bindingEntry the binding entry to apply
     * @param nodeId the node the request is sent to
     * @param functionResult the result that is updated when the request completes
     * @return the record of the started request
     */
    protected abstract T callManager(BindingEntry bindingEntry, NodeId nodeId, FunctionResult<T> functionResult);
}
