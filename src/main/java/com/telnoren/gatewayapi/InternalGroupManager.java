/*
 * Keeps an in-memory list of ZigBee groups, filled both by createGroup and by the group-membership
 * replies that the gateway and connected devices send back. getAllGroups asks every device for its
 * membership, and handleGroupList parses each reply, adding the device ID to known groups and
 * creating groups for unknown IDs. removeGroup first asks each member device to leave and drops
 * the group only if every removal reports true. Group events go to registered handlers through the
 * executor, and onDeviceEvent keeps membership in step as devices are added or removed.
 */
package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.ZigbeeDevice;
import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.gatewayapi.event.device.DeviceEventStatus;
import com.telnoren.gatewayapi.event.group.GroupEvent;
import com.telnoren.gatewayapi.event.group.GroupEventHandler;
import com.telnoren.gatewayapi.event.group.GroupEventStatus;
import com.telnoren.rotarrandevicemodel.jsonsupport.MessageType;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLResponseMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.ZigBeeArray;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.zigbee.ZigBeeInformationServiceProvider;

/**
 * As a DeviceEventHandler, onDeviceEvent re-queries a newly added device's membership and strips a
 * removed device's ID from every group.
 */
class InternalGroupManager implements GroupManager, DeviceEventHandler {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Combined view over the two suppliers below, used wherever both gateway and connected devices
     * must be searched or queried.
     */
    private final Supplier<Collection<ZigbeeDevice>> zigbeeDeviceSupplier;
    private final Supplier<Collection<ZigbeeDevice>> gatewayDeviceSupplier;
    private final Supplier<Collection<ZigbeeDevice>> connectedDeviceSupplier;
    private final Collection<ZigbeeGroup>            zigbeeGroups;
    private final Collection<GroupEventHandler>      groupEventHandlers;
    private final Executor                           executor;

    protected InternalGroupManager(Supplier<Collection<ZigbeeDevice>> gatewayDeviceSupplier, Supplier<Collection<ZigbeeDevice>> connectedDeviceSupplier, Executor executor) {
        // Each call builds a new list from the two suppliers, gateway devices first, so callers
        // see the device set as it is at that moment.
        this.zigbeeDeviceSupplier = () -> {
            Collection<ZigbeeDevice> gatewayDevices = gatewayDeviceSupplier.get();
            Collection<ZigbeeDevice> connectedDevices = connectedDeviceSupplier.get();
            Collection<ZigbeeDevice> allDevices = new ArrayList<>(gatewayDevices.size() + connectedDevices.size());
            allDevices.addAll(gatewayDevices);
            allDevices.addAll(connectedDevices);
            return allDevices;
        };
        this.gatewayDeviceSupplier = gatewayDeviceSupplier;
        this.connectedDeviceSupplier = connectedDeviceSupplier;
        // Copy-on-write lets getGroup, removeGroup and onDeviceEvent iterate while other threads
        // add or remove groups; each iteration walks a snapshot.
        this.zigbeeGroups = new CopyOnWriteArrayList<>();
        this.groupEventHandlers = new ArrayList<>();
        this.executor = executor;
    }

    /**
     * Read-only view of the live list, so later additions and removals still show through it.
     */
    Collection<ZigbeeGroup> getZigbeeGroups() {
        return Collections.unmodifiableCollection(this.zigbeeGroups);
    }

    /**
     * IDs must lie in 1..254 (0x01..0xFE), so 0 and 255 are rejected, and names may have at most
     * 16 characters. An ID already in use yields an empty Optional and fires no CREATE event.
     */
    @Override
    public Optional<Group> createGroup(int groupID, String groupName) {
        // Check group ID
        if (groupID < 0x01 || groupID > 0xFE) {
            throw new InvalidParameterException("Invalid group id: " + groupID);
        }

        // Check group name
        if (groupName.length() > 16) {
            throw new InvalidParameterException("Invalid group name: " + groupName + ", must be 0 - 16 characters long.");
        }

        return createInternalGroup(groupID, groupName)
                .map(group -> {
                    triggerListeners(new GroupEvent(GroupEventStatus.CREATE, group));
                    return group;
                });
    }

    /**
     * Synchronized so the duplicate check and the add happen as one step; handleGroupList locks
     * the same monitor, so a reply cannot create the same ID in between.
     */
    private synchronized Optional<ZigbeeGroup> createInternalGroup(int groupID, String groupName) {
        if (checkIfCanCreateGroup(groupID)) {
            // The group gets a consumer that forwards its own events to this manager's handlers,
            // plus both device suppliers for its own device lookups.
            ZigbeeGroup zigbeeGroup = new ZigbeeGroup(new ArrayList<>(), groupID, groupName, createGroupEventConsumer(), gatewayDeviceSupplier, connectedDeviceSupplier, ZigBeeInformationServiceProvider.getInstance().getZigBeeInformationService());
            zigbeeGroups.add(zigbeeGroup);
            return Optional.of(zigbeeGroup);
        } else {
            return Optional.empty();
        }
    }

    private boolean checkIfCanCreateGroup(int groupID) {
        for (ZigbeeGroup zigbeeGroup : zigbeeGroups) {
            if (zigbeeGroup.getGroupID() == groupID) {
                return false;
            }
        }
        return true;
    }

    private Consumer<GroupEvent> createGroupEventConsumer() {
        return this::triggerListeners;
    }

    /**
     * Membership is checked by group ID. An unknown ID completes at once with false and sends
     * nothing to any device.
     */
    @Override
    public CompletableFuture<Boolean> removeGroup(Group group) {

        Objects.requireNonNull(group);

        boolean containGroup = false;
        for (ZigbeeGroup zigbeeGroup : zigbeeGroups) {
            if (zigbeeGroup.getGroupID() == group.getGroupID()) {
                containGroup = true;
                break;
            }
        }
        if (!containGroup) {
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            result.complete(false);
            return result;
        }

        // The group leaves the list and REMOVE fires only when every member device reported a
        // successful removal; a false result leaves the group in place.
        return removeDevicesFromGroup(group).handle((result, error) -> {
            if (error != null) {
                throw new CompletionException(error.getCause());
            }

            if (result) {
                zigbeeGroups.remove(group);
                triggerListeners(new GroupEvent(GroupEventStatus.REMOVE, group));
            }
            return result;

        });
    }

    /**
     * Starts one removal per member ID that still matches a current device, then combines them. A
     * group with no members, or none found, completes right away with true.
     */
    private CompletableFuture<Boolean> removeDevicesFromGroup(Group group) {

        CompletableFuture<Boolean> completableFutures[] = new CompletableFuture[group.getDeviceIDs().size()];
        AtomicBoolean isAllRemoved = new AtomicBoolean(true);
        int index = 0;
        for (String deviceID : group.getDeviceIDs()) {
            Optional<ZigbeeDevice> deviceOpt = getDevice(deviceID);
            if (deviceOpt.isPresent()) {
                Device device = deviceOpt.get();
                completableFutures[index++] = group.removeDevice(device).handle((result, error) -> {
                    if (error != null) {
                        throw new CompletionException(error);
                    }

                    // compareAndSet only ever turns true into false, so a single false reply
                    // decides the result. For example, replies true, false, true give false.
                    isAllRemoved.compareAndSet(true, result);
                    return result;
                });
            }

        }

        // Only the filled slots are passed on; unknown devices leave no future
        return CompletableFuture.allOf(Arrays.copyOf(completableFutures, index)).handle((result, error) -> {
            if (error != null) {
                throw new CompletionException(error);
            }

            return isAllRemoved.get();
        });
    }


    /**
     * Queries every known device in parallel, and the future holds the group list only after all
     * replies have been merged. Any failed query fails the whole future. With no devices it
     * completes at once with the current groups.
     */
    @Override
    public CompletableFuture<Collection<Group>> getAllGroups() {
        Collection<ZigbeeDevice> zigbeeDevices = zigbeeDeviceSupplier.get();

        CompletableFuture<String> computations[] = new CompletableFuture[zigbeeDevices.size()];

        int index = 0;
        for (ZigbeeDevice zigbeeDevice : zigbeeDevices) {
            computations[index++] = handleGroupList(zigbeeDevice);

        }
        return CompletableFuture.allOf(computations).handle((result, error) -> {
            if (error != null) {
                throw new CompletionException(error);
            }

            return zigbeeGroups.stream().map(zigbeeGroup -> (Group)zigbeeGroup).collect(Collectors.toList());
        });
    }

    /**
     * The reply is a JSON array whose first message decides the path. A DEFAULT_RESPONSE carries
     * no membership list and is passed back unchanged.
     */
    private CompletableFuture<String> handleGroupList(ZigbeeDevice zigbeeDevice) {
        return zigbeeDevice.getGroupMembership().handle((result, error) -> {
            String zigbeeDeviceID = zigbeeDevice.getID();

            if (error != null) {
                LOG.error("Fail to get group membership.");
                throw new CompletionException(error);
            }


            ZigBeeMessage zigBeeMessage = ZigBeeMessage.fromJSONArray(result).get(0);
            if (zigBeeMessage.getMessageType().equals(MessageType.DEFAULT_RESPONSE)) {
                return result;
            }

            List<UInt16> groupIds = getGroupList(result);
            // Replies from several devices may arrive at once; the group list and each group's
            // device ids are read and changed by one reply at a time.
            synchronized (this) {
                for (UInt16 groupID : groupIds) {

                    int groupIdInt = groupID.getValue();
                    Optional<Group> groupOpt = getGroup(groupIdInt);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        if (!group.getDeviceIDs().contains(zigbeeDeviceID)) {

                            // The cast holds because getGroup only returns entries of the
                            // ZigbeeGroup list.
                            ZigbeeGroup zigbeeGroup = (ZigbeeGroup) group;
                            boolean added = zigbeeGroup.addDeviceID(zigbeeDeviceID);
                            if (!added) {
                                LOG.error("Failed to add device to group.");
                            } else {
                                // UPDATE fires only when a device joins an already known group.
                                triggerListeners(new GroupEvent(GroupEventStatus.UPDATE, group));
                            }
                        }
                    } else {
                        // Groups found only in a reply are named by their decimal ID, so group 5
                        // is named "5", and no CREATE event is fired for them.
                        String groupName = Integer.toString(groupIdInt);
                        // Re-entering the synchronized createInternalGroup is allowed because this
                        // thread already holds the same monitor.
                        Optional<ZigbeeGroup> newGroupOpt = createInternalGroup(groupIdInt, groupName);
                        if (newGroupOpt.isPresent()) {
                            ZigbeeGroup newGroup = newGroupOpt.get();
                            boolean added = newGroup.addDeviceID(zigbeeDeviceID);
                            if (!added) {
                                LOG.error("Failed to add device to group.");
                            }
                        }

                    }
                }
            }

            return result;
        });
    }

    /**
     * Matches IDs ignoring case and returns the first device with that ID.
     */
    private Optional<ZigbeeDevice> getDevice(String deviceID) {
        Collection<ZigbeeDevice> zigbeeDevices = zigbeeDeviceSupplier.get();
        for (ZigbeeDevice zigbeeDevice : zigbeeDevices) {
            if (zigbeeDevice.getID().equalsIgnoreCase(deviceID)) {
                return Optional.of(zigbeeDevice);
            }
        }
        return Optional.empty();
    }

    /**
     * Reads the group ID list from the first message's payload. Byte 1 holds the count as 0..255,
     * and two bytes per ID follow it.
     */
    private List<UInt16> getGroupList(String getGroupMembershipResult) {

        ZCLResponseMessage message = (ZCLResponseMessage) ZCLResponseMessage.fromJSONArray(getGroupMembershipResult).get(0);

        byte[] responsePayload = message.getPayload().getValue();

        // get group id array byte array, group id array starts from byte index 1
        if (responsePayload.length < 2) {
            LOG.error("Group membership response too short.");
            return Collections.emptyList();
        }
        int groupIDSize = responsePayload[1] & 0xFF;
        // The copied block keeps the count byte in front of the IDs. For example, a count of 3
        // copies 7 bytes from index 1, which needs a payload of at least 8 bytes.
        int groupIdBaSize = groupIDSize * 2 + 1;
        if (groupIdBaSize > responsePayload.length - 1) {
            LOG.error("Group membership response shorter than its group count.");
            return Collections.emptyList();
        }
        byte[] groupIdBa = new byte[groupIdBaSize];
        System.arraycopy(responsePayload, 1, groupIdBa, 0, groupIdBaSize);


        ZigBeeArray<UInt16> groupIdZa = new ZigBeeArray<>(UInt16.class, 1);
        groupIdZa.setBytes(groupIdBa);
        return groupIdZa.getValue();
    }


    /**
     * Linear search by ID over the current snapshot, returning the first match.
     */
    @Override
    public Optional<Group> getGroup(int id) {


        for (ZigbeeGroup zigbeeGroup : zigbeeGroups) {
            if (zigbeeGroup.getGroupID() == id) {
                return Optional.of(zigbeeGroup);
            }
        }

        return Optional.empty();
    }

    /**
     * Duplicates are detected with equals; registering one logs a warning and returns false.
     */
    @Override
    public boolean registerGroupEventHandler(GroupEventHandler groupEventHandler) {
        Objects.requireNonNull(groupEventHandler);
        boolean registered = false;
        if (!this.groupEventHandlers.contains(groupEventHandler)) {
            this.groupEventHandlers.add(groupEventHandler);
            registered = true;
        } else {
            LOG.warn("Attempted To Register A Duplicate GroupEventHandler.");
        }
        return registered;
    }

    /**
     * Returns false and logs a warning when the handler is not registered.
     */
    @Override
    public boolean deregisterGroupEventHandler(GroupEventHandler groupEventHandler) {
        Objects.requireNonNull(groupEventHandler);
        boolean deregistered = false;

        if (this.groupEventHandlers.contains(groupEventHandler)) {
            this.groupEventHandlers.remove(groupEventHandler);
            deregistered = true;
            LOG.info("Successfully deregistered GroupEventHandler");
        } else {
            LOG.warn("Failed to deregister GroupEventHandler, handler was not found");
        }
        return deregistered;
    }

    /**
     * Returns whether the list is empty right after clearing it.
     */
    @Override
    public boolean deregisterAllGroupEventHandler() {
        this.groupEventHandlers.clear();
        return groupEventHandlers.isEmpty();
    }

    /**
     * Each handler runs on the executor, so a slow handler does not block the caller. A rejection
     * ends the loop, so handlers after the rejected one do not get this event.
     */
    private void triggerListeners(GroupEvent event) {
        try {
            for (GroupEventHandler handler : this.groupEventHandlers) {
                executor.execute(() -> handler.onGroupEvent(event));
            }
        } catch (RejectedExecutionException ex) {
            GroupEventStatus status = event.getStatus();
            Group group = event.getGroup();
            LOG.error("Failed To Send On Group Event For Group: '{}' Status: '{}'", group.getGroupName(), status.toString(), ex);
        }
    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {
        DeviceEventStatus status = event.getStatus();
        // The cast requires every device event to carry a ZigbeeDevice.
        ZigbeeDevice zigbeeDevice = (ZigbeeDevice)event.getDevice();
        String zigbeeDeviceID = zigbeeDevice.getID();
        switch (status) {
            case DEVICE_ADDED: {
                // The returned future is not awaited, so membership is merged whenever the reply
                // arrives, and a failure is only logged inside handleGroupList.
                handleGroupList(zigbeeDevice);
                break;
            }
            // The ID is taken out of each group that lists it. No device is contacted and no
            // UPDATE event is fired here.
            case DEVICE_REMOVED: {
                for (Group group : zigbeeGroups) {
                    if (group.getDeviceIDs().contains(zigbeeDeviceID)) {
                        ZigbeeGroup zigbeeGroup = (ZigbeeGroup) group;
                        zigbeeGroup.removeDeviceID(zigbeeDeviceID);
                    }
                }
                break;
            }
            // Other statuses leave groups unchanged.
            default:
                break;
        }
    }
}
