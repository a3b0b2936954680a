package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rapidconnectdevice.NodeDescriptorSupplier;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;

import java.util.Map;

/**
 * A ZigBee node, known by its network address once it has one and by its IEEE address before.
 */
public class ZigBeeNodeDescriptor extends NodeDescriptor {

    /**
     * Makes a node descriptor from either kind of ID, as a device table needs.
     */
    static final Map<Class, NodeDescriptorSupplier> SUPPLIERS = Map.of(
            NodeId.class, (NodeDescriptorSupplier<NodeId>) ZigBeeNodeDescriptor::new,
            IEEEAddress.class, (NodeDescriptorSupplier<IEEEAddress>) ZigBeeNodeDescriptor::new);

    public ZigBeeNodeDescriptor(IEEEAddress eui64) {
        super(eui64);
    }

    public ZigBeeNodeDescriptor(NodeId nodeId) {
        super(nodeId);
    }

    @Override
    public Object getID() {
        return getID(NodeId.class).<Object>map(id -> id).orElseGet(() -> getID(IEEEAddress.class).orElse(null));
    }
}
