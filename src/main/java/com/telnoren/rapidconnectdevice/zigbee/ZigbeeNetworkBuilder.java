package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialoguefactory.LeaveRequestRecord;
import com.telnoren.dialoguefactory.NetworkBuilder;
import com.telnoren.dialoguefactory.NetworkInfo;
import com.telnoren.dialoguefactory.NetworkRecord;
import com.telnoren.dialoguefactory.NetworkScanRecord;
import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueEntryMatch;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueUtilities;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.dialogues.events.MMBEventSupplier;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import belrarix.utilities.SerialUtil;
import com.telnoren.serial.rha.diagnostics.RHALatencyRequest;
import com.telnoren.serial.rha.diagnostics.RHALatencyResponse;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanComplete;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanRequest;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanResponse;
import com.telnoren.serial.rha.networkcomissioning.RHAFormNetwork;
import com.telnoren.serial.rha.networkcomissioning.RHAJoinNetwork;
import com.telnoren.serial.rha.networkcomissioning.RHALeaveNetwork;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkFormation;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusRequest;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkSteering;
import com.telnoren.serial.rha.networkcomissioning.RHAPermitJoin;
import com.telnoren.serial.rha.networkcomissioning.RHATrustCenterDeviceUpdate;
import com.telnoren.serial.rha.securityconfig.RHAAddDeviceByInstallCode;
import com.telnoren.serial.rha.securityconfig.RHAClearTrustCenterInstallCodes;
import com.telnoren.serial.rha.securityconfig.RHATrustCenterSecurityPolicyRequest;
import com.telnoren.serial.rha.securityconfig.RHATrustCenterSecurityPolicyResponse;
import com.telnoren.serial.rha.securityconfig.RHATrustCenterSecurityPolicyWrite;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.rha.zdomessages.RHASendZDOUnicast;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOSendStatus;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.DeviceUpdateEventEnum;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.InstallCode;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.ScanDurationEnum;
import com.telnoren.serial.types.ScanStatusEnum;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import belrarix.zigbee.ZigBee;

/**
 * Builds the dialogue sequences for scanning, forming, joining, leaving and securing a Zigbee
 * network over a device connection. Most public operations wrap a construct method that can also
 * be chained onto another record's verdict. Results are stored on both the record and the
 * connection.
 */
public class ZigbeeNetworkBuilder extends NetworkBuilder {

    /**
     * These are the property keys under which the node ID and neighbour table are stored on the
     * connection.
     */
    public static final String NODEID_FIELD = "nodeid";
    public static final String STARTINDEX_FIELD = "startindex";
    public static final String NEIGHBOURTABLE_FIELD = "neighbourtable";

    /**
     * Permit-join duration used when confirming network steering. Any non-zero value behaves the
     * same in the match.
     */
    public static final Integer BDBC_MIN_COMMISSIONING_TIME = 180;
    /**
     * Options byte sent with the ZDO leave request.
     */
    private static final byte ZDO_UNICAST_RESPONSE_OPTIONS = 0;
    /**
     * Zero is the success value of a ZDO send status, and it is also the options byte appended to
     * the leave payload.
     */
    private static final byte ZDO_SEND_STATUS_SUCCESS = 0;

    /**
     * This function attempts to scan for all available networks
     * within the result of this query.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param channelMask channels to scan for networks
     * @param scanDuration duration to scan for on each channel.
     * @param callback added event callback
     * @return network scan record
     */
    @Override
    public NetworkScanRecord scanForNetworks(final MMBEventSupplier connection, final Bitmap32 channelMask, final ScanDurationEnum scanDuration, final DefaultRecordCallback<NetworkScanRecord> callback){
        // Only DeviceConnection is supported. Any other supplier is logged and yields null rather
        // than a record.
        if(connection instanceof DeviceConnection){
            return scanForNetworks((DeviceConnection)connection, channelMask, scanDuration, callback);
        }
        else LOG.error("{} requires {} to execute functions.", this.getClass().getSimpleName(), DeviceConnection.class.getSimpleName());

        return null;
    }

    /**
     * This function attempts to scan for all available networks
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param channelMask channels to scan for networks
     * @param scanDuration duration to scan for on each channel.
     * @param callback added event callback
     * @return network scan record
     */
    public NetworkScanRecord scanForNetworks(final DeviceConnection connection, final Bitmap32 channelMask, final ScanDurationEnum scanDuration, final DefaultRecordCallback<NetworkScanRecord> callback){
        // Scan sequence: send the request, then wait for three things at once from the first
        // entry. Those are an optional status frame, a repeating network scan response, and the
        // scan-complete frame.
        final String id = getId("SCAN_NETWORKS", connection.getSourceName(), channelMask, scanDuration);
        NetworkScanRecord record = new NetworkScanRecord(id, callback);
        RHANetworkScanRequest rNSR = new RHANetworkScanRequest();
        rNSR.setChannelMask(channelMask);
        rNSR.setScanDuration(scanDuration);
        // The scan response and scan-complete entries hang off this entry, so that both are
        // waiting while responses are still arriving.
        DialogueEntry firstEntry = record.createActiveEntryAtStart(connection, rNSR);
        DialogueVerdict gotok = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(gotok);
        RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
        // Only this status entry is matched by frame sequence. The scan responses and the
        // completion frame are matched by type alone.
        DialogueEntry entry = record.createNextPassiveEntry(firstEntry, connection, 15000, optionalStatusResponse);
        gotok.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        DialogueVerdict statusResponseVerdict = createOptionalStatusResponseHandler();
        entry.verdictList.add(statusResponseVerdict);
        RHANetworkScanResponse rNSResp = new RHANetworkScanResponse();
        // Each scan response is awaited for 5 seconds, and the timer restarts after every
        // response.
        DialogueEntry scanResponseEntry = record.createNextPassiveEntry(firstEntry, connection, 5000, rNSResp);
        DialogueVerdict networkScanResponseVerdict = new DialogueVerdict(ZigbeeNetworkBuilder::handleNetworkScanResponse);
        scanResponseEntry.verdictList.add(networkScanResponseVerdict);
        // After each handled response, the loop-back verdict puts the same scan-response entry
        // back, so any number of networks can be collected.
        DialogueVerdict loopBackVerdict = new DialogueVerdict(DialogueUtilities::loopBackAction);
        scanResponseEntry.verdictList.add(loopBackVerdict);
        loopBackVerdict.next.add(scanResponseEntry);
        RHANetworkScanComplete rNSC = new RHANetworkScanComplete();
        DialogueEntry scanCompleteEntry = record.createNextPassiveEntry(firstEntry, connection, 5000, rNSC);
        // The record keeps this entry so that it can reset its timeout and report whether the scan
        // has completed.
        record.setScanCompleteEntry(scanCompleteEntry);
        DialogueVerdict networkScanCompleteVerdict = new DialogueVerdict(ZigbeeNetworkBuilder::handleNetworkScanComplete);
        scanCompleteEntry.verdictList.add(networkScanCompleteVerdict);
        // All ends converge on this one entry: the end of the response loop, scan completion, and
        // a failing status response.
        entry = record.createNextNOP(networkScanCompleteVerdict, "End of ScanForNetworks");
        networkScanResponseVerdict.next.add(entry);
        networkScanCompleteVerdict.alt.add(entry);
        statusResponseVerdict.alt.add(entry);
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This function clears all install codes associated
     * with the current network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param callback added event callback
     * @return network install code record
     */
    public NetworkInstallCodeRecord clearNetworkInstallCodes(final MMBEventSupplier connection, final DefaultRecordCallback<NetworkInstallCodeRecord> callback) {
        final String id = getId("CLEAR_NETWORK_INSTALL_CODES", connection.getSourceName());
        NetworkInstallCodeRecord record = new NetworkInstallCodeRecord(id, callback);
        DialogueVerdict startingVerdict = record.getStartingVerdict();
        DialogueEntry endEntry = constructClearNetworkInstallCodes(record, startingVerdict, connection);
        endEntry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This function adds install codes associated
     * with the current network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param callback added event callback
     * @param installCode used to add to network infrastructure
     * @param eui64 ieee address of device
     * @return record with installCode state
     */
    public NetworkInstallCodeRecord addNetworkInstallCode(final MMBEventSupplier connection, final DefaultRecordCallback<NetworkInstallCodeRecord> callback,
                                                          final InstallCode installCode,
                                                          final IEEEAddress eui64) {
        final String id = getId("ADD_NETWORK_INSTALL_CODE", connection.getSourceName(), installCode, eui64  );
        NetworkInstallCodeRecord record = new NetworkInstallCodeRecord(id, callback);
        DialogueVerdict startingVerdict = record.getStartingVerdict();
        DialogueEntry endEntry = constructAddNetworkInstallCode(record, startingVerdict, connection, installCode, eui64);
        endEntry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This function reads the security policy associated
     * with the current network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param callback added event callback
     * @return network security policy record
     */
    public NetworkSecurityPolicyRecord readNetworkSecurityPolicy(final MMBEventSupplier connection, final DefaultRecordCallback<NetworkSecurityPolicyRecord> callback) {
        final String id = getId("READ_NETWORK_SECURITY_POLICY", connection.getSourceName());
        NetworkSecurityPolicyRecord record = new NetworkSecurityPolicyRecord(id, callback);
        DialogueVerdict startingVerdict = record.getStartingVerdict();
        DialogueEntry endEntry = constructReadNetworkSecurityPolicy(record, startingVerdict, connection);
        endEntry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This function writes the security policy associated
     * with the current network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param callback added event callback
     * @param joinByInstallCode whether joining by install code is required
     * @param keyExchange whether key exchange is required
     * @return network security policy record
     */
    public NetworkSecurityPolicyRecord writeNetworkSecurityPolicy(final MMBEventSupplier connection, final DefaultRecordCallback<NetworkSecurityPolicyRecord> callback,
                                                                  final com.telnoren.serial.types.Boolean joinByInstallCode,
                                                                  final com.telnoren.serial.types.Boolean keyExchange) {
        final String id = getId("WRITE_NETWORK_SECURITY_POLICY", connection.getSourceName(), joinByInstallCode, keyExchange);
        NetworkSecurityPolicyRecord record = new NetworkSecurityPolicyRecord(id, callback);
        DialogueVerdict startingVerdict = record.getStartingVerdict();
        DialogueEntry endEntry = constructWriteNetworkSecurityPolicy(record, startingVerdict, connection, joinByInstallCode, keyExchange);
        endEntry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This function retrieves the network security policy information from host device
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the read security policy sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @return last entry in sequence
     */
    public static DialogueEntry constructReadNetworkSecurityPolicy(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection) {
        RHATrustCenterSecurityPolicyRequest rSP = new RHATrustCenterSecurityPolicyRequest();
        DialogueEntry entry = record.createNextActiveEntry(startingVerdict, connection, rSP);
        // The plain verdict has no action of its own. The response entry is reached through the
        // frame-sequence verdict, and the plain verdict's alt leads straight to the end entry.
        DialogueVerdict verdict = new DialogueVerdict();
        entry.verdictList.add(verdict);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);
        RHATrustCenterSecurityPolicyResponse rSPR = new RHATrustCenterSecurityPolicyResponse();
        entry = record.createNextPassiveEntry(verdict, connection, 15000, rSPR);
        frameSequenceVerdict.next.add(entry);
        entry.verdictList.add(createNetworkSecurityPolicyResponseHandler(connection));
        entry = record.createNextNOP(entry, "End of ReadNetworkSecurityPolicy");
        verdict.alt.add(entry);
        return entry;
    }

    /**
     * This function sets the network security policy to host device
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the write security policy sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param joinByInstallCode whether joining by install code is required
     * @param keyExchange whether key exchange is required
     * @return last entry in sequence
     */
    public static DialogueEntry constructWriteNetworkSecurityPolicy(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection,
                                                                    com.telnoren.serial.types.Boolean joinByInstallCode,
                                                                    com.telnoren.serial.types.Boolean keyExchange) {
        RHATrustCenterSecurityPolicyWrite rSPW = new RHATrustCenterSecurityPolicyWrite();
        rSPW.setRequireJoinByInstallCode(joinByInstallCode);
        rSPW.setRequireKeyExchange(keyExchange);
        DialogueEntry firstEntry = record.createNextActiveEntry(startingVerdict, connection, rSPW);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        DialogueVerdict writeNetworkSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(writeNetworkSequenceVerdict);
        RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
        DialogueEntry entry = record.createNextPassiveEntry(firstEntry, connection, 15000, optionalStatusResponse);
        writeNetworkSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        DialogueVerdict statusResponseVerdict = createOptionalStatusResponseHandler();
        entry.verdictList.add(statusResponseVerdict);
        RHATrustCenterSecurityPolicyRequest rSP = new RHATrustCenterSecurityPolicyRequest();
        // The second active entry also hangs off the write frame. It reads the policy back so that
        // the record holds the value in force after the write.
        entry = record.createNextActiveEntry(firstEntry, connection, rSP);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);
        RHATrustCenterSecurityPolicyResponse rSPR = new RHATrustCenterSecurityPolicyResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, rSPR);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        DialogueVerdict networkSecurityResponseVerdict = createNetworkSecurityPolicyResponseHandler(connection);
        entry.verdictList.add(networkSecurityResponseVerdict);
        frameSequenceVerdict.next.add(entry);
        entry.verdictList.add(createNetworkSecurityPolicyResponseHandler(connection));
        entry = record.createNextNOP(entry, "End of WriteNetworkSecurityPolicy");
        networkSecurityResponseVerdict.alt.add(entry);
        return entry;
    }

    /**
     * This function requests the host device to clear network install codes.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the clear install codes sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @return last entry in sequence
     */
    public static DialogueEntry constructClearNetworkInstallCodes(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection) {
        RHAClearTrustCenterInstallCodes rCIC = new RHAClearTrustCenterInstallCodes();
        DialogueEntry firstEntry = record.createNextActiveEntry(startingVerdict, connection, rCIC);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        DialogueVerdict clearICSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(clearICSequenceVerdict);
        RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
        DialogueEntry entry = record.createNextPassiveEntry(firstEntry, connection, 15000, optionalStatusResponse);
        clearICSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        // Both the clear and add sequences share the install-code status handler. A success status
        // continues, and any other status fails the record.
        DialogueVerdict statusResponseVerdict = createInstallCodeStatusResponseHandler(connection);
        entry.verdictList.add(statusResponseVerdict);
        entry = record.createNextNOP(statusResponseVerdict, "End of addNetworkInstallCode");
        statusResponseVerdict.alt.add(entry);
        return entry;
    }

    /**
     * This function requests the host device to add a single install code.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the add install codes sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param installCode install code that is used to join the device to the network
     * @param eui64 the eui64 value that is associated with the installCode
     * @return last entry in sequence
     */
    public static DialogueEntry constructAddNetworkInstallCode(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection, InstallCode installCode, IEEEAddress eui64) {
        RHAAddDeviceByInstallCode rADIC = new RHAAddDeviceByInstallCode();
        // The install code's raw bytes are sent as an octet string together with the device's
        // EUI64.
        rADIC.setInstallCode(new OctetString(installCode.getBytes()));
        rADIC.setEUI64(eui64);
        DialogueEntry firstEntry = record.createNextActiveEntry(startingVerdict, connection, rADIC);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(frameSequenceVerdict);
        RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
        DialogueEntry entry = record.createNextPassiveEntry(firstEntry, connection, 15000, optionalStatusResponse);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        DialogueVerdict statusResponseVerdict = createInstallCodeStatusResponseHandler(connection);
        entry.verdictList.add(statusResponseVerdict);
        entry = record.createNextNOP(entry, "End of addNetworkInstallCode");
        statusResponseVerdict.alt.add(entry);
        return entry;
    }

    /**
     * This will retrieve the current status of the
     * node in the network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param callback added event callback
     * @return network record
     */
    @Override
    public NetworkRecord getNetworkStatus(MMBEventSupplier connection, DefaultRecordCallback<NetworkRecord> callback) {
        if(connection instanceof DeviceConnection){
            return getNetworkStatus((DeviceConnection)connection, callback);
        }
        else{
            LOG.error("{} requires {} to execute functions.", this.getClass().getSimpleName(), DeviceConnection.class.getSimpleName());
            return null;
        }
    }

    /**
     * This will retrieve the current status of the
     * node in the network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param callback added event callback
     * @return network record
     */
    public NetworkRecord getNetworkStatus(final DeviceConnection connection, DefaultRecordCallback<NetworkRecord> callback) {
        final String id = getId("GET_NETWORK_STATUS", connection.getSourceName());
        NetworkRecord record = new NetworkRecord(id, callback);
        RHANetworkStatusRequest rNS = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createActiveEntryAtStart(connection, rNS);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);
        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        // The response entry carries its own failure handler, so a timeout is handled without a
        // separate alt path.
        entry = record.createNextPassiveEntryWithFailureHandler(entry, connection, 15000, rNSR);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        entry.verdictList.add(createNetworkStatusResponseHandler(connection));
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }



    /**
     * This function will get the latency of a ZigBee Wireless node
     * @param connection user provided connection
     * @param destinationNodeID node ID of the device to measure the latency to
     * @param callback provide an optional callback for this request.
     * @return Latency record
     */
    public LatencyRecord getLatency(final DeviceConnection connection, final NodeId destinationNodeID, DefaultRecordCallback<LatencyRecord> callback) {

        final String id = getId("GET_LATENCY_REQUEST", connection.getSourceName(), destinationNodeID);
        LatencyRecord record = new LatencyRecord(id, callback);
        DialogueVerdict startingVerdict = record.getStartingVerdict();
        DialogueEntry endEntry = constructGetLatency(record, startingVerdict, connection, destinationNodeID);
        endEntry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This function requests the latency to a single node from the host device.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the latency sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param destinationNodeID destination nodeId that you want to ping.
     * @return last entry in sequence
     */
    public static DialogueEntry constructGetLatency(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection, NodeId destinationNodeID) {
        RHALatencyRequest rLR = new RHALatencyRequest();
        rLR.setDestinationNodeID(destinationNodeID);
        // The options bitmask is left at the empty default.
        rLR.setOptionsBitmask(new Bitmap8());
        DialogueEntry entry = record.createNextActiveEntry(startingVerdict, connection, rLR);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        DialogueVerdict verdict = new DialogueVerdict();
        entry.verdictList.add(verdict);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);

        RHALatencyResponse rLResp = new RHALatencyResponse();
        // A latency reply is waited for up to 60 seconds, longer than the 15 seconds used
        // elsewhere, because it depends on a round trip to a remote node.
        entry = record.createNextPassiveEntry(verdict, connection, 60000, rLResp);
        frameSequenceVerdict.next.add(entry);

        entry.verdictList.add(createLatencyResponseHandler(connection));
        entry = record.createNextNOP(entry, "End of GetLatency");
        verdict.alt.add(entry);
        return entry;
    }

    /**
     * This will form a new network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param channelMask channels to scan for networks
     * @param callback added event callback
     * @return network record
     */
    @Override
    public NetworkRecord formNetwork(MMBEventSupplier connection, Bitmap32 channelMask, DefaultRecordCallback<NetworkRecord> callback) {
        final String id = getId("FORM_NETWORK", connection.getSourceName(), channelMask);
        NetworkRecord record = new NetworkRecord(id, callback);
        DialogueEntry entry = constructFormNetwork(record, record.getStartingVerdict(), connection, channelMask);
        // An extra end entry is added so that the ending verdict attaches after the inner
        // sequence's own end entry.
        entry = record.createNextNOP(entry, "End of FormNetwork");
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This will form a new network.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the form network sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param channelMask channels to scan for networks
     * @return last entry in sequence
     */
    public DialogueEntry constructFormNetwork(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection, Bitmap32 channelMask) {
        // Forming first asks for the current status. An already formed network skips the form
        // command and reaches the end entry with its info stored.
        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createNextActiveEntry(startingVerdict, connection, networkStatusRequest);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, networkStatusResponse);
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUpOrDown); //Accepts either network state.
        DialogueVerdict networkStatusResponseVerdict = createNetworkStatusResponseHandler_withNetworkUpPath(connection); //Uses object verdict that forks on network up/down actions.
        entry.verdictList.add(networkStatusResponseVerdict);

        RHAFormNetwork formNetwork = new RHAFormNetwork();
        formNetwork.setChannelMask(channelMask);
        // Auto options are 0x03 for this variant, which picks its own PAN IDs. The variant with
        // explicit IDs below uses 0x00.
        Bitmap8 autoOptions = new Bitmap8(new byte[] {0x03});
        formNetwork.setAutoOptions(autoOptions);
        // The form command hangs off the status verdict's next path, so it is sent only when the
        // network is down.
        entry = record.createNextActiveEntry(networkStatusResponseVerdict, connection, formNetwork);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, rNSR);
        // After forming, only a NETWORK_UP status counts as the response. Anything else runs into
        // the 15-second timeout and fails the record.
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUp);
        DialogueVerdict formNetworkStatusVerdict = createNetworkStatusResponseHandler(connection);
        entry.verdictList.add(formNetworkStatusVerdict);
        entry = record.createNextNOP(entry, "End of Form Network");

        // Both the already-up path and a failed form converge on the same end entry.
        networkStatusResponseVerdict.alt.add(entry);
        formNetworkStatusVerdict.alt.add(entry);
        return entry;
    }

    /**
     * This will form a new network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param channelMask channels to scan for networks
     * @param callback added event callback
     * @param panId Custom Pan ID to use for Form Network
     * @param extendedPanId Custom Extended Pan ID to use for Form Network
     * @return network record
     */
    @Override
    public NetworkRecord formNetwork(MMBEventSupplier connection, Bitmap32 channelMask, DefaultRecordCallback<NetworkRecord> callback, PanId panId, ExtendedPanId extendedPanId) {
        final String id = getId("FORM_NETWORK", connection.getSourceName(), channelMask);
        NetworkRecord record = new NetworkRecord(id, callback);
        DialogueEntry entry = constructFormNetwork(record, record.getStartingVerdict(), connection, channelMask, panId, extendedPanId);
        entry = record.createNextNOP(entry, "End of FormNetwork");
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This will form a new network.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the form network sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param channelMask channels to scan for networks
     * @param panId Custom Pan ID to use for Form Network
     * @param extendedPanId Custom Extended Pan ID to use for Form Network
     * @return last entry in sequence
     */
    public DialogueEntry constructFormNetwork(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection, Bitmap32 channelMask, PanId panId, ExtendedPanId extendedPanId) {
        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createNextActiveEntry(startingVerdict, connection, networkStatusRequest);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, networkStatusResponse);
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUpOrDown); //Accepts either network state.
        DialogueVerdict networkStatusResponseVerdict = createNetworkStatusResponseHandler_withNetworkUpPath(connection); //Uses object verdict that forks on network up/down actions.
        entry.verdictList.add(networkStatusResponseVerdict);

        RHAFormNetwork formNetwork = new RHAFormNetwork();
        formNetwork.setChannelMask(channelMask);
        // Auto options are zero here because the short and extended PAN IDs are supplied
        // explicitly.
        Bitmap8 autoOptions = new Bitmap8(new byte[] {0x00});
        formNetwork.setAutoOptions(autoOptions);
        formNetwork.setShortPANID(panId);
        formNetwork.setExtendedPANID(extendedPanId);
        entry = record.createNextActiveEntry(networkStatusResponseVerdict, connection, formNetwork);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, rNSR);
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUp);

        DialogueVerdict formNetworkStatusVerdict = createNetworkStatusResponseHandler(connection);
        entry.verdictList.add(formNetworkStatusVerdict);
        entry = record.createNextNOP(entry, "End of Form Network");
        networkStatusResponseVerdict.alt.add(entry);
        formNetworkStatusVerdict.alt.add(entry);

        return entry;
    }

    /**
     * This will form a new network if context allows.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param callback added event callback
     * @return network record
     */
    @Override
    public NetworkRecord formEZModeNetwork(MMBEventSupplier connection, DefaultRecordCallback<NetworkRecord> callback) {
        final String id = getId("FORM_EZ_MODE_NETWORK", connection.getSourceName());
        NetworkRecord record = new NetworkRecord(id, callback);
        DialogueEntry entry = constructFormEZModeNetwork(record, record.getStartingVerdict(), connection);
        entry = record.createNextNOP(entry, "End of FormEZModeNetwork");
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This will form a new network if context allows.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the form EZ Mode network sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @return last entry in sequence
     */
    public DialogueEntry constructFormEZModeNetwork(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection) {
        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createNextActiveEntry(startingVerdict, connection, networkStatusRequest);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, networkStatusResponse);
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUpOrDown); //Accepts either network state.
        DialogueVerdict networkStatusResponseVerdict = createNetworkStatusResponseHandler_withNetworkUpPath(connection); //Uses object verdict that forks on network up/down actions.
        entry.verdictList.add(networkStatusResponseVerdict);

        // The same status-check fork as the other form sequences applies. The formation command is
        // sent only when the network is down.
        RHANetworkFormation networkFormation = new RHANetworkFormation();
        entry = record.createNextActiveEntry(networkStatusResponseVerdict, connection, networkFormation);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, rNSR);
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUp);
        DialogueVerdict formNetworkStatusVerdict = createNetworkStatusResponseHandler(connection);
        entry.verdictList.add(formNetworkStatusVerdict);
        entry = record.createNextNOP(entry, "End of Form EZ Mode Network");
        networkStatusResponseVerdict.alt.add(entry);
        formNetworkStatusVerdict.alt.add(entry);

        return entry;
    }

    /**
     * This will force rejoin a new network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param channelMask channels to scan for networks as a 32-bit bitmap
     * @param shortPANID Pan ID to join, set to NULL to disregard
     * @param joinNetworkTimeoutMS Timeout duration
     * @param callback added event callback
     * @return network record
     */
    @Override
    public NetworkRecord joinNetwork(MMBEventSupplier connection, Bitmap32 channelMask, PanId shortPANID, int joinNetworkTimeoutMS, DefaultRecordCallback<NetworkRecord> callback) {
        final String id = getId("JOIN_NETWORK", connection.getSourceName(), channelMask);
        NetworkRecord record = new NetworkRecord(id, callback);
        DialogueEntry entry = constructJoinNetwork(record, record.getStartingVerdict(), connection, channelMask, shortPANID, joinNetworkTimeoutMS);
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This will force rejoin a new network.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the Join Network sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param channelMask channels to scan for networks
     * @param shortPANID Pan ID to join, set to NULL to disregard
     * @param joinNetworkTimeoutMS Timeout duration
     * @return last entry in sequence
     */
    public DialogueEntry constructJoinNetwork(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection, Bitmap32 channelMask, PanId shortPANID, int joinNetworkTimeoutMS) {
        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createNextActiveEntry(startingVerdict, connection, networkStatusRequest);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, networkStatusResponse);
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUpOrDown); //Accepts either network state.
        DialogueVerdict networkStatusResponseVerdict = createNetworkStatusResponseHandler_withNetworkUpPath(connection); //Uses object verdict that forks on network up/down actions.
        entry.verdictList.add(networkStatusResponseVerdict);

        RHAJoinNetwork joinNetwork = new RHAJoinNetwork();
        joinNetwork.setChannelMask(channelMask);
        // The join starts with auto options 0x03. The setup action below may clear bit 0 before
        // the frame is sent.
        Bitmap8 autoOptions = new Bitmap8(new byte[] {0x03});

        joinNetwork.setAutoOptions(autoOptions);
        entry = record.createNextActiveEntry(networkStatusResponseVerdict, connection, joinNetwork);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        // This runs when the entry is about to be sent. It clears bit 0 and sets the PAN ID only
        // for a non-null ID that differs from a default PanId. For example, 0x03 becomes 0x02.
        entry.setupActions.add(lambdaEntry -> {
            RHAJoinNetwork rJN = (RHAJoinNetwork) lambdaEntry.operand;
            // Only set the panId in the outgoing frame if one other than the default PanId is given.
            if(shortPANID != null && !new PanId().equals(shortPANID)){
                // A PANID is being provided, so turn off bit 0 in autoOptions
                rJN.getAutoOptions().clearBit(0);
                rJN.setShortPANID(shortPANID);
            }
        });

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        // The wait for the joined status uses the caller's timeout instead of the fixed 15
        // seconds, because joining can take longer.
        entry = record.createNextPassiveEntry(entry, connection, joinNetworkTimeoutMS, rNSR);
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUp);

        DialogueVerdict joinNetworkStatusVerdict = createNetworkStatusResponseHandler(connection);
        entry.verdictList.add(joinNetworkStatusVerdict);
        entry = record.createNextNOP(entry, "End of Join Network");
        // A node already on a network never sends the join and goes straight to the end entry.
        networkStatusResponseVerdict.alt.add(entry);
        joinNetworkStatusVerdict.alt.add(entry);

        return entry;
    }

    /**
     * Not supported for a generic connection; use the DeviceConnection overload.
     * @param connection connection object.
     * @return null
     */
    @Override
    public NetworkRecord leaveNetwork(MMBEventSupplier connection, DefaultRecordCallback<NetworkRecord> callback) {
        // The generic overload builds nothing and always returns null.
        return null;
    }

    /**
     * This will leave the current zigbee network.
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @return record
     */
    public NetworkRecord leaveNetwork(DeviceConnection connection, DefaultRecordCallback<NetworkRecord> callback) {
        final String id = getId("LEAVE_NETWORK", connection.getSourceName());
        NetworkRecord record = new NetworkRecord(id, callback);
        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createActiveEntryAtStart(connection, networkStatusRequest);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, networkStatusResponse);
        // Both states are accepted so that the fork below can decide whether a leave is needed.
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusUpOrDown);

        // This fork is the reverse of the form and join handler. NETWORK_UP takes next, which
        // sends the leave, and NETWORK_DOWN takes alt, which ends at once.
        DialogueVerdict networkStatusResponseVerdict = new DialogueVerdict("handleNetworkStatusResponse");
        networkStatusResponseVerdict.verdictAction = ((prev, next, alt) -> {
            NetworkRecord networkRecord = (NetworkRecord) prev.record;
            if (prev.success) {
                RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) prev.resultEventObject.eventObj;
                record.setNetwork(rNSR);
                if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
                    networkRecord.dialogue.addToActive(next);
                }
                else if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()) {
                    networkRecord.dialogue.addToActive(alt);
                }
            } else {
                // A timeout on the initial status fails the record and jumps to the end entry.
                networkRecord.status = DialogueRecord.DialogueStatusEnum.FAILED;
                networkRecord.dialogue.addToActive(alt);
            }
        });
        entry.verdictList.add(networkStatusResponseVerdict);

        RHALeaveNetwork leaveNetwork = new RHALeaveNetwork();
        entry = record.createNextActiveEntry(networkStatusResponseVerdict, connection, leaveNetwork);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, rNSR);
        // After the leave command, only a NETWORK_DOWN status is accepted as confirmation.
        entry.matchActions.add(ZigbeeNetworkBuilder::matchNetworkStatusDown);
        DialogueVerdict leaveNetworkStatusVerdict = createNetworkStatusResponseHandler(connection);
        entry.verdictList.add(leaveNetworkStatusVerdict);
        entry = record.createNextNOP(entry, "End of LeaveNetwork");
        networkStatusResponseVerdict.alt.add(entry);
        leaveNetworkStatusVerdict.alt.add(entry);
        entry.verdictList.add(record.useEndingVerdict());

        return record;
    }

    /**
     * This function sets the duration that new devices are
     * able to be added to a network.
     *
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param permitJoinDuration time to open permit join
     * @param callback added event callback
     * @return network record
     */
    @Override
    public NetworkRecord openPermitJoin(MMBEventSupplier connection, UInt8 permitJoinDuration, DefaultRecordCallback<NetworkRecord> callback) {
        final String id = getId("OPEN_PERMIT_JOIN", connection.getSourceName());
        NetworkRecord record = new NetworkRecord(id, callback);
        DialogueEntry entry = constructOpenPermitJoin(record, record.getStartingVerdict(), connection, permitJoinDuration);
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * This function sets the duration that new devices are
     * able to be added to a network.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the open permit join sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param permitJoinDuration time to open permit join
     * @return last entry in sequence
     */
    public DialogueEntry constructOpenPermitJoin(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection, UInt8 permitJoinDuration) {
        RHAPermitJoin permitJoin = new RHAPermitJoin();
        permitJoin.setJoinDuration(permitJoinDuration);
        DialogueEntry firstEntry = record.createNextActiveEntry(startingVerdict, connection, permitJoin);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        DialogueVerdict permitJoinSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(permitJoinSequenceVerdict);
        RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
        DialogueEntry entry = record.createNextPassiveEntry(firstEntry, connection, 15000, optionalStatusResponse);
        permitJoinSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        DialogueVerdict statusResponseVerdict = createOptionalStatusResponseHandler();
        entry.verdictList.add(statusResponseVerdict);
        // The status request also hangs off the permit-join frame. It confirms the new permit-join
        // state instead of trusting the command's status reply.
        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        entry = record.createNextActiveEntry(firstEntry, connection, networkStatusRequest);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);
        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, networkStatusResponse);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        // The status must come from this request's frame sequence and show permit join in the
        // requested state. For example, a duration of 0 waits for a permit-join time of 0.
        entry.matchActions.add(createMatchPermitJoinEnabled(permitJoinDuration.getValue()));
        DialogueVerdict networkStatusResponseVerdict = createNetworkStatusResponseHandler(connection);
        entry.verdictList.add(networkStatusResponseVerdict);
        entry = record.createNextNOP(networkStatusResponseVerdict, "End of Permit Join");
        networkStatusResponseVerdict.alt.add(entry);
        // A failing optional status skips the confirmation and ends the sequence.
        statusResponseVerdict.alt.add(entry);
        return entry;
    }

    /**
     * Starts network steering and waits until the network status reports
     * permit join as open.
     * 
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @param callback added event callback
     * @return network record
     */
    @Override
    public NetworkRecord steerNetwork(final MMBEventSupplier connection, DefaultRecordCallback<NetworkRecord> callback) {
        final String id = getId("NETWORK_STEERING", connection.getSourceName());
        NetworkRecord record = new NetworkRecord(id, callback);
        DialogueEntry entry = constructNetworkSteering(record, record.getStartingVerdict(), connection);
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * Starts network steering and waits until the network status reports
     * permit join as open.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the network steering sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @return last entry in sequence
     */
    public DialogueEntry constructNetworkSteering(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection) {
        RHANetworkSteering networkSteering = new RHANetworkSteering();
        DialogueEntry firstEntry = record.createNextActiveEntry(startingVerdict, connection, networkSteering);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        DialogueVerdict forwardFrameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(forwardFrameSequenceVerdict);
        RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
        DialogueEntry entry = record.createNextPassiveEntry(firstEntry, connection, 15000, optionalStatusResponse);
        forwardFrameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        DialogueVerdict statusResponseVerdict = createOptionalStatusResponseHandler();
        entry.verdictList.add(statusResponseVerdict);
        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        entry = record.createNextActiveEntry(firstEntry, connection, networkStatusRequest);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);
        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextPassiveEntry(entry, connection, 15000, networkStatusResponse);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        // 180 is non-zero, so any open permit-join time confirms that steering has opened joining.
        entry.matchActions.add(createMatchPermitJoinEnabled(BDBC_MIN_COMMISSIONING_TIME));
        DialogueVerdict networkStatusResponseVerdict = createNetworkStatusResponseHandler(connection);
        entry.verdictList.add(networkStatusResponseVerdict);
        entry = record.createNextNOP(networkStatusResponseVerdict, "End of Network Steering");
        networkStatusResponseVerdict.alt.add(entry);
        statusResponseVerdict.alt.add(entry);
        return entry;
    }

    /**
     * This function perform a NetworkLeave command using the ZDO API. In most cases
     * you should use the informal leaveNetwork command to leave the network and
     * ensure your dongle state is updated; however, in some rare cases you need to
     * performer a ZDoNetworkLeave operation
     * {@link #zdoNetworkLeave(MMBEventSupplier, NodeId, IEEEAddress, PropertyChangeListener, Consumer)}.
     *
     * @param connection MMBEventSupplier interface
     * @param iDs - id's for the leave request; either an IEEE Address or a Node Id
     * @param changeListener - a change listener returning a state transition event
     * @param callBack - end of sequence call back listener
     *
     * @return Leave request record that can be queried for source status
     */
    @Override
    public LeaveRequestRecord networkLeave(final MMBEventSupplier connection,
                                           final Stream<String> iDs,
                                           final PropertyChangeListener changeListener,
                                           final Consumer<LeaveRequestRecord> callBack) {
        // The stream is collected once, so it is consumed here and cannot be used by the caller
        // again.
        final List<String> idList = iDs.collect(Collectors.toList());
        // One or two IDs are accepted. An empty list or more than two throws before any frame is
        // built.
        if(idList.isEmpty() || idList.size() > 2){
            throw new IllegalArgumentException(String.format("Expected 2 IDs but got %d.", idList.size()));
        }
        // The ID's role is chosen by the length of its hex string. A 4-character string such as
        // "1A2B" becomes a NodeId, and a 16-character string becomes an IEEEAddress.
        final int NODEID_LENGTH = 4;
        final int IEEEADDRESS_LENGTH = 16;
        AtomicReference<NodeId> nodeId = new AtomicReference<>();
        AtomicReference<IEEEAddress> iEEEAddress = new AtomicReference<>();

        // The source stream has already been consumed by collect, so iterate the collected list.
        idList.stream().limit(2).forEach(lID -> {
            // Any other length throws IllegalArgumentException. If two IDs of the same length are
            // given, the second overwrites the first.
            switch (lID.length()) {
                case NODEID_LENGTH:
                    nodeId.set(new NodeId(SerialUtil.hexStringToLSBByteArray(lID)));
                    break;
                case IEEEADDRESS_LENGTH:
                    iEEEAddress.set(new IEEEAddress(SerialUtil.hexStringToLSBByteArray(lID)));
                    break;
                default:
                    throw new IllegalArgumentException(String.format("NetworkLeave, invalid ID provided %s", lID));
            }
        });
        // An ID kind that was not supplied is passed on as null.
        return zdoNetworkLeave(connection, nodeId.get(), iEEEAddress.get(), changeListener, callBack);
    }

    /**
     *  This function performs a NetworkLeave command using the ZDO API. In most cases
     *  you should use the informal leaveNetwork command to leave the network and
     *  ensure your dongle state is updated; however, in some rare cases you need to
     *  perform a ZDOnetworkLeave operation.
     *
     * @param connection MMBEventSupplier interface
     * @param destinationNodeId - destination NodeId of device leaving network
     * @param destinationAddress - IEEE address of device leaving network
     * @param propertyChangeListener - a change listener returning a state transition event
     * @param callBack - end of sequence call back listener
     *
     * @return Leave request record that can be queried for source status
     */
    public LeaveRequestRecord zdoNetworkLeave(final MMBEventSupplier connection,
                                              final NodeId destinationNodeId,
                                              final IEEEAddress destinationAddress,
                                              final PropertyChangeListener propertyChangeListener,
                                              final Consumer<LeaveRequestRecord> callBack) {
        // The record ID is built from the connection's source name and both destination IDs.
        final String id = getId(connection.getSourceName(), destinationNodeId, destinationAddress);
        // This verdict is handed to the record as its failure handler. On a timeout it marks the
        // record FAILED, names the frame that never arrived, and finishes the dialogue.
        DialogueVerdict onFailure = new DialogueVerdict();
        LeaveRequestRecord record = new LeaveRequestRecord(id, onFailure, propertyChangeListener);
        onFailure.verdictAction = ((prev, next, alt) -> {
            if (!prev.success) {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                prev.record.LOG.error("Timeout error in {} failed on {} frame", prev.record.id, prev.operand.getClass().getSimpleName());
                record.setErrorMessage("Timeout - Failed to receive: " + prev.operand.getClass().getSimpleName());
                prev.record.dialogue.finish();
            }
        });

        DialogueEntry firstEntry = null;
        DialogueEntry entry = null;

        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        RHASendZDOUnicast leaveRequest = new RHASendZDOUnicast();
        leaveRequest.setDestinationNodeID(destinationNodeId);
        leaveRequest.setZDOCommandID(ZigBee.ZDOCommand.LEAVE_REQUEST.getID());
        // The unicast options byte is zero.
        leaveRequest.setOptions(new Bitmap8(new byte[]{ZDO_UNICAST_RESPONSE_OPTIONS }));
        // payload field
        byte [] eui64BA = destinationAddress != null ? destinationAddress.getValue() : new byte[8];
        // The leave request payload is the destination EUI64 followed by one options byte of zero.
        // For an 8-byte address the payload is 9 bytes.
        byte[] leaveOptions = { ZDO_SEND_STATUS_SUCCESS };
        // The address bytes are copied first and the options byte last, so the field order in the
        // payload is fixed by these two copies.
        final byte [] payload = new byte[eui64BA.length + leaveOptions.length];
        System.arraycopy(eui64BA, 0, payload, 0, eui64BA.length);
        System.arraycopy(leaveOptions, 0, payload, eui64BA.length, leaveOptions.length);
        final OctetString os = new OctetString();
        os.setValue(payload);
        leaveRequest.setPayload(os);

        firstEntry = record.createActiveEntryAtStart(connection, leaveRequest);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        firstEntry.verdictList.add(frameSequenceVerdict);

        //send status verdict
        final RHAZDOSendStatus status = new RHAZDOSendStatus();
        // The send-status reply carries the ZDO transaction sequence number. This verdict forwards
        // it onward.
        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        // The send status is matched to the request by frame sequence. A timeout goes to the
        // failure handler set up above.
        entry = record.createNextPassiveEntryWithFailureHandler(firstEntry, 15000, status);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        entry.verdictList.add(transactionSequenceVerdict);
        frameSequenceVerdict.next.add(entry);
        DialogueVerdict statusResponseVerdict = new DialogueVerdict();
        // Only an actual RHAZDOSendStatus frame is examined. Any other outcome leaves the record
        // status untouched here.
        statusResponseVerdict.verdictAction = ((dialogueEntry, successVerdicts, timeoutVerdicts) -> {
            if (dialogueEntry.success && dialogueEntry.resultEventObject.eventObj instanceof RHAZDOSendStatus) {
                RHAZDOSendStatus sendStatus = ((RHAZDOSendStatus) dialogueEntry.resultEventObject.eventObj);
                // A non-zero send status ends the dialogue at once as FAILED. The hex status is
                // recorded as the error message, and the callback is invoked here.
                if (sendStatus.getSendStatus().getValue() != ZDO_SEND_STATUS_SUCCESS) {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    dialogueEntry.record.dialogue.finish();
                    record.setErrorMessage("Send Status Failed -" + String.format("0x%02x", sendStatus.getSendStatus().getValue()));
                    if (callBack != null) {
                        callBack.accept(record);
                    }
                } else {
                    // A zero send status marks the record SUCCESS before the trust center's device
                    // update arrives.
                    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                }
            }
        });
        entry.verdictList.add(statusResponseVerdict);

        //leave response verdict
        final RHATrustCenterDeviceUpdate trustCenterDeviceUpdate = new RHATrustCenterDeviceUpdate();
        // After the send status, the dialogue waits up to 15 seconds for the trust center's report
        // about the device. Only a leave update naming the requested node (and EUI64, when given)
        // ends the wait; a timeout fails it.
        entry = record.createNextPassiveEntryWithFailureHandler(entry, connection, 15000, trustCenterDeviceUpdate);
        entry.matchActions.add((exp, res) -> {
            RHATrustCenterDeviceUpdate update = (RHATrustCenterDeviceUpdate) res.eventObj;
            return update.getDeviceUpdateEvent().getCode() == DeviceUpdateEventEnum.ConcreteDeviceUpdateEventEnum.NETWORK_LEAVE.getCode()
                    && update.getNodeID().equals(destinationNodeId)
                    && (destinationAddress == null || update.getEUI64().equals(destinationAddress));
        });
        DialogueVerdict trustCenterDeviceUpdateVerdict = new DialogueVerdict();
        // The update confirms the leave only when the event is NETWORK_LEAVE and both the node ID
        // and the EUI64 equal the requested ones.
        trustCenterDeviceUpdateVerdict.verdictAction = ((dialogueEntry, successVerdicts, timeoutVerdicts) -> {
            if (dialogueEntry.success) {
                RHATrustCenterDeviceUpdate deviceUpdate = ((RHATrustCenterDeviceUpdate) dialogueEntry.resultEventObject.eventObj);
                if (deviceUpdate.getDeviceUpdateEvent().getCode() == DeviceUpdateEventEnum.ConcreteDeviceUpdateEventEnum.NETWORK_LEAVE.getCode() &&
                        deviceUpdate.getNodeID().equals(destinationNodeId) &&
                        deviceUpdate.getEUI64().equals(destinationAddress)) {
                    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                }
            }
        });
        entry.verdictList.add(trustCenterDeviceUpdateVerdict);

        DialogueVerdict endVerdict = new DialogueVerdict();
        // This runs last on the success path. It always finishes the dialogue and passes the
        // record to the callback when one is given.
        endVerdict.verdictAction = ((dialogueEntry, successVerdicts, timeoutVerdicts) -> {
            dialogueEntry.record.dialogue.finish();
            if (callBack != null) {
                callBack.accept(record);
            }
        });
        entry.verdictList.add(endVerdict);

        return record;
    }

    /**
     * This function will send a ZDO message to retrieve the neighbour table
     * for the associated nodeId.
     *
     * @param record dialogue this sequence is attached to
     * @param startingVerdict verdict to prepend the get neighbour table sequence on to
     * @param connection connection object. Currently only DeviceConnection objects can be passed.
     * @return last entry in sequence
     */
    public DialogueEntry constructGetNeighbourTable(DefaultRecord record, DialogueVerdict startingVerdict, MMBEventSupplier connection){
        // The neighbour table is created and stored on the connection before the request is sent,
        // so the response handler adds to the same map across pages.
        HashMap<NodeId, IEEEAddress> neighbourTable = (HashMap<NodeId, IEEEAddress>) record.getProperty(connection, ZigbeeNetworkBuilder.NEIGHBOURTABLE_FIELD).orElse(new HashMap<NodeId,IEEEAddress>());
        record.storeProperty(neighbourTable, connection, ZigbeeNetworkBuilder.NEIGHBOURTABLE_FIELD);
        byte startIndex = 0x00; // TODO Manipulate if necessary after list is full.
        RHASendZDOUnicast tableRequestFrame = new RHASendZDOUnicast();
        tableRequestFrame.setZDOCommandID(ZigBee.ZDOCommand.LQI_TABLE_REQUEST.getID());
        /** Send Unicast Options */
        tableRequestFrame.setOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZDO_RESPONSE.toBitmap8());
        /** LQI Payload is 1-octet set to 0x01(Requested Scope) and 1-octet Start index */
        byte[] payload = new byte[2];
        payload[0] = (byte) 0x01; // Requested Scope
        payload[1] = startIndex;
        OctetString oS = new OctetString(payload);
        tableRequestFrame.setPayload(oS);

        DialogueEntry firstEntry = record.createNextActiveEntry(startingVerdict, connection, tableRequestFrame);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        // The destination is read when the frame is sent, so a node ID stored by an earlier step
        // of the same dialogue is used. Without one, a default NodeId is sent.
        firstEntry.setupActions.add((DialogueEntry lambdaEntry) -> {
            /** Unicast to the NodeID stored for this connection. */
            NodeId nodeId = (NodeId) record.getProperty(connection, ZigbeeNetworkBuilder.NODEID_FIELD).orElse(new NodeId());
            ((RHASendZDOUnicast)lambdaEntry.operand).setDestinationNodeID(nodeId);
        });
        firstEntry.verdictList.add(frameSequenceVerdict);

        RHAZDOSendStatus sendStatusFrame = new RHAZDOSendStatus();
        // The send status is matched by frame sequence. It then forwards the ZDO transaction
        // sequence number used to match the response below.
        DialogueEntry entry = record.createContinuePassiveEntry(firstEntry, 15000, sendStatusFrame);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        entry.verdictList.add(transactionSequenceVerdict);
        frameSequenceVerdict.next.add(entry);
        DialogueVerdict statusHandler = new DialogueVerdict("LQI Response handler",
                        ZigbeeNetworkBuilder::zDOStatusHandler);
        entry.verdictList.add(statusHandler);

        RHAZDOResponseReceived tableResponseFrame = new RHAZDOResponseReceived();
        entry = record.createNextPassiveEntry(statusHandler, connection, 15000, tableResponseFrame);
        // The LQI response is matched by ZDO transaction sequence rather than frame sequence.
        entry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);
        // The request entry is passed as the loop-back target for fetching later pages of the
        // table.
        DialogueVerdict responseVerdict = createLQIResponseHandler(firstEntry);
        entry.verdictList.add(responseVerdict);
        transactionSequenceVerdict.next.add(entry);
        entry = record.createNextNOP(responseVerdict, "End of NeighbourTable Request");
        // A failed send status skips the wait for the response and ends the sequence.
        statusHandler.alt.add(entry);
        return entry;
    }

    /**
     * Checks the ZDO send status; failures and timeouts take the alternate path.
     *
     * @param prev       Event to sequence -> By Definition (container for event object)
     * @param next       Verdict for code execution with normal, expected sequence of events
     * @param alt        Verdict for alternate or possibly exceptional events; typically error handling
     */
    public static void zDOStatusHandler(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        // A send status other than success fails the record and takes alt, which skips waiting for
        // the ZDO response. A timeout also takes alt but does not mark the record failed.
        if (prev.success) {
            RHAZDOSendStatus status = ((RHAZDOSendStatus) prev.resultEventObject.eventObj);
            if (status.getSendStatus().getValue() != ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                // The raw status byte is masked to 0 to 255 so that it can be logged as a
                // StatusEnum.
                StatusEnum statusEnum = new StatusEnum((byte)(status.getSendStatus().getValue() & 0xFF));
                prev.record.LOG.warn("ZDO Entry {} Failed. ZDO Status: {}.", prev, statusEnum);
                prev.record.addToActive(alt);
            } else {
                prev.record.addToActive(next);
            }
        } else {
            prev.record.addToActive(alt);
        }
    }

    /**
     * This function handles the LQI response frame and responds accordingly based on whether
     * all entries have been received. If not the loopback entry will repeat
     * until all entries have been retrieved.
     *
     * @param loopBack request entry that is repeated for the next part of the table
     * @return verdict handling the LQI response
     */
    public DialogueVerdict createLQIResponseHandler(DialogueEntry loopBack) {
        // Handles one page of an LQI (neighbour table) response. Each page adds its entries to the
        // neighbour table stored on the connection. If more entries remain, the page re-queues the
        // request entry with the next start index. When a response fails or times out, nothing is
        // queued from here.
        DialogueVerdict verdict = new DialogueVerdict((previous, next, alt) -> {
            DefaultRecord rec = (DefaultRecord) previous.record;
            // Only a received response is handled; a timeout falls through without queuing either
            // path.
            if (previous.success) {
                /**
                 * LQI response payload: status, total entries, start index, list count, then the entries.
                 */
                int sI = -1;
                RHAZDOResponseReceived zdo = (RHAZDOResponseReceived) previous.resultEventObject.eventObj;
                byte[] payload = zdo.getPayload().getValue(); /** Record Payload */
                // The header is status, total entries, start index and list count, one byte each,
                // so the first entry begins at offset 4.
                final int LQI_HEADER_LENGTH = 4;
                // Each entry takes 22 bytes: 8 extended PAN ID, 8 IEEE address, 2 node ID and 4
                // further single-byte fields. The loop below advances the index by exactly 8 + 8 +
                // 2 + 4 = 22 per entry.
                final int LQI_ENTRY_LENGTH = 22;
                // An empty or null payload is logged and the dialogue carries on along the next
                // path. The record is not marked failed.
                if (payload == null || payload.length == 0) {
                    rec.LOG.error("LQI Response payload is empty.");
                    rec.dialogue.addToActive(next);
                    return;
                }
                // Byte 0 is the status, so parsing of the header starts at offset 1.
                int index = 1;
                if (payload[0] == ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode()) {
                    // With a success status, at least the 4 header bytes must be present before
                    // total, start index and count are read.
                    if (payload.length < LQI_HEADER_LENGTH) {
                        rec.LOG.error("LQI Response payload length {} is too short.", payload.length);
                        rec.dialogue.addToActive(next);
                        return;
                    }
                    int totalEntries = payload[index] & 0xFF;
                    index++;
                    int startIndex = payload[index] & 0xFF;
                    index++;
                    int listCount = payload[index] & 0xFF;
                    // This rejects a page whose count promises more entries than the payload
                    // holds. For example, a count of 3 needs at least 4 + 3 * 22 = 70 bytes. A
                    // shorter payload is logged and the dialogue moves on without reading any
                    // entry.
                    if (payload.length < LQI_HEADER_LENGTH + listCount * LQI_ENTRY_LENGTH) {
                        rec.LOG.error("LQI Response payload length {} is too short for {} entries.", payload.length, listCount);
                        rec.dialogue.addToActive(next);
                        return;
                    }

                    /** Retrieve local neighbourtable first. */
                    HashMap<NodeId, IEEEAddress> neighbourtable = (HashMap<NodeId, IEEEAddress>) rec.getProperty(previous.connection, ZigbeeNetworkBuilder.NEIGHBOURTABLE_FIELD).orElse(new HashMap<NodeId, IEEEAddress>());
                    // This list is read from the record's properties, or a new empty list is used
                    // when none is stored.
                    List<NodeId> nodeIdList = (List<NodeId>) rec.getProperty(rec, "nodeIdlist").orElse(new LinkedList<NodeId>());
                    /** Skip over the list count and move onto the list. */
                    index++;
                    for (int i = 0; i < listCount; i++) {
                        // The first 8 bytes of the entry are the extended PAN ID. They are copied
                        // but not kept, since the next copy replaces them.
                        byte[] temp = Arrays.copyOfRange(payload, index, index + 8);
                        index += 8; // Extended PanId
                        // Bytes 8 to 15 of the entry hold the neighbour's IEEE address.
                        temp = Arrays.copyOfRange(payload, index, index + 8);
                        index += 8;
                        IEEEAddress ieeeAddress = new IEEEAddress(temp);
                        // Bytes 16 and 17 of the entry hold the neighbour's node ID.
                        temp = Arrays.copyOfRange(payload, index, index + 2);
                        index += 2;
                        NodeId nodeId = new NodeId(temp);

                        // Skip the remaining fields of the entry.
                        index++;
                        // These four increments step over the entry's last four single-byte
                        // fields. Together with the skip above they keep the index aligned on the
                        // 22-byte entry boundary.
                        index++;
                        index++;
                        index++;

                        // Map.put returns the previous address for a node ID already in the table.
                        // The duplicate is logged, and the address from this page replaces the
                        // earlier one.
                        if(neighbourtable.put(nodeId, ieeeAddress) != null){
                            rec.LOG.error("Duplicate NodeId {} in neighbour table.", nodeId);
                        }
                        // Node IDs are appended in the order they arrive, so a duplicate appears
                        // in this list more than once.
                        nodeIdList.add(nodeId);
                    }
                    /** Check if last entry or keep going. */
                    if (startIndex + listCount < totalEntries) {
                        /** Retry Original payload send. */
                        sI = (startIndex & 0xFF) + (listCount & 0xFF);
                        // Paging example: start index 0, count 3 and total 5 give a next start
                        // index of 3. The payload of the original request frame is rewritten in
                        // place, so the re-sent request asks for the rest of the table.
                        RHASendZDOUnicast unicast = (RHASendZDOUnicast) loopBack.operand;
                        OctetString os = unicast.getPayload();
                        os.setValue(new byte[]{(byte)(sI & 0xFF)});
                        unicast.setPayload(os);
                        // Every entry from the request up to this response is reset so that the
                        // loop can run again. Without the reset, the entries already completed
                        // would not be replayed.
                        DialogueUtilities.resetAllOnPath(loopBack, previous);
                        rec.dialogue.addToActive(loopBack);
                    } else {
                        /** Continue onto next event. */
                        rec.dialogue.addToActive(next);
                    }
                } else {
                    // A non-success LQI status is only logged; the dialogue continues on next and
                    // the record's status is left unchanged. When the status byte maps to no known
                    // enumeration, an empty name is printed.
                    ZigBee.ZDPEnumerations zdoStatus = ZigBee.ZDPEnumerations.getInstance(payload[0]);
                    String statusString = zdoStatus != null ? zdoStatus.toString() : "";
                    previous.record.LOG.info("LQI Response status {} {}", String.format("0x%02X", (byte)(payload[0] & 0x0ff)), statusString);
                    /** Continue onto next event. */
                    rec.dialogue.addToActive(next);
                }
            }
        });
        return verdict;
    }



    /**
     * This handles a status response for an install code command.
     *
     * @param connection connection the install code information is also stored on
     * @return DialogueVerdict
     */
    private static DialogueVerdict createInstallCodeStatusResponseHandler(MMBEventSupplier connection) {
        // The install-code result is stored before the status is checked, so a failing status is
        // also recorded.
        DialogueVerdict dV = new DialogueVerdict("installCodeStatusResponseHandler", (prev, next, alt) -> {
            DefaultRecord record = (DefaultRecord) prev.record;
            if(prev.success){
                RHAStatusResponse rSR = (RHAStatusResponse)prev.resultEventObject.eventObj;
                StatusEnum status = rSR.getStatus();
                // The same status is stored on both the record and the connection.
                NetworkInstallCodeInfo.setNetworkInstallCodeInfo(record, rSR, record, "NetworkInstallCodeInfo");
                NetworkInstallCodeInfo.setNetworkInstallCodeInfo(record, rSR, connection, "NetworkInstallCodeInfo");
                if(status.getValue() == StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()){
                    record.LOG.debug("Status Response Status {}", status.toString());
                    record.dialogue.addToActive(next);
                }
                else {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.LOG.error("Status Response Status {}", status.toString());
                    record.dialogue.addToActive(alt);
                }
            }
            else {
                // A missing status response counts as success, and the dialogue continues on next
                // without failing the record.
                record.LOG.info("Status Response Handler TIMED OUT");
                record.dialogue.addToActive(next);
            }
        });
        return dV;
    }

    /**
     * Handle a response that may or may not be seen back in the context.
     * A timeout continues on the next path.
     * @return DialogueVerdict
     */
    private static DialogueVerdict createOptionalStatusResponseHandler() {
        // The device may not send this status frame. A timeout therefore continues on next, and
        // only a received non-success status fails the record and takes alt.
        DialogueVerdict dV = new DialogueVerdict("optionalStatusResponseHandler", (prev, next, alt) -> {
            DialogueRecord record = prev.record;
            if(prev.success){
                RHAStatusResponse rSR = (RHAStatusResponse)prev.resultEventObject.eventObj;
                StatusEnum status = rSR.getStatus();
                if(status.getValue() == StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()){
                    record.LOG.debug("Optional Status Response Status {}", status.toString());
                    record.dialogue.addToActive(next);
                }
                else {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.LOG.error("Optional Status Response Status {}", status.toString());
                    record.dialogue.addToActive(alt);
                }
            }
            else {
                // Logged at info level because a timeout here is expected and not an error.
                record.LOG.info("Optional Status Response Handler TIMED OUT");
                record.dialogue.addToActive(next);
            }
        });
        return dV;
    }





    //Network Scan.
    private static void handleNetworkScanResponse(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt){
        // Each scan response adds one network and restarts the scan-complete timeout. A long
        // stream of responses therefore does not let the completion wait expire.
        NetworkScanRecord record = (NetworkScanRecord) prev.record;
        if(prev.success){
            RHANetworkScanResponse rNSResp = (RHANetworkScanResponse) prev.resultEventObject.eventObj;
            record.addNetwork(rNSResp);
            // This entry queues nothing itself on success. The loop-back verdict that follows
            // re-arms it for the next response.
            record.resetTimeToScanCompleteTimeout();
        }
        else if (record.isScanComplete()){
            // A timeout on the response wait ends the loop only once the scan is complete.
            // Otherwise no path is queued from here.
            record.dialogue.addToActive(next);
        }
    }



    /**
     * The next path is always taken. Only a busy or unable-to-start status marks the record
     * FAILED.
     */
    private static void handleNetworkScanComplete(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        NetworkScanRecord record = (NetworkScanRecord) prev.record;
        if(prev.success) {
            RHANetworkScanComplete rNSC = (RHANetworkScanComplete) prev.resultEventObject.eventObj;
            byte status = rNSC.getScanStatus().getCode();
            if (status == ScanStatusEnum.ConcreteScanStatusEnum.SCAN_COMPLETED_SUCCESSFULLY.getCode()) {
                record.LOG.debug("Network Scan completed successfully.");
            } else if (status == ScanStatusEnum.ConcreteScanStatusEnum.BUSY_OR_UNABLE_TO_INITIATE_SCAN.getCode()) {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.LOG.error("Busy or unable to initiate scan for networks.");
            } else {
                // An unknown scan status is only logged and the record's status is left as it is.
                record.LOG.error("Invalid NetworkScanComplete status found {}", status);
            }
        }
        record.dialogue.addToActive(next);
    }

    //Network.
    private static boolean matchNetworkStatusUp(DialogueEntry exp, MMBEventObject res){
        // Used as a match action: a network status frame that is not NETWORK_UP does not count as
        // the expected response. The entry keeps waiting until a matching frame arrives or its
        // timeout expires.
        RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) res.eventObj;
        NetworkStateEnum state = rNSR.getNetworkState();
        exp.record.LOG.debug("Network state {}.", state);
        return state.getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode();
    }

    /**
     * Only a NETWORK_DOWN status frame satisfies this match, which is how the leave sequence waits
     * for the device to report that it has left.
     */
    private static boolean matchNetworkStatusDown(DialogueEntry exp, MMBEventObject res){
        RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) res.eventObj;
        NetworkStateEnum state = rNSR.getNetworkState();
        exp.record.LOG.debug("Network state {}.", state);
        return state.getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode();
    }

    /**
     * Accepts only NETWORK_UP or NETWORK_DOWN. Frames with any other state are ignored and the
     * entry keeps waiting.
     */
    private static boolean matchNetworkStatusUpOrDown(DialogueEntry exp, MMBEventObject res){
        RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) res.eventObj;
        NetworkStateEnum state = rNSR.getNetworkState();
        exp.record.LOG.debug("Network state {}.", state);
        return state.getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode() || state.getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode();
    }

    /**
     * This handler stores the reported node ID and network info and continues on next. A timeout
     * marks the record FAILED and takes alt.
     */
    private DialogueVerdict createNetworkStatusResponseHandler(MMBEventSupplier connection) {
        return new DialogueVerdict("NetworkStatusResponseHandler", (prev, next, alt) -> {
            DefaultRecord record = (DefaultRecord) prev.record;
            if (prev.success){
                RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) prev.resultEventObject.eventObj;
                // The stored NodeId object is updated in place rather than replaced.
                NodeId nodeId = (NodeId) record.getProperty(connection, NODEID_FIELD).orElse(new NodeId());
                nodeId.setValue(rNSR.getNodeID().getValue());
                record.storeProperty(nodeId, connection, "nodeid");
                // Network info goes onto the connection so that later dialogues on the same
                // connection can read it.
                record.storeProperty(new NetworkInfo(rNSR), connection, "NetworkInfo");
                // Store the network data into the record as well.
                record.storeProperty(new NetworkInfo(rNSR), record, "NetworkInfo");
                record.dialogue.addToActive(next);
            } else {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.dialogue.addToActive(alt);
            }
        });
    }

    /**
     * This handler forks on the current state. NETWORK_DOWN takes next, which runs the form or
     * join command. NETWORK_UP takes alt, which skips straight to the end entry.
     */
    private DialogueVerdict createNetworkStatusResponseHandler_withNetworkUpPath(MMBEventSupplier connection) {
        return new DialogueVerdict("createNetworkStatusResponseHandler_withNetworkUpPath", (prev, next, alt) -> {
            DefaultRecord record = (DefaultRecord) prev.record;
            NetworkInfo networkInfo;
            // The NodeId object already stored for the connection is reused and updated in place,
            // so any holder of it sees the new value.
            NodeId nodeId = (NodeId) record.getProperty(connection, NODEID_FIELD).orElse(new NodeId());

            if (prev.success) {
                RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) prev.resultEventObject.eventObj;
                nodeId.setValue(rNSR.getNodeID().getValue());
                networkInfo = new NetworkInfo(rNSR);
                // A state that is neither down nor up queues no path. The matcher on the entry
                // normally prevents that case from reaching here.
                if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()) {
                    record.dialogue.addToActive(next);
                }
                else if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
                    record.dialogue.addToActive(alt);
                }
            } else {
                // On a timeout, an empty NetworkInfo is stored and the record is marked FAILED.
                // The stored node ID keeps its previous value.
                networkInfo = new NetworkInfo();
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.dialogue.addToActive(alt);
            }
            // The node ID and network info are stored on every outcome, on both the connection and
            // the record. The key "nodeid" is the same as NODEID_FIELD.
            record.storeProperty(nodeId, connection, "nodeid");
            record.storeProperty(networkInfo, connection, "NetworkInfo");
            record.storeProperty(networkInfo, record, "NetworkInfo");
        });
    }

    /**
     * A security policy response is stored on both the record and the connection under the same
     * key. A timeout fails the record.
     */
    private static DialogueVerdict createNetworkSecurityPolicyResponseHandler(MMBEventSupplier connection) {
        return new DialogueVerdict("NetworkSecurityPolicyResponseHandler", (prev, next, alt) -> {
            DefaultRecord record = (DefaultRecord) prev.record;
            if (prev.success){
                RHATrustCenterSecurityPolicyResponse rSPResp = (RHATrustCenterSecurityPolicyResponse) prev.resultEventObject.eventObj;
                NetworkSecurityPolicyInfo.setNetworkSecurityPolicyInfo(record, rSPResp, record, "NetworkSecurityPolicyInfo");
                NetworkSecurityPolicyInfo.setNetworkSecurityPolicyInfo(record, rSPResp, connection, "NetworkSecurityPolicyInfo");
                record.dialogue.addToActive(next);
            } else {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.dialogue.addToActive(alt);
            }
        });
    }

    private static DialogueVerdict createLatencyResponseHandler(MMBEventSupplier connection) {
        return new DialogueVerdict("LatencyResponseHandler", (prev, next, alt) -> {
            DefaultRecord record = (DefaultRecord) prev.record;
            if (prev.success){
                RHALatencyResponse rLResp = (RHALatencyResponse) prev.resultEventObject.eventObj;
                LatencyInfo.setLatencyInfo(record, rLResp, record, "latencyinfo");
                // On the connection, the latency info is also keyed by the responding target node
                // ID. This keeps results for different nodes apart.
                LatencyInfo.setLatencyInfo(record, rLResp, connection, rLResp.getTargetNodeID(), "latencyinfo");
                record.dialogue.addToActive(next);
            } else {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.dialogue.addToActive(alt);
            }
        });
    }

    /**
     * When the requested duration is 0, only a status whose permit-join time is exactly 0 matches,
     * which confirms joining is closed. For any other duration, any non-zero time matches, so the
     * device's reported remaining time need not equal the requested value. For example, a request
     * of 180 matches a reported time of 175.
     */
    private static DialogueEntryMatch createMatchPermitJoinEnabled(int duration) {
        return (exp, result) -> {
            final RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) result.eventObj;
            // This branch is needed because a closing request would never match the "greater than
            // zero" test below.
            if (0 == duration) {
                return rNSR.getPermitJoinTime().getValue() == duration;
            }
            return rNSR.getPermitJoinTime().getValue() > 0;
        };
    }
}
