package com.telnoren.serial.rha;

import com.telnoren.serial.rha.addressing.*;
import com.telnoren.serial.rha.advance.*;
import com.telnoren.serial.rha.discovery.*;
import com.telnoren.serial.rha.threadnetworkcommissioningframes.*;
import com.telnoren.serial.rha.utility.*;
import com.telnoren.serial.rha.zclipmessages.*;
import com.telnoren.serial.rha.zdomessages.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The one table of header pairs: builds the frame class registered for a primary and secondary
 * header from its frame sequence number and payload.
 */
public final class RHAParser {

    private interface FrameFactory {
        ARHAFrame create(byte frameSequence, byte[] payload);
    }

    private static final Map<Integer, FrameFactory> FRAMES = new HashMap<>();

    static {
        // addressing
        register(0x0A, 0x00, RHASetAddressTableEntry::new);
        register(0x0A, 0x01, RHARemoveAddressTableEntry::new);
        register(0x0A, 0x02, RHAGetAddressTableEntryRequest::new);
        register(0x0A, 0x03, RHAClearAddressTable::new);
        register(0x0A, 0x82, RHAGetAddressTableEntryResponse::new);
        // advance
        register(0xAD, 0x00, RHAGetConfigurationParameterRequest::new);
        register(0xAD, 0x01, RHASetConfigurationParameterRequest::new);
        register(0xAD, 0x03, RHAModuleIPAddressRequest::new);
        register(0xAD, 0x80, RHAGetConfigurationParameterResponse::new);
        register(0xAD, 0x81, RHASetConfigurationParameterResponse::new);
        register(0xAD, 0x83, RHAModuleIPAddressResponse::new);
        // discovery
        register(0x07, 0x00, RHADiscoverDevicesWithMatchingClustersRequest::new);
        register(0x07, 0x01, RHADiscoverEndpointListRequest::new);
        register(0x07, 0x02, RHADiscoverClustersListRequest::new);
        register(0x07, 0x03, RHADiscoverAttributeListRequest::new);
        register(0x07, 0x80, RHADiscoverDevicesWithMatchingClustersResponse::new);
        register(0x07, 0x81, RHADiscoverEndpointListResponse::new);
        register(0x07, 0x82, RHADiscoverClustersListResponse::new);
        register(0x07, 0x83, RHADiscoverAttributeListResponse::new);
        // threadnetworkcommissioningframes
        register(0x81, 0x00, RHAThreadJoinNetwork::new);
        register(0x81, 0x01, RHAThreadFormNetwork::new);
        register(0x81, 0x04, RHAThreadLeaveNetwork::new);
        register(0x81, 0x08, RHAThreadNetworkStatusRequest::new);
        register(0x81, 0x09, RHAThreadNetworkStatusResponse::new);
        register(0x81, 0x0A, RHAThreadNetworkStatusNotification::new);
        // utility: bootloader version
        register(0x55, 0x04, RHABootloaderVersionRequest::new);
        register(0x55, 0x05, RHABootloaderVersionResponse::new);
        // zclipmessages
        register(0x08, 0x00, RHASendZCLClusterCommand::new);
        register(0x08, 0x14, RHAZCLIPReceivedWriteAttribute::new);
        register(0x08, 0x20, RHAReceivedZCLClusterCommand::new);
        register(0x08, 0x30, RHAZCLIPReadAttributeRequestCommand::new);
        register(0x08, 0x31, RHAZCLIPReadAttributeResponseCommand::new);
        register(0x08, 0x32, RHAZCLIPWriteAttributeRequestCommand::new);
        register(0x08, 0x33, RHAZCLIPWriteAttributeResponseCommand::new);
        register(0x08, 0x80, RHAZCLIPClusterCommandSendStatus::new);
        register(0x08, 0x81, RHAZCLIPClusterCommandACKResponse::new);
        register(0x08, 0x82, RHAZCLIPClusterCommandResponseTimeout::new);
        // zdomessages
        register(0x04, 0x02, RHASendZDOBroadcast::new);

        // utility, networkcomissioning, diagnostics, securityconfig (issue 4)

        // otabootload, zclmessages, zdomessages, zigbeesupportconfig (issue 5)

    }

    private RHAParser() {
    }

    private static int key(int primaryHeader, int secondaryHeader) {
        return ((primaryHeader & 0xFF) << 8) | (secondaryHeader & 0xFF);
    }

    private static void register(int primaryHeader, int secondaryHeader, FrameFactory factory) {
        if (null != FRAMES.put(key(primaryHeader, secondaryHeader), factory)) {
            throw new IllegalStateException(String.format("Header pair %02X %02X registered twice",
                    primaryHeader, secondaryHeader));
        }
    }

    /**
     * The frame registered for the header pair, built from its payload; empty for an unknown pair.
     */
    public static Optional<IRHAFrame> getInstanceOf(byte primaryHeader, byte secondaryHeader,
            byte frameSequenceNumber, byte[] payload) {
        FrameFactory factory = FRAMES.get(key(primaryHeader, secondaryHeader));
        return null == factory ? Optional.empty() : Optional.of(factory.create(frameSequenceNumber, payload));
    }
}
