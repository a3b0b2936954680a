/*
 * Keeps the set of device models keyed by ID and tells registered supply listeners when a model
 * enters or leaves it. Adding is idempotent per ID: a model whose ID is already present is not
 * stored, and the caller gets back the instance already in the table. Activation of a connected
 * device is handed to ConnectedParent together with this table and the dialogue manager, and
 * shutdown releases every model in turn.
 */
package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.exceptions.EventSupplierException;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.serial.types.DeviceTypeEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceModelTable {


    /**
     * Ready-made DeviceTypeEnum values for the three concrete node kinds.
     */
    public static final DeviceTypeEnum COORDINATOR = new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.COORDINATOR.getCode());
    public static final DeviceTypeEnum ROUTER = new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.ROUTER.getCode());
    public static final DeviceTypeEnum ENDDEVICE = new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.END_DEVICE.getCode());

    private final Map<String, DeviceModel> deviceModelMap;
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    private final DialogueManager dialogueManager;
    private final ConcurrentLinkedQueue<DeviceModelSupplyListener> supplyListeners;


    public DeviceModelTable(DialogueManager dM) {
        this.deviceModelMap = new ConcurrentHashMap<>();
        this.supplyListeners = new ConcurrentLinkedQueue<>();
        this.dialogueManager = dM;
    }


    synchronized DeviceModel addDeviceModel(DeviceModel dM) {
        if (containsDeviceModel(dM.getID())) {
            // Returns the stored instance rather than the argument, so callers should keep using
            // the returned model.
            return getDeviceModel(dM.getID());
        }
        _addDeviceModel(dM);
        return dM;
    }

    public boolean addListener(DeviceModelSupplyListener listener) {
        if (listener == null) {
            // Checked here because the concurrent queue rejects null with an exception; a null
            // listener just yields false.
            return false;
        }
        return supplyListeners.add(listener);
    }

    synchronized Collection<DeviceModel> addDeviceModel(Collection<DeviceModel> dMCollection) {
        Collection<DeviceModel> added = new LinkedList<DeviceModel>();
        for (DeviceModel device : dMCollection) {
            if (containsDeviceModel(device.getID())) {
                // The returned collection follows the input order and holds, for each input,
                // either the existing model or the newly added one.
                added.add(getDeviceModel(device.getID()));
                continue;
            }
            _addDeviceModel(device);
            added.add(device);
        }
        return added;
    }


    public ConnectedParent activateDeviceModels(DeviceConnectionInfo connection, DeviceTypeEnum deviceType, Consumer<Collection<DeviceModel>> callback) throws EventSupplierException {
        return ConnectedParent.createConnectedParent(this, connection, deviceType, callback, dialogueManager);
    }

    DeviceModel getDeviceModel(Object idObj) {
        // Takes any object and keys by its string form; since DeviceModel.toString returns its ID,
        // either a model or its ID string works.
        String id = idObj.toString();
        return deviceModelMap.get(id);
    }

    private boolean containsDeviceModel(Object idObj) {
        String id = idObj.toString();

        return deviceModelMap.containsKey(id);
    }

    public Collection<DeviceModel> getDevices() {
        Collection<DeviceModel> dest = new LinkedList<>();
        for (DeviceModel dM : deviceModelMap.values()) {
            dest.add(dM);
        }
        return dest;
    }

    public void shutdown() {
        LOG.trace("Shutting down.");
        while (deviceModelMap.size() > 0) {
            Iterator<DeviceModel> deviceIter = deviceModelMap.values().iterator();
            DeviceModel dM = deviceIter.next();
            // Each pass takes a fresh iterator and removes one entry before releasing it, so the
            // map shrinks every time and the loop ends once it is empty.
            deviceIter.remove();
            dM.releaseAll();
        }

    }

    public boolean removeListener(DeviceModelSupplyListener listener) {
        return supplyListeners.remove(listener);
    }


    private synchronized void _addDeviceModel(DeviceModel device) {

        // The check passes the model itself, relying on its toString being its ID.
        if (containsDeviceModel(device)) {
            LOG.error("DeviceModel with corresponding ID {} already exists.", device.getID());
            return;
        }

        deviceModelMap.put(device.getID(), device);
        // Listeners are called while this table's lock is held.
        _triggerListeners(device, DeviceModelSupplyListener.DeviceModelSupplyEnum.ADD);
        LOG.trace("DeviceModel ID {} added to table.", device.getID());
    }

    protected synchronized void removeDeviceModel(DeviceModel device) {
        if (device == null) {
            LOG.error("removeDeviceModel: DeviceModel passed as parameter is null.");
            return;
        }

        deviceModelMap.remove(device.getID());
        // The REMOVE event fires even if no model with that ID was in the map.
        _triggerListeners(device, DeviceModelSupplyListener.DeviceModelSupplyEnum.REMOVE);

    }

    private void _triggerListeners(DeviceModel deviceModel, DeviceModelSupplyListener.DeviceModelSupplyEnum update) {
        for (DeviceModelSupplyListener l : supplyListeners) {
            l.deviceModelSupplyEvent(deviceModel, update);
        }
    }

}
