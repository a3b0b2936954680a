package com.telnoren.rapidconnectdevice;

import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.serial.types.DeviceTypeEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One node of the network: its IDs, one of each class, its endpoints, device type and
 * manufacturer code. Endpoint listeners hear of every endpoint added or updated.
 */
public abstract class NodeDescriptor {

    public enum EndpointUpdateEnum {
        ADD,
        UPDATE,
        REMOVE
    }

    public enum RxOnWhenIdle {
        RX_UNKNOWN,
        RX_SLEEPY,
        RX_NON_SLEEPY
    }

    public interface EndpointDataUpdate {
        void endpointDataUpdate(SimpleDescriptor simpleDescriptor, EndpointUpdateEnum update);
    }

    private final Map<Class<?>, Object> ids = new ConcurrentHashMap<>();
    /**
     * Ordered by endpoint ID, so the lowest endpoint comes first.
     */
    private final Map<Integer, SimpleDescriptor> simpleDescriptors = new ConcurrentSkipListMap<>();
    private final Queue<EndpointDataUpdate> endpointListeners = new ConcurrentLinkedQueue<>();
    private volatile UInt16 manufacturerCode = new UInt16();
    private volatile DeviceTypeEnum deviceType;
    private volatile RxOnWhenIdle rxOnWhenIdle = RxOnWhenIdle.RX_UNKNOWN;

    protected NodeDescriptor(Object id) {
        setID(id);
    }

    /**
     * The ID the node is known by first.
     */
    public abstract Object getID();

    public <T> Optional<T> getID(Class<T> idClass) {
        return Optional.ofNullable(idClass.cast(ids.get(idClass)));
    }

    /**
     * Keeps the ID under its class, replacing an earlier ID of that class.
     */
    public void setID(Object id) {
        ids.put(id.getClass(), id);
    }

    public void removeID(Class<?> idClass) {
        ids.remove(idClass);
    }

    public String getName() {
        return String.valueOf(getID());
    }

    public Collection<SimpleDescriptor> getSimpleDescriptors() {
        return Collections.unmodifiableCollection(simpleDescriptors.values());
    }

    /**
     * The descriptor of the endpoint, added (and the listeners told) when the node has none yet.
     */
    public synchronized SimpleDescriptor getSimpleDescriptor(int endpointId) {
        SimpleDescriptor sD = simpleDescriptors.get(endpointId);
        if (sD == null) {
            sD = new SimpleDescriptor(this, new UInt8((short) endpointId));
            updateSimpleDescriptor(sD);
        }
        return sD;
    }

    public synchronized void updateSimpleDescriptor(SimpleDescriptor sD) {
        boolean added = simpleDescriptors.put((int) sD.endpointId.getValue(), sD) == null;
        for (EndpointDataUpdate listener : endpointListeners) {
            listener.endpointDataUpdate(sD, added ? EndpointUpdateEnum.ADD : EndpointUpdateEnum.UPDATE);
        }
    }

    public void addEndpointUpdateListener(EndpointDataUpdate listener) {
        endpointListeners.add(listener);
    }

    public void removeEndpointUpdateListener(EndpointDataUpdate listener) {
        endpointListeners.remove(listener);
    }

    public UInt16 getManufacturerCode() {
        return manufacturerCode;
    }

    public void updateManufacturerCode(UInt16 manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    /**
     * Null while the device type is not known.
     */
    public DeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceTypeEnum deviceType) {
        this.deviceType = deviceType;
    }

    public RxOnWhenIdle getRxOnWhenIdle() {
        return rxOnWhenIdle;
    }

    public void setRxOnWhenIdle(RxOnWhenIdle rxOnWhenIdle) {
        this.rxOnWhenIdle = rxOnWhenIdle;
    }

    @Override
    public String toString() {
        return getName();
    }
}
