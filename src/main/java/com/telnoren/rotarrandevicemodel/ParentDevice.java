package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.IEEEAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ParentDevice class defines the interface by which an implementor can
 * manipulate an arbitrary function object by passing strings of
 * parameters.
 *
 * It holds the DeviceModels, properties and functions associated with
 * a single device.
 *
 */
public abstract class ParentDevice implements NodeDescriptor.EndpointDataUpdate {

    /**
     * getClass() names the logger after the concrete subclass.
     */
    protected final Logger LOG = LoggerFactory.getLogger( getClass() );

    protected final DialogueManager dialogueManager;


    final DeviceModelTable deviceModelTable;

    protected final IEEEAddress mEui64;

    /**
     * mDeviceMap is guarded by synchronizing on itself.
     */
    private final Map<String, DeviceModel> mDeviceMap;
    private final Map<String, DeviceProperty> mPropertyMap;
    private final Map<String, DeviceFunction> mFunctionMap;

    /**
     * Listeners are notified while this set's lock is held, so a listener must not add or remove
     * listeners from inside deviceModelSupplyEvent on the notifying thread.
     */
    private final Set<DeviceModelSupplyListener> supplyListenerSet;

    public ParentDevice( DeviceModelTable table, DialogueManager dM, IEEEAddress eui64 ) {

        deviceModelTable = table;
        dialogueManager = dM;
        mEui64 = eui64;
        mDeviceMap = new HashMap<>();
        mPropertyMap = new HashMap<>();
        mFunctionMap = new HashMap<>();

        supplyListenerSet = new HashSet<>();
    }

    public void addDeviceModelListener( DeviceModelSupplyListener listener ) {

        synchronized ( supplyListenerSet) {

            // HashSet ignores an equal listener, so each listener gets at most one event per
            // change.
            if( supplyListenerSet.add( listener ) == false ) {
                LOG.warn("Attempted to add duplicate listener {}.", listener );
            }
        }
    }

    public void removeDeviceModelListener( DeviceModelSupplyListener listener ) {

        synchronized ( supplyListenerSet) {

            if( supplyListenerSet.remove( listener ) ) {
                LOG.trace( "{} removed device model listener {}.", this, listener );
            } else {
                LOG.warn( "{} attempted remove of nonexistant listener {}.", this, listener );
            }
        }
    }

    protected void addDeviceModel( String key,  DeviceModel dM ) {
        // A DeviceModel is only inserted once per key; an existing entry is never replaced.
        synchronized( mDeviceMap ) {
            if (mDeviceMap.containsKey( key )) {
                LOG.error( "Failed to add DeviceModel {}. DeviceModel with corresponding key {} already exists.",
                           dM, key );
                LOG.debug( "Already existing model was {}.", mDeviceMap.get( key ) );
                return;
            }
            LOG.trace( "{} adding new DeviceModel {}.", this, dM );
            mDeviceMap.put( key, dM );

            // Listeners hear ADD after the model is in mDeviceMap but before it is in the
            // DeviceModelTable. Where the table already holds a model with the same ID, it hands
            // that one back, and this device keeps it in place of the new one, which is released.
            _triggerDeviceModelListeners( dM, DeviceModelSupplyListener.DeviceModelSupplyEnum.ADD );

            DeviceModel stored = deviceModelTable.addDeviceModel( dM );
            if ( stored != dM ) {
                dM.releaseResources();
                mDeviceMap.put( key, stored );
            }
        }
    }

    /**
     * Called with mDeviceMap held, so the lock order is mDeviceMap, then supplyListenerSet.
     */
    private void _triggerDeviceModelListeners( DeviceModel deviceModel,
                                               DeviceModelSupplyListener.DeviceModelSupplyEnum update ) {

        synchronized ( supplyListenerSet ) {
            for ( DeviceModelSupplyListener fListener : supplyListenerSet ) {
                fListener.deviceModelSupplyEvent( deviceModel, update );
            }
        }
    }

    protected void removeDeviceModel( String key ) {

        synchronized( mDeviceMap ) {
            DeviceModel dM = mDeviceMap.remove( key );
            if( dM == null ) {
                LOG.warn( "{} attempted remove of nonexistant DeviceModel {}", this, key );
                return;
            }

            // REMOVE is announced before releaseResources, so listeners still see the model
            // unreleased.
            _triggerDeviceModelListeners( dM, DeviceModelSupplyListener.DeviceModelSupplyEnum.REMOVE );

            dM.releaseResources();

            deviceModelTable.removeDeviceModel( dM );
        }
    }

    protected void removeDeviceModel( DeviceModel dM ) {

        synchronized( mDeviceMap ) {
            // Removing through values() writes through to the map and drops the first entry whose
            // value equals dM; false when no key maps to it.
            if ( mDeviceMap.values().remove( dM ) ) {

                _triggerDeviceModelListeners( dM, DeviceModelSupplyListener.DeviceModelSupplyEnum.REMOVE );

                dM.releaseResources();

                deviceModelTable.removeDeviceModel( dM );
            } else {
                LOG.warn( "{} attempted remove of nonexistant DeviceModel {}.", this, dM );
            }
        }
    }

    /**
     * Removes all DeviceModels of this ParentDevice, releases their resources
     * and removes them from the DeviceModelTable.
     */
    protected void releaseDevices() {
        // Unlike removeDeviceModel, this sends no REMOVE events; removing through the iterator
        // keeps the loop valid while the map empties.
        synchronized( mDeviceMap ) {
        Iterator<DeviceModel> deviceIter = mDeviceMap.values().iterator();
        while( deviceIter.hasNext() ) {

            DeviceModel device = deviceIter.next();
            deviceIter.remove();
            device.releaseResources();

            deviceModelTable.removeDeviceModel( device );
        }
        }
    }

    public Optional<DeviceModel> getDeviceModel( String key ) {
        synchronized( mDeviceMap ) {
            DeviceModel dM = mDeviceMap.get( key );
            if( dM == null ) {
                LOG.warn( "{} attempted get of nonexistant DeviceModel {}.", this, key );
            }
            return Optional.ofNullable( dM );
        }
    }

    public Collection<DeviceModel> getDeviceModels() {

        synchronized( mDeviceMap ) {
            // A copy is returned so callers can iterate without the lock and are not affected by
            // later adds or removes.
            Collection<DeviceModel> list = new ArrayList<>();
            list.addAll( mDeviceMap.values() );
            return list;
        }
    }

    /**
     * For Implementors of this class: Calling release on this object
     * removes and releases all resources associated with the DeviceModels
     * AND those in the resources associated with this ParentDevice.
     */
    protected void release() {
        // DeviceModels are released before the ParentDevice's own resources.
        releaseDevices();
        releaseResources();
    }

    /**
     * For Implementors of this class: Override this method to release resources owned by this ParentDevice object.
     * This DOES NOT include the DeviceModel resources.
     */
    protected abstract void releaseResources();

    public IEEEAddress getID() {
        return mEui64;
    }

    /**
     * DeviceProperties are attributes associated with the ParentDevice that can be read or written to.
     * A property with the same name replaces the existing one.
     *
     * @param property
     */
    protected void addProperty( DeviceProperty property ) {
        // The new property always wins; the replaced one is only logged.
        final DeviceProperty oldProperty = mPropertyMap.put(property.name, property);
        if (oldProperty != null) {
            LOG.error("Property {} already existed and was overwritten.", property.name);
        }
    }

    protected void removeProperty( String propertyName ) {
        final DeviceProperty oldProperty = mPropertyMap.remove(propertyName);
        if (oldProperty == null) {
            LOG.warn("Tried to remove nonexistant property {} from ParentDevice", propertyName);
        }
    }

    public Collection<DeviceProperty> getDeviceProperties() {
        // Snapshot copy; later changes to the map do not show up in it.
        Collection<DeviceProperty> collection = new LinkedList<>();
        collection.addAll(mPropertyMap.values());
        return collection;
    }

    public Optional<DeviceProperty> getProperty( String propertyName ) {
        DeviceProperty property = mPropertyMap.get(propertyName);
        if (property == null) {
            LOG.error("No property {} exists.", propertyName);
        }
        return Optional.ofNullable( property );
    }

    protected void addFunction( DeviceFunction function ) {
        LOG.debug( "ParentDevice {} adding function {}", this.mEui64, function.name );
        final DeviceFunction oldFunction = mFunctionMap.put( function.name, function );
        if( oldFunction != null ) {
            LOG.error( "Function {} already existed and was overwritten.", function.name );
        }
    }

    protected void removeFunction( String functionName ) {
        LOG.debug( "ParentDevice {} removing function {}", this.mEui64, functionName );
        final DeviceFunction function = mFunctionMap.remove( functionName );
        if( function == null ) {
            LOG.warn( "Tried to remove nonexistant function {} from ParentDevice {}", functionName, this.mEui64 );
        }
    }

    public <T extends DialogueRecord> FunctionResult<T> getFunction(String functionName, String jsonParameters) throws InvalidParameterException {
        // The stored function is used for whatever T the caller picks; an unknown name gives null
        // here, not an empty Optional.
        DeviceFunction<T> function = mFunctionMap.get(functionName);
        if (function == null) {
            LOG.error( "ParentDevice {} could not find a matching function to {}.", this.mEui64, functionName );
            return null;
        }
        return function.function(jsonParameters);
    }

    /**
     *
     * @param <T> the DialogueRecord to be built
     * @param functionName
     * @param parameter
     * @return Optional.empty() if no function with the given name exists, an Optional<FunctionResult> otherwise
     * @throws InvalidParameterException
     */
    public <T extends DialogueRecord> Optional<FunctionResult<T>> composeFunction( String functionName, Object parameter )
            throws InvalidParameterException {
        Objects.requireNonNull( functionName );

        DeviceFunction<T> function = mFunctionMap.get(functionName);
        if( function == null ) {
            LOG.error( "ParentDevice {} could not find a matching function to {}.", this.mEui64, functionName );
            return Optional.empty();
        }
        // Empty means either an unknown name or a compose that returned null.
        return Optional.ofNullable( function.compose( parameter ) );
    }


    public Collection<DeviceFunction> getDeviceFunctions() {
        Collection<DeviceFunction> collection = new LinkedList<>();
        collection.addAll(mFunctionMap.values());
        return collection;
    }

    @Override
    public String toString() {
        // Used in the log messages above to identify the device by its EUI64.
        return String.format( "ParentDevice-%s", mEui64.toString() );
    }

}
