/*
 * Represents one endpoint of a ZigBee device, identified by its address and endpoint number,
 * holding named properties and functions that subclasses register. Lookups check this model's own
 * maps first and then fall back to the parent device. The listing methods return this model's
 * entries followed by the parent's. Adding, removing or updating entries notifies registered
 * listeners with an ADD, REMOVE or UPDATE event, and releaseAll tears the model down in a fixed
 * order ending with the parent's release.
 */
package com.telnoren.rotarrandevicemodel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DeviceTable;
import com.telnoren.rapidconnectdevice.zcl.CommandRecord;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.CommandRecordSerializer;
import com.telnoren.rotarrandevicemodel.zigbee.property.PropertyCommandHandler;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceModel implements DeviceTable.CommandListener {

    public enum DevicePropertyEventEnum {
        ADD,
        REMOVE,
        UPDATE;
    }

    protected static final Gson gson;
    protected final Logger LOG;


    protected final boolean isPrimaryModel;
    protected final ConcurrentLinkedQueue<Consumer<String>> protocolEventHandlers;


    private final ParentDevice parent;
    private final String mID;
    private final Map<String, DeviceProperty> mPropertyMap;
    private final Map<String, DeviceFunction> mFunctionMap;
    /**
     * Listeners live in concurrent queues, so they can be added or removed while an event is being
     * delivered without breaking the iteration.
     */
    private final ConcurrentLinkedQueue<BiConsumer<DeviceProperty, DevicePropertyEventEnum>> propertyEventConsumers;
    private final ConcurrentLinkedQueue<BiConsumer<DeviceFunction, DevicePropertyEventEnum>> functionEventConsumers;

    /**
     * The parent must be non-null: property, function and listing lookups and releaseAll all call
     * it without a check.
     */
    protected DeviceModel(ParentDevice parent, IEEEAddress eui64, UInt8 endpointID, boolean isPrimaryModel) {
        mID = _makeID(eui64, endpointID);
        this.LOG = LoggerFactory.getLogger(this.getClass());
        this.parent = parent;
        this.isPrimaryModel = isPrimaryModel;
        mPropertyMap = new HashMap<>();
        mFunctionMap = new HashMap<>();
        propertyEventConsumers = new ConcurrentLinkedQueue<>();
        functionEventConsumers = new ConcurrentLinkedQueue<>();
        protocolEventHandlers = new ConcurrentLinkedQueue<>();

    }

    public String getID() {
        return mID;
    }

    public boolean match(Pattern regex) {
        // Uses find, so the pattern only needs to match part of the ID: the pattern _1 matches
        // both an ID ending in _1 and one ending in _12.
        boolean result = regex.matcher(getID()).find();
        LOG.trace("Checking match on {} with regex {}, result {}.", getID(), regex, result);
        return result;
    }

    /**
     * Checks if the DeviceModel already has a matching property
     *
     * @param propertyName
     * @return true, if property exists, false otherwise
     */
    protected boolean hasProperty(String propertyName) {
        return mPropertyMap.containsKey(propertyName);
    }

    /**
     * Adds a DeviceProperty to the collection and triggers the listeners
     */
    protected void addProperty(DeviceProperty property) {
        LOG.trace("Adding property {}.", property.name);
        // A property with the same name replaces the old one; the old one gets no REMOVE event,
        // and listeners only see an ADD for the new one.
        DeviceProperty oldProperty = mPropertyMap.put(property.name, property);
        if (oldProperty != null) {
            LOG.error("Property {} already existed and was overwritten.", property.name);
        }
        _triggerPropertyEventListener(property, DevicePropertyEventEnum.ADD);
    }

    protected void removeProperty(String propertyName) {
        LOG.trace("Removing property {}.", propertyName);
        DeviceProperty oldProperty = mPropertyMap.remove(propertyName);
        if (oldProperty == null) {
            LOG.warn("Tried to remove nonexistant property {} from DeviceModel {}", propertyName, getID());
        } else {
            // Listeners are only told about removals that actually took a property out of the map.
            _triggerPropertyEventListener(oldProperty, DevicePropertyEventEnum.REMOVE);
        }
    }

    protected void updateProperty(DeviceProperty property) {
        LOG.trace("Updating Property '{}'", property.name);
        // The map is left untouched; this only tells listeners that the property's state changed,
        // whether or not it is registered here.
        _triggerPropertyEventListener(property, DevicePropertyEventEnum.UPDATE);
    }

    public Collection<DeviceProperty> getDeviceProperties() {
        Collection<DeviceProperty> collection = new LinkedList<>();
        collection.addAll(mPropertyMap.values());
        // Local properties come first, then the parent's; a name present in both appears twice.
        collection.addAll(parent.getDeviceProperties());
        return collection;
    }

    public Optional<DeviceProperty> getProperty(String propertyName) {
        // Same as getDevicePropertyInformation, including the fallback to the parent.
        return getDevicePropertyInformation(propertyName);
    }

    public Optional<DeviceProperty> getDevicePropertyInformation(String propertyName) {
        DeviceProperty property = mPropertyMap.get(propertyName);
        if (property == null) {
            LOG.debug("DeviceModel did not have a matching property to {}", propertyName);
            // Falls back to the parent, whose result is returned as is, empty or not.
            return parent.getProperty(propertyName);
        }
        return Optional.ofNullable(property);
    }

    public void addPropertyEventListener(BiConsumer<DeviceProperty, DevicePropertyEventEnum> consumer) {
        Objects.requireNonNull(consumer);
        // Duplicates are judged by equals; for a lambda that normally means the very same
        // instance, so an equivalent but separately created lambda is added again.
        if (propertyEventConsumers.contains(consumer)) {
            LOG.warn("Attempted to add duplicate DevicePropertyEventListener.");
            return;
        }
        propertyEventConsumers.add(consumer);
    }

    public void removePropertyEventListener(BiConsumer<DeviceProperty, DevicePropertyEventEnum> consumer) {
        Objects.requireNonNull(consumer);
        if (!propertyEventConsumers.remove(consumer)) {
            LOG.warn("Attempred to remove nonexistant DevicePropertyEventListener.");
        }
    }

    public void addProtocolEventHandler(Consumer<String> consumer) {
        Objects.requireNonNull(consumer);
        if (protocolEventHandlers.contains(consumer)) {
            LOG.warn("Attempted to add duplicate protocol event handler.");
            return;
        }
        protocolEventHandlers.add(consumer);
    }

    public void removeProtocolEventHandler(Consumer<String> consumer) {
        Objects.requireNonNull(consumer);
        if (!protocolEventHandlers.remove(consumer)) {
            LOG.warn("Attempted to remove nonexistant protocol event handler.");
        }
    }

    public void removeAllProtocolEventHandlers() {
        protocolEventHandlers.clear();
    }

    protected void addFunction(DeviceFunction function) {
        LOG.trace("DeviceModel {} adding function {}", getID(), function.name);
        // As with properties, a same-named function is replaced and only an ADD event is fired.
        DeviceFunction oldFunction = mFunctionMap.put(function.name, function);
        if (oldFunction != null) {
            LOG.error("Function {} already existed and was overwritten.", function.name);
        }
        _triggerFunctionEventListener(function, DevicePropertyEventEnum.ADD);
    }

    protected void removeFunction(String functionName) {
        LOG.trace("DeviceModel {} removing function {}", getID(), functionName);
        DeviceFunction function = mFunctionMap.remove(functionName);
        if (function == null) {
            LOG.warn("Tried to remove nonexistant function {} from DeviceModel {}", functionName, getID());
        } else {
            _triggerFunctionEventListener(function, DevicePropertyEventEnum.REMOVE);
        }
    }

    public Collection<DeviceFunction> getDeviceFunctions() {
        Collection<DeviceFunction> collection = new LinkedList<>();
        collection.addAll(mFunctionMap.values());
        collection.addAll(parent.getDeviceFunctions());
        return collection;
    }

    public <T extends DialogueRecord> FunctionResult<T> getFunction(String functionName, String jsonParameters) throws InvalidParameterException {
        // Resolves locally first and otherwise delegates to the parent with the same arguments; a
        // local function builds its result through DeviceFunction.function.
        DeviceFunction<T> function = mFunctionMap.get(functionName);
        if (function == null) {
            return parent.getFunction(functionName, jsonParameters);
        }
        return function.function(jsonParameters);
    }

    public <T extends DialogueRecord> Optional<FunctionResult<T>> composeFunction(String functionName, Object parameters) throws InvalidParameterException {
        // Unlike getFunction, a null name is rejected up front, and a local match is wrapped in an
        // Optional, which is only empty if compose returned null.
        Objects.requireNonNull(functionName);
        DeviceFunction<T> function = mFunctionMap.get(functionName);
        if (function == null) {
            return parent.composeFunction(functionName, parameters);
        }
        return Optional.ofNullable(function.compose(parameters));
    }

    public void addFunctionEventListener(BiConsumer<DeviceFunction, DevicePropertyEventEnum> consumer) {
        Objects.requireNonNull(consumer);
        if (functionEventConsumers.contains(consumer)) {
            LOG.warn("Attempted to add dupliate DeviceFunctionEventListener.");
            return;
        }
        functionEventConsumers.add(consumer);
    }

    public void removeFunctionEventListener(BiConsumer<DeviceFunction, DevicePropertyEventEnum> consumer) {
        Objects.requireNonNull(consumer);
        if (!functionEventConsumers.remove(consumer)) {
            LOG.warn("Attempted to remove nonexistant DeviceFunctionEventListener.");
        }
    }

    protected void _triggerPropertyEventListener(DeviceProperty property, DevicePropertyEventEnum event) {
        // Listeners run synchronously on the calling thread in registration order; an exception
        // thrown by one stops delivery to the rest and propagates to the caller of addProperty,
        // removeProperty or updateProperty.
        propertyEventConsumers.forEach(c -> c.accept(property, event));
    }

    protected void _triggerFunctionEventListener(DeviceFunction property, DevicePropertyEventEnum event) {
        functionEventConsumers.forEach(c -> c.accept(property, event));
    }

    public final void releaseAll() {
        LOG.debug("Releasing Device Model {} and all associated entities", this.getID());
        // remove this model from parent
        parent.removeDeviceModel(this);
        // After detaching from the parent, command and protocol handlers are dropped before the
        // subclass frees its own resources, and the parent is released last; the method is final,
        // so subclasses cannot change this sequence.
        removeAllPropertyCommandListeners();
        this.removeAllProtocolEventHandlers();
        this.releaseResources();
        parent.release();
    }

    protected abstract void releaseResources();

    public abstract DeviceFunctionType getDeviceType();

    private String _makeID(IEEEAddress eui64, UInt8 endpointID) {
        // For example, an address whose string form is A and endpoint 3 give the ID A_3; getID,
        // match and toString all use this string.
        return String.format("%s_%s", eui64.toString(), endpointID.toString());
    }

    public abstract <T> Optional<T> getID(Class<T> t);

    public abstract Stream<String> getIDs();

    @Override
    public String toString() {
        return getID();
    }

    static {
        // This Gson is separate from DeviceFunction's and only knows the CommandRecord serializer.
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeAdapter(CommandRecord.class, new CommandRecordSerializer());
        gson = gb.create();
    }

    // Command Record Support
    protected final List<PropertyCommandHandler> propertyCommandHandlers = new ArrayList<>();

    /**
     * The plain list is checked with contains before each add, so a handler instance registered
     * twice is kept once; releaseAll empties the list.
     */
    protected void addPropertyCommandListener(PropertyCommandHandler p) {
        if (!propertyCommandHandlers.contains(p)) {
            propertyCommandHandlers.add(p);
        }
    }

    protected void removeAllPropertyCommandListeners() {
        propertyCommandHandlers.clear();
    }

}
