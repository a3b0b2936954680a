package com.telnoren.rapidconnectdevice.zcl;

import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.DiscoverCommandEnum;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the attributes and commands known for one cluster on one side. Identity, as used by match,
 * is the cluster ID plus the side only.
 */
public class ClusterDescriptor {
    public final SimpleDescriptor simpleDescriptor; //The Simple Descriptor associated with this Cluster Descriptor
    public final ClusterID clusterId; //The Cluster ID associated with this Cluster Descriptor
    public final byte clientOrServer; //The Client or Server Side of this cluster

    /**
     * Keyed by the int value of the attribute ID. ConcurrentHashMap rejects null, so a null key
     * throws NullPointerException.
     */
    private final Map<Integer, AttributeRecord> attributeRecordMap;   //Map of all attribute records discovered for this cluster
    private final Collection<Command> commands;
    /**
     * Listeners run in the order they were added, on the thread that updates the record. Iteration
     * is weakly consistent, so a listener added or removed during a notification may or may not be
     * called.
     */
    private final Queue<AttributeDataUpdate> attributeUpdateActions; //Actions to be triggered when an attribute record is added or updated in the map

    public boolean isAttributeListDiscovered;
    public AttributeID lastDiscoveredAttribute;

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Constructor for the cluster descriptor.
     *
     * @param simpleDescriptor - Simple descriptor associated with this cluster.
     * @param clientOrServer   - Identifies whether this cluster contains attributes relevant to the client (0) or server (1) side.
     * @param clusterId        - The Cluster ID for this cluster.
     */
    public ClusterDescriptor(SimpleDescriptor simpleDescriptor, byte clientOrServer, ClusterID clusterId) {
        Objects.requireNonNull(clusterId, "ClusterID cannot be null");
        // Only 0 (client) or 1 (server) is accepted. isClient and isServer rely on this.
        if ((clientOrServer != 1) && (clientOrServer != 0)) {
            throw new IllegalArgumentException("Invalid Client or Server Value: " + String.format("0x%02x", clientOrServer));
        }

        // simpleDescriptor may be null. triggerListeners checks for it.
        this.simpleDescriptor = simpleDescriptor;
        this.clientOrServer = clientOrServer;
        this.clusterId = clusterId;

        this.attributeRecordMap = new ConcurrentHashMap<>();
        this.attributeUpdateActions = new ConcurrentLinkedQueue<>();
        this.commands = new CopyOnWriteArrayList<>();

        this.isAttributeListDiscovered = false;
        this.lastDiscoveredAttribute = new AttributeID(0);
    }

    public boolean isClient() {
        return this.clientOrServer == 0;
    }

    public boolean isServer() {
        return this.clientOrServer == 1;
    }

    /**
     * Determines if the provided ClusterDescriptor record is equivalent to this instance.
     *
     * @param other - Record to be compared
     * @return boolean - True: Record is a match with this instance otherwise false
     */
    public boolean match(ClusterDescriptor other) {
        Objects.requireNonNull(other, "ClusterDescriptor cannot be null");

        // simpleDescriptor, attributes and commands play no part in the match.
        if (!this.clusterId.equals(other.clusterId)) {
            return false;
        }
        if (this.clientOrServer != other.clientOrServer) {
            return false;
        }

        return true;
    }

    /**
     * Updates or adds a new attribute record under its attribute ID key. This will also
     * overwrite any existing records with the same key. The listeners for attribute updates are then notified.
     *
     * @param record - AttributeRecord to be replaced or added
     */
    public void updateAttributeRecord(AttributeRecord record) {
        Integer key = record.attributeId.getValue();
        AttributeRecord old;
        // put returns the replaced record, or null for a new key. That value is passed to
        // listeners as oldRecord after the map already holds the new record.
        old = attributeRecordMap.put(key, record);
        triggerAttributeUpdateActions(old, record);
    }

    private void triggerAttributeUpdateActions(AttributeRecord old, AttributeRecord record) {
        for (AttributeDataUpdate consumer : attributeUpdateActions) {
            consumer.attributeDataUpdate(old, record);
        }
    }

    /**
     * Retrieves a AttributeRecord associated with the provided key. if the key does not exist, the method creates a new instance.
     *
     * @param key - Identifier associated with am AttributeRecord
     * @return AttributeRecord - AttributeRecord containing the attribute descriptor which matches the provided key.
     */
    public AttributeRecord getAttributeRecord(Integer key) {
        // Reading a missing key has side effects. The new record is stored and listeners get an
        // update with a null oldRecord.
        if (attributeRecordMap.containsKey(key)) {
            return attributeRecordMap.get(key);
        } else {
            // The new record has an empty bitmask and value. Because it is stored, later calls
            // return this same instance.
            AttributeRecord record = new AttributeRecord(this, new AttributeID(key));
            AttributeRecord existing = attributeRecordMap.putIfAbsent(key, record);
            if (existing != null) {
                return existing;
            }
            triggerAttributeUpdateActions(null, record);
            return record;
        }
    }

    /**
     * Retrieves an existing AttributeRecord associated with the provided key.
     *
     * @param key - Identifier associated with am AttributeRecord
     * @return Optional<AttributeRecord> - Optional empty if an AttributeRecord does not exist
     */
    public Optional<AttributeRecord> getAttributeRecordIfExists(Integer key) {
        // Unlike getAttributeRecord, this never creates a record or notifies listeners.
        return Optional.ofNullable(this.attributeRecordMap.get(key));
    }

    /**
     * @return int - Get the number of discovered attributes in the current cluster
     */
    public int getAttributeCount() {
        return attributeRecordMap.size();
    }

    /**
     * @return A Collection view of the attributes known for this cluster.
     */
    public Collection<AttributeRecord> getAttributeRecords() {
        // This is a live view of the map. Later updates show through, and removing from it removes
        // from the map.
        return attributeRecordMap.values();
    }

    /**
     * Adds a consumer to the stream of attribute update actions
     *
     * @param listener - AttributeDataUpdate consumer instance to be added
     */
    public void addAttributeUpdateListener(AttributeDataUpdate listener) {
        Objects.requireNonNull(listener, "Listener cannot be null");
        // Membership uses equals. A duplicate is logged and ignored, not added twice.
        if (this.attributeUpdateActions.contains(listener)) {
            LOG.warn("Duplicate listener rejected. {}", listener.getClass().getSimpleName());
        } else {
            this.attributeUpdateActions.add(listener);
        }
    }

    /**
     * Eliminates the specified consumer from the stream of attribute update actions
     *
     * @param listener - AttributeDataUpdate consumer instance to be removed
     */
    public void removeAttributeUpdateListener(AttributeDataUpdate listener) {
        Objects.requireNonNull(listener, "Listener Cannot Be Null");
        this.attributeUpdateActions.remove(listener);
    }

    public Optional<Command> getCommand(UInt8 commandID, ClusterSideEnum clusterSide, DiscoverCommandEnum commandType) {
        Objects.requireNonNull(commandID, "CommandID must not be null");
        Objects.requireNonNull(clusterSide, "Cluster Side must not be null");
        Objects.requireNonNull(commandType, "Command Type must not be null");
        // Returns the first command matching ID, side and type. The result is empty when none
        // matches.
        return this.commands.stream()
                .filter((command) -> command.getCommandID().equals(commandID))
                .filter((command) -> command.getClusterSide().equals(clusterSide))
                .filter((command) -> command.getCommandType().equals(commandType)).findFirst();
    }

    public Collection<Command> getCommands() {
        // Read-only for callers, but it still reflects commands added later.
        return Collections.unmodifiableCollection(this.commands);
    }

    protected boolean addCommand(Command command) {
        Objects.requireNonNull(command, "Null Command Not Allowed");
        boolean success = false;
        // Duplicates by Command.equals are logged and skipped. Listeners fire only when a command
        // is really added.
        if (this.commands.contains(command)) {
            LOG.warn("Attempted To Add Duplicate Command {}-{}-{}", SerialUtil.toFormattedHexString(command.getCommandID().getBytes())
                    , command.getClusterSide().getLabel()
                    , command.getCommandType().name());
        } else {
            success = this.commands.add(command);
        }
        
        if (success) {
            triggerListeners();
        }
        return success;
    }

    private void triggerListeners() {
        if (this.simpleDescriptor != null) {
            // Pushes this descriptor to its SimpleDescriptor after each added command. Nothing
            // happens when none is attached.
            this.simpleDescriptor.updateClusterDescriptor(this);
        }
    }

    /**
     * Interface used to describe consumers used to respond to an updated AttributeRecord
     */
    public interface AttributeDataUpdate {

        /**
         * Callback method which is triggered when an AttributeRecord is added or updated.
         * If the oldRecord does not exist, it will be null.
         *
         * @param oldRecord - The AttributeRecord that would be replaced if it exists
         * @param newRecord - The AttributeRecord to be added or replaced
         */
        void attributeDataUpdate(AttributeRecord oldRecord, AttributeRecord newRecord);
    }
}
