/*
 * Maps every primary/secondary header pair to a constructor of the frame class that decodes it.
 * The table is filled once, in the static initializer, and read only through getInstanceOf. key
 * packs a pair into one int, and register throws if a pair is already present. getInstanceOf runs
 * the stored constructor with the frame sequence number and payload, so the frame's own parse
 * happens during the lookup. An unknown pair gives an empty Optional, and any exception thrown
 * while a payload is decoded passes straight through to the caller.
 */
package com.telnoren.serial.rha;

import com.telnoren.serial.rha.addressing.*;
import com.telnoren.serial.rha.advance.*;
import com.telnoren.serial.rha.diagnostics.*;
import com.telnoren.serial.rha.discovery.*;
import com.telnoren.serial.rha.networkcomissioning.*;
import com.telnoren.serial.rha.otabootload.*;
import com.telnoren.serial.rha.securityconfig.*;
import com.telnoren.serial.rha.threadnetworkcommissioningframes.*;
import com.telnoren.serial.rha.utility.*;
import com.telnoren.serial.rha.zclipmessages.*;
import com.telnoren.serial.rha.zclmessages.*;
import com.telnoren.serial.rha.zdomessages.*;
import com.telnoren.serial.rha.zigbeesupportconfig.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The one table of header pairs: builds the frame class registered for a primary and secondary
 * header from its frame sequence number and payload.
 */
public final class RHAParser {

    /**
     * Its shape matches the frame constructors that take a sequence number and a raw payload,
     * which is why each class can be registered as ClassName::new.
     */
    private interface FrameFactory {
        ARHAFrame create(byte frameSequence, byte[] payload);
    }

    /**
     * Written only by register during class initialization and only read afterwards. Class
     * initialization completes before getInstanceOf can run, so every lookup sees the full table.
     */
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
        // In this group each response sits at its request's secondary header with the high bit
        // set: 0x00 pairs with 0x80, 0x01 with 0x81, 0x03 with 0x83.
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
        // The Thread status response is registered at 0x09, right after its request at 0x08, not
        // at 0x88. A response header therefore cannot always be derived by setting the high bit.
        register(0x81, 0x09, RHAThreadNetworkStatusResponse::new);
        register(0x81, 0x0A, RHAThreadNetworkStatusNotification::new);
        // utility: bootloader version
        register(0x55, 0x04, RHABootloaderVersionRequest::new);
        // The same holds here: the bootloader version response uses 0x05, next to its request at
        // 0x04.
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

        // utility, networkcomissioning, diagnostics, securityconfig
        register(0x55, 0x00, RHAReset::new);
        register(0x55, 0x01, RHARestoreDefaults::new);
        register(0x55, 0x02, RHAModuleInfoRequest::new);
        register(0x55, 0x06, RHASerialACKConfigRequest::new);
        register(0x55, 0x07, RHASerialACKConfigWrite::new);
        register(0x55, 0x08, RHAHostStartupReady::new);
        register(0x55, 0x09, RHAStartupSyncRequest::new);
        register(0x55, 0x0A, RHAStartupSyncComplete::new);
        register(0x55, 0x80, RHAStatusResponse::new);
        register(0x55, 0x82, RHAModuleInfoResponse::new);
        register(0x55, 0x86, RHASerialACKConfigResponse::new);
        // Masking in key means a high byte such as 0xE0 reaches the same entry whether it arrives
        // as an int literal here or as a negative byte from the wire.
        register(0x55, 0xE0, RHAError::new);
        register(0x13, 0x00, RHAJoinNetwork::new);
        register(0x13, 0x01, RHAFormNetwork::new);
        register(0x13, 0x03, RHAPermitJoin::new);
        register(0x13, 0x04, RHALeaveNetwork::new);
        register(0x13, 0x05, RHANetworkFormation::new);
        register(0x13, 0x06, RHANetworkSteering::new);
        register(0x13, 0x08, RHANetworkStatusRequest::new);
        register(0x13, 0x10, RHATrustCenterDeviceUpdate::new);
        register(0x13, 0x88, RHANetworkStatusResponse::new);
        register(0x14, 0x00, RHALatencyRequest::new);
        register(0x14, 0x01, RHANetworkScanRequest::new);
        register(0x14, 0x80, RHALatencyResponse::new);
        register(0x14, 0x81, RHANetworkScanResponse::new);
        register(0x14, 0x82, RHANetworkScanComplete::new);
        register(0x16, 0x00, RHAAddDeviceByInstallCode::new);
        register(0x16, 0x01, RHAClearTrustCenterInstallCodes::new);
        register(0x16, 0x02, RHATrustCenterSecurityPolicyRequest::new);
        register(0x16, 0x03, RHATrustCenterSecurityPolicyWrite::new);
        register(0x16, 0x82, RHATrustCenterSecurityPolicyResponse::new);

        // otabootload, zclmessages, zdomessages, zigbeesupportconfig
        register(0xB0, 0x00, RHAOTAImageNotification::new);
        register(0xB0, 0x01, RHAOTAQueryNextImageRequest::new);
        register(0xB0, 0x02, RHAOTAImageBlockRequest::new);
        register(0xB0, 0x03, RHAOTAUpgradeEndRequest::new);
        register(0xB0, 0x10, RHALocalBootloadStart::new);
        register(0xB0, 0x11, RHALocalBootloadBlock::new);
        register(0xB0, 0x12, RHALocalBootloadEnd::new);
        register(0xB0, 0x13, RHALocalBootloadAbort::new);
        register(0xB0, 0x81, RHAOTAQueryNextImageResponse::new);
        register(0xB0, 0x82, RHAOTAImageBlockResponse::new);
        register(0xB0, 0x83, RHAOTAUpgradeEndResponse::new);
        // The 0x05 group registers 0x00 to 0x03 and 0x80 to 0x89 but not 0x81 or 0x82, so a frame
        // with headers 0x05 0x81 gets an empty Optional from getInstanceOf.
        register(0x05, 0x00, RHASendZCLUnicast::new);
        register(0x05, 0x01, RHASendZCLBroadcast::new);
        register(0x05, 0x02, RHASendZCLMulticast::new);
        register(0x05, 0x03, RHAZCLWriteAttributeRequest::new);
        register(0x05, 0x80, RHAZCLSendStatus::new);
        register(0x05, 0x83, RHAZCLWriteAttributeResponse::new);
        register(0x05, 0x84, RHAZCLAPSAcknowledgement::new);
        register(0x05, 0x85, RHAZCLResponseReceived::new);
        register(0x05, 0x86, RHAZCLResponseTimeout::new);
        register(0x05, 0x87, RHAZCLPassthroughMessage::new);
        register(0x05, 0x88, RHAZCLReadAttributeResponse::new);
        register(0x05, 0x89, RHAReceivedWriteAttribute::new);
        register(0x04, 0x00, RHASendZDOUnicast::new);
        register(0x04, 0x80, RHAZDOSendStatus::new);
        register(0x04, 0x84, RHAZDOAPSAcknowledgement::new);
        register(0x04, 0x85, RHAZDOResponseReceived::new);
        register(0x04, 0x86, RHAZDOResponseTimeout::new);
        register(0x04, 0x87, RHAZDODeviceAnnounceReceived::new);
        // The 0x01 group leaves gaps as well: after 0x81 come 0x84, 0x85, 0x87 and 0x88, so 0x82,
        // 0x83 and 0x86 are unknown.
        register(0x01, 0x00, RHADeviceTypeWrite::new);
        register(0x01, 0x01, RHADeviceTypeRequest::new);
        register(0x01, 0x02, RHAClearEndpointConfig::new);
        register(0x01, 0x03, RHAAddEndpoint::new);
        register(0x01, 0x04, RHAEndpointListRequest::new);
        register(0x01, 0x05, RHAEndpointDescriptorRequest::new);
        register(0x01, 0x06, RHAAddAttributesToCluster::new);
        register(0x01, 0x07, RHAAttributeListRequest::new);
        register(0x01, 0x08, RHAAttributeRequest::new);
        register(0x01, 0x09, RHAAttributeWrite::new);
        register(0x01, 0x0A, RHARegisterCommandsPassThru::new);
        register(0x01, 0x0B, RHAAttributeReportPassthroughControl::new);
        register(0x01, 0x81, RHADeviceTypeResponse::new);
        register(0x01, 0x84, RHAEndpointListResponse::new);
        register(0x01, 0x85, RHAEndpointDescriptorResponse::new);
        register(0x01, 0x87, RHAAttributeListResponse::new);
        register(0x01, 0x88, RHAAttributeResponse::new);

    }

    /**
     * No instances are made; every access goes through the static methods and the shared table.
     */
    private RHAParser() {
    }

    private static int key(int primaryHeader, int secondaryHeader) {
        // Worked example: 0xAD and 0x80 give 0xAD80, which is 44416. Without the mask, the byte
        // (byte) 0xAD, whose value is -83, would sign-extend and miss the entry registered with
        // the int 0xAD.
        return ((primaryHeader & 0xFF) << 8) | (secondaryHeader & 0xFF);
    }

    private static void register(int primaryHeader, int secondaryHeader, FrameFactory factory) {
        // HashMap.put returns the value it replaced, so a non-null result means the pair was
        // already registered. The exception fails class initialization, and RHAParser then cannot
        // be used at all.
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
        // The factory runs the frame constructor; for the frames shown here, that constructor
        // copies the payload and parses it at once. A payload too short for the frame's fields
        // throws out of this method, and the caller has to catch it.
        return null == factory ? Optional.empty() : Optional.of(factory.create(frameSequenceNumber, payload));
    }
}
