/*
 * Records the command IDs that a remote cluster reports through Discover Commands Generated and
 * Discover Commands Received responses. handleDiscoverCommands drops cluster-specific frames and
 * any other command ID, then maps the frame's direction bit to a cluster side. It bundles node,
 * endpoint, side and cluster into a lookup key. updateDiscoverCommandReceived resolves that key
 * through the function given to the constructor and adds one Command per payload byte to the
 * ClusterDescriptor it finds.
 */
package com.telnoren.rapidconnectdevice.zcl;

import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.DiscoverCommandEnum;
import com.telnoren.rapidconnectdevice.zigbee.ClusterDescriptorParameter;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.zigbee.ZigBee;

public class DiscoverCommandsHandler {

    private final Logger LOG;
    private static final short DISCOVER_COMMANDS_GENERATED_RESPONSE =
            ZigBee.ZCLGeneralCommand.DISCOVER_COMMANDS_GENERATED_RESPONSE.getID(Short.class);
    private static final short DISCOVER_COMMANDS_RECEIVED_RESPONSE =
            ZigBee.ZCLGeneralCommand.DISCOVER_COMMANDS_RECEIVED_RESPONSE.getID(Short.class);
    private static final int NO_MORE_COMMANDS_TO_DISCOVER_VALUE = 0x01;

    /**
     * Lookup supplied by the caller; an empty result means the response is ignored, and no
     * descriptor is ever created here.
     */
    private Function<ClusterDescriptorParameter, Optional<ClusterDescriptor>> getClusterDescriptor;

    public DiscoverCommandsHandler(Function<ClusterDescriptorParameter, Optional<ClusterDescriptor>> getClusterDescriptor) {
        Objects.requireNonNull(getClusterDescriptor, "Cluster Descriptor Function cannot be null");
        LOG = LoggerFactory.getLogger(DiscoverCommandsHandler.class);
        this.getClusterDescriptor = getClusterDescriptor;
    }

    public void handleDiscoverCommands(NodeId nodeId,
                                       UInt8 endpointID,
                                       ClusterID clusterID,
                                       Bitmap8 frameControl,
                                       UInt8 commandID,
                                       byte[] payload) {
        Objects.requireNonNull(nodeId, "NodeID cannot be null");
        Objects.requireNonNull(endpointID, "EndpointID cannot be null");
        Objects.requireNonNull(clusterID, "ClusterID cannot be null");
        Objects.requireNonNull(frameControl, "FrameControl cannot be null");
        Objects.requireNonNull(commandID, "CommandID cannot be null");
        Objects.requireNonNull(payload, "Payload cannot be null");
        // A clear cluster-command bit marks a general (profile-wide) command, which is the only
        // kind the discover responses use; cluster-specific frames return immediately.
        boolean isGeneral = !frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt());

        if (!isGeneral) {
            return;
        }

        DiscoverCommandEnum commandType = null;
        if (isDiscoverCommandsGenerated(commandID.getValue())) {
            commandType = DiscoverCommandEnum.COMMANDS_GENERATED;
        } else if (isDiscoverCommandsReceived(commandID.getValue())) {
            commandType = DiscoverCommandEnum.COMMANDS_RECEIVED;
        } else {
            return;
        }

        // A set server-to-client bit yields SERVER, otherwise CLIENT; the same side is used for
        // the descriptor lookup and is stored on every Command created below.
        boolean serverToClient = frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
        ClusterSideEnum clusterSide =
                new ClusterSideEnum(serverToClient ? ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode() :
                        ClusterSideEnum.ConcreteClusterSideEnum.CLIENT.getCode());

        ClusterDescriptorParameter parameter =
                new ClusterDescriptorParameter(nodeId, endpointID, clusterSide, clusterID);
        updateDiscoverCommandReceived(commandType, parameter, payload);
    }

    private boolean isDiscoverCommandsGenerated(short code) {
        return code == DISCOVER_COMMANDS_GENERATED_RESPONSE;
    }

    private boolean isDiscoverCommandsReceived(short code) {
        return code == DISCOVER_COMMANDS_RECEIVED_RESPONSE;
    }

    private void updateDiscoverCommandReceived(DiscoverCommandEnum commandType,
                                               ClusterDescriptorParameter parameter,
                                               byte[] payload) {
        // Starting at 1 means a payload of {0x01, 0x00, 0x02} yields commands 0x00 and 0x02, and a
        // payload of length 0 or 1 adds nothing.
        int index = 1;
        Optional<ClusterDescriptor> clusterDescriptorOpt = getClusterDescriptor.apply(parameter);
        // Without a descriptor the payload is discarded after a trace log, so responses arriving
        // before the cluster is known are lost.
        if (!clusterDescriptorOpt.isPresent()) {
            LOG.trace("ClusterDescriptor Does Not Exist For NodeID {}, EndpointID {}, ClusterSide {}, ClusterID {}",
                    SerialUtil.toFormattedHexString(parameter.getNodeId().getBytes(), true),
                    SerialUtil.toFormattedHexString(parameter.getEndpointID().getBytes()),
                    parameter.getClusterSide().getLabel(),
                    SerialUtil.toFormattedHexString(parameter.getClusterID().getBytes(), true)
            );
            return;
        }
        ClusterDescriptor clusterDescriptor = clusterDescriptorOpt.get();
        //The first byte is skipped; every following byte is a command ID.
        while (index < payload.length) {
            // Masking turns the signed byte into 0–255, so a byte of -1 becomes command ID 255
            // rather than a negative value.
            UInt8 commandID = new UInt8((short)(payload[index++] & 0x00FF));
            Command command = new Command(commandID, parameter.getClusterSide(), commandType);
            // addCommand rejects duplicates with a warning, so a repeated response leaves one
            // entry per command; each accepted add notifies the simple descriptor.
            clusterDescriptor.addCommand(command);
        }
    }

}
