/*
 * Builds dialogue graphs that drive a serial-attached Zigbee device through network tasks:
 * scanning for networks, reading network status, forming, joining or leaving a network, opening
 * permit-join, and sending a ZDO leave request to another node. Each public method creates a
 * record, chains entries and attaches verdicts whose actions choose a queue, next or alt, to put
 * into the active set. Entries are created with true when they hold a request and with false when
 * they wait up to a timeout in milliseconds for a matching frame. Results gather in the record
 * (network info, scan list, status, error message) and reach the caller through the callback at
 * the ending step. Static helpers supply the match predicates and verdict actions that several of
 * these dialogues share.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueEntryMatch;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueUtilities;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import com.telnoren.rapidconnectdevice.NetworkInfo;
import com.telnoren.rapidconnectdevice.zcl.ZigBee;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanComplete;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanRequest;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanResponse;
import com.telnoren.serial.rha.networkcomissioning.RHAFormNetwork;
import com.telnoren.serial.rha.networkcomissioning.RHAJoinNetwork;
import com.telnoren.serial.rha.networkcomissioning.RHALeaveNetwork;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusRequest;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;
import com.telnoren.serial.rha.networkcomissioning.RHAPermitJoin;
import com.telnoren.serial.rha.networkcomissioning.RHATrustCenterDeviceUpdate;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.rha.zdomessages.RHASendZDOUnicast;
import com.telnoren.serial.rha.zdomessages.RHAZDOSendStatus;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.DeviceUpdateEventEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.ScanDurationEnum;
import com.telnoren.serial.types.ScanStatusEnum;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt8;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * Every builder gets a dialogue id from the inherited getId, using an operation tag plus the
 * source name and, for some, the arguments. Each call returns a fresh record whose graph shares no
 * entries with other calls.
 */
public class ZigbeeNetworkManager extends DialogueBuilder {

    /**
     * Response timeout in milliseconds used for status and ZDO replies. Joining instead uses the
     * caller's timeout, and scan replies use NetworkScanRecord.SCAN_TIMEOUT.
     */
    private static final int DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS = 15000;
    private static final byte ZDO_UNICAST_RESPONSE_OPTIONS = (byte) 0x00;
    /**
     * The ZDO send status that counts as success; any other value fails the leave request in
     * zdoNetworkLeave.
     */
    private static final byte ZDO_SEND_STATUS_SUCCESS = (byte) 0x00;

    /**
     * Sends a scan request, waits for an optional status reply, then collects scan responses and
     * one scan-complete frame before reaching a shared ending entry. The scan-response entry and
     * the scan-complete entry are both created off the first entry, and each has its own 5000 ms
     * timeout.
     */
    public NetworkScanRecord scanForNetworks(DeviceConnection connection, Bitmap32 channelMask,
                                             ScanDurationEnum scanDuration,
                                             DefaultRecordCallback<NetworkScanRecord> callback) {
        String id = getId("SCAN_NETWORKS", connection.getSourceName(), channelMask, scanDuration);
        NetworkScanRecord record = new NetworkScanRecord(id, callback);

        RHANetworkScanRequest rNSR = new RHANetworkScanRequest();
        rNSR.setChannelMask(channelMask);
        rNSR.setScanDuration(scanDuration);
        DialogueEntry firstEntry = record.createEntryAtStart(connection, true, 0, rNSR);

        // The forwarded frame sequence pairs with matchFrameSequence on the status entry, so only
        // a status reply with the same sequence is accepted.
        DialogueVerdict forwardFrameSequence = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(forwardFrameSequence);

        RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
        DialogueEntry entry = record.createNextEntry(firstEntry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, optionalStatusResponse);
        forwardFrameSequence.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        // On SUCCESS the status verdict continues; on another status the record is marked FAILED
        // and the alt branch leads to the ending entry. A timeout also continues, because the
        // reply is optional.
        DialogueVerdict statusResponseVerdict = createOptionalStatusResponseHandler();
        entry.verdictList.add(statusResponseVerdict);

        RHANetworkScanResponse rNSResp = new RHANetworkScanResponse();
        DialogueEntry scanResponseEntry = record.createNextEntry(firstEntry, connection, false, NetworkScanRecord.SCAN_TIMEOUT, rNSResp);
        // Each matched scan response is turned into a NetworkInfo and appended to scanResults in
        // arrival order.
        DialogueVerdict networkScanResponseVerdict = new DialogueVerdict(ZigbeeNetworkManager::handleNetworkScanResponse);
        scanResponseEntry.verdictList.add(networkScanResponseVerdict);
        // The loop-back verdict puts the same scan-response entry back, so several responses can
        // be collected one after another. When none arrives within SCAN_TIMEOUT,
        // handleNetworkScanResponse goes on only if the scan-complete entry has already resolved.
        DialogueVerdict loopBackVerdict = new DialogueVerdict(DialogueUtilities::loopBackAction);
        scanResponseEntry.verdictList.add(loopBackVerdict);
        loopBackVerdict.next.add(scanResponseEntry);

        RHANetworkScanComplete rNSC = new RHANetworkScanComplete();
        DialogueEntry scanCompleteEntry = record.createNextEntry(firstEntry, connection, false, NetworkScanRecord.SCAN_TIMEOUT, rNSC);
        // Stored so that handleNetworkScanResponse can flag this entry's timer and test whether it
        // has resolved.
        record.scanCompleteEntry = scanCompleteEntry;
        DialogueVerdict networkScanCompleteVerdict = new DialogueVerdict(ZigbeeNetworkManager::handleNetworkScanComplete);
        scanCompleteEntry.verdictList.add(networkScanCompleteVerdict);

        // One ending entry is shared by the scan-response timeout path, both branches of the
        // scan-complete verdict and a failed optional status reply, so the callback is reached
        // from any of them.
        entry = record.createNextEntry(networkScanCompleteVerdict, connection, true, 0, null);
        networkScanResponseVerdict.next.add(entry);
        networkScanCompleteVerdict.alt.add(entry);
        statusResponseVerdict.alt.add(entry); // optional status response reported a failure

        entry.verdictList.add(record.useEndingVerdict());

        return record;
    }

    /**
     * Sends a status request and waits up to 15 s for the matching reply.
     * handleNetworkStatusResponse stores the network info, or marks the record FAILED with an
     * empty NetworkInfo on timeout, before the ending verdict.
     */
    public NetworkRecord getNetworkStatus(DeviceConnection connection, DefaultRecordCallback<NetworkRecord> callback) {
        String id = getId("GET_NETWORK_STATUS", connection.getSourceName());
        NetworkRecord record = new NetworkRecord(id, callback);

        RHANetworkStatusRequest rNS = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createEntryAtStart(connection, true, 0, rNS);

        // Carries the request's frame sequence forward so that matchFrameSequence on the response
        // entry ties the reply to this request.
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        entry = record.createNextEntryWithFailureHandler(entry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, rNSR);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        // Added before the ending verdict, so the record holds the network info by the time the
        // ending verdict runs.
        entry.verdictList.add(new DialogueVerdict(ZigbeeNetworkManager::handleNetworkStatusResponse));

        entry.verdictList.add(record.useEndingVerdict());

        return record;

    }

    /**
     * Checks the network state first and forms a network only when it is down. If it is already
     * up, the current network info is kept and the dialogue jumps to the end without sending the
     * form command.
     */
    public NetworkRecord formNetwork(DeviceConnection connection, Bitmap32 channelMask, DefaultRecordCallback<NetworkRecord> callback) {
        String id = getId("FORM_NETWORK", connection.getSourceName(), channelMask);
        NetworkRecord record = new NetworkRecord(id, callback);

        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createEntryAtStart(connection, true, 0, networkStatusRequest);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextEntry(entry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, networkStatusResponse);
        // Accepts only a status reply reporting up or down; a reply with any other state doesn't
        // satisfy this entry.
        entry.matchActions.add(ZigbeeNetworkManager::matchNetworkStatusUpOrDown);

        // NETWORK_DOWN queues next, which sends the form command; NETWORK_UP queues alt, which is
        // the ending entry. On timeout the record becomes FAILED with an empty NetworkInfo and
        // also goes to the end. The matcher admits only those two states, so the success branch
        // never falls past both tests.
        DialogueVerdict networkStatusResponseVerdict = new DialogueVerdict("handleNetworkStatusResponse");
        networkStatusResponseVerdict.verdictAction = (DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) -> {
            NetworkRecord networkRecord = (NetworkRecord) prev.record;
            if (prev.success) {
                RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) prev.resultEventObject.eventObj;
                record.setNetwork(rNSR);
                if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()) {
                    networkRecord.dialogue.addToActive(next);
                } else if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
                    networkRecord.dialogue.addToActive(alt);
                }
            } else {
                networkRecord.status = DialogueRecord.DialogueStatusEnum.FAILED;
                networkRecord.networkInfo = new NetworkInfo();
                networkRecord.dialogue.addToActive(alt);
            }
        };
        entry.verdictList.add(networkStatusResponseVerdict);

        RHAFormNetwork formNetwork = new RHAFormNetwork();
        formNetwork.setChannelMask(channelMask);
        Bitmap8 autoOptions = new Bitmap8(new byte[]{3});
        formNetwork.setAutoOptions(autoOptions);
        // Created from the verdict, so its next queue leads to the form command only in the
        // NETWORK_DOWN case.
        entry = record.createNextEntry(networkStatusResponseVerdict, connection, true, 0, formNetwork);

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        entry = record.createNextEntry(entry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, rNSR);
        // After the form command, only a reply reporting NETWORK_UP is accepted within 15 s. A
        // timeout there marks the record FAILED and takes alt to the end.
        entry.matchActions.add(ZigbeeNetworkManager::matchNetworkStatusUp);
        DialogueVerdict formNetworkStatusVerdict = new DialogueVerdict("formNetworkStatusVerdict",
                ZigbeeNetworkManager::handleNetworkStatusResponse);
        entry.verdictList.add(formNetworkStatusVerdict);

        // The ending entry is shared by the already-up branch, the pre-check timeout, the
        // post-form timeout and the normal path.
        entry = record.createNextEntry(entry, connection, true, 0, null);
        networkStatusResponseVerdict.alt.add(entry);
        formNetworkStatusVerdict.alt.add(entry);

        entry.verdictList.add(record.useEndingVerdict());

        return record;
    }

    /**
     * Follows the same pattern as formNetwork, but sends a join command when the network is down.
     * The caller's joinNetworkTimeoutMS bounds the wait for the NETWORK_UP reply, since joining
     * may take longer than the fixed 15 s.
     */
    public NetworkRecord joinNetwork(DeviceConnection connection, Bitmap32 channelMask, int joinNetworkTimeoutMS,
                                     DefaultRecordCallback<NetworkRecord> callback) {
        String id = getId("JOIN_NETWORK", connection.getSourceName(), channelMask);
        NetworkRecord record = new NetworkRecord(id, callback);

        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createEntryAtStart(connection, true, 0, networkStatusRequest);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextEntry(entry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, networkStatusResponse);
        entry.matchActions.add(ZigbeeNetworkManager::matchNetworkStatusUpOrDown);

        // A down network leads on to the join command; an up network ends the dialogue with the
        // current info stored; a timeout sets FAILED with an empty NetworkInfo.
        DialogueVerdict networkStatusResponseVerdict = new DialogueVerdict("handleNetworkStatusResponse");
        networkStatusResponseVerdict.verdictAction = (DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) -> {
            NetworkRecord networkRecord = (NetworkRecord) prev.record;
            if (prev.success) {
                RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) prev.resultEventObject.eventObj;
                record.setNetwork(rNSR);
                if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()) {
                    networkRecord.dialogue.addToActive(next);
                } else if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
                    networkRecord.dialogue.addToActive(alt);
                }
            } else {
                networkRecord.status = DialogueRecord.DialogueStatusEnum.FAILED;
                networkRecord.networkInfo = new NetworkInfo();
                networkRecord.dialogue.addToActive(alt);
            }
        };
        entry.verdictList.add(networkStatusResponseVerdict);

        RHAJoinNetwork joinNetwork = new RHAJoinNetwork();
        joinNetwork.setChannelMask(channelMask);
        Bitmap8 autoOptions = new Bitmap8(new byte[]{3});
        joinNetwork.setAutoOptions(autoOptions);
        entry = record.createNextEntry(networkStatusResponseVerdict, connection, true, 0, joinNetwork);

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        // If no NETWORK_UP reply arrives within joinNetworkTimeoutMS, handleNetworkStatusResponse
        // marks the record FAILED and takes alt to the ending entry.
        entry = record.createNextEntry(entry, connection, false, joinNetworkTimeoutMS, rNSR);
        entry.matchActions.add(ZigbeeNetworkManager::matchNetworkStatusUp);
        DialogueVerdict formNetworkStatusVerdict = new DialogueVerdict("joinNetworkStatusVerdict",
                ZigbeeNetworkManager::handleNetworkStatusResponse);
        entry.verdictList.add(formNetworkStatusVerdict);

        entry = record.createNextEntry(entry, connection, true, 0, null);
        networkStatusResponseVerdict.alt.add(entry);
        formNetworkStatusVerdict.alt.add(entry);

        entry.verdictList.add(record.useEndingVerdict());

        return record;
    }

    /**
     * Mirrors formNetwork with the states swapped: the leave command is sent only when the network
     * is up, and a network that is already down ends at once with its info stored.
     */
    public NetworkRecord leaveNetwork(DeviceConnection connection, DefaultRecordCallback<NetworkRecord> callback) {
        String id = getId("LEAVE_NETWORK", connection.getSourceName());
        NetworkRecord record = new NetworkRecord(id, callback);

        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        DialogueEntry entry = record.createEntryAtStart(connection, true, 0, networkStatusRequest);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextEntry(entry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, networkStatusResponse);
        entry.matchActions.add(ZigbeeNetworkManager::matchNetworkStatusUpOrDown);

        DialogueVerdict networkStatusResponseVerdict = new DialogueVerdict("handleNetworkStatusResponse");
        // NETWORK_UP queues next, which sends the leave command. NETWORK_DOWN queues alt, because
        // there is nothing to leave.
        networkStatusResponseVerdict.verdictAction = (DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) -> {
            NetworkRecord networkRecord = (NetworkRecord) prev.record;
            if (prev.success) {
                RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) prev.resultEventObject.eventObj;
                record.setNetwork(rNSR);
                if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
                    networkRecord.dialogue.addToActive(next);
                } else if (rNSR.getNetworkState().getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()) {
                    networkRecord.dialogue.addToActive(alt);
                }
            } else {
                networkRecord.status = DialogueRecord.DialogueStatusEnum.FAILED;
                networkRecord.networkInfo = new NetworkInfo();
                networkRecord.dialogue.addToActive(alt);
            }
        };
        entry.verdictList.add(networkStatusResponseVerdict);

        RHALeaveNetwork leaveNetwork = new RHALeaveNetwork();
        entry = record.createNextEntry(networkStatusResponseVerdict, connection, true, 0, leaveNetwork);

        RHANetworkStatusResponse rNSR = new RHANetworkStatusResponse();
        entry = record.createNextEntry(entry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, rNSR);
        // After the leave command, only a reply reporting NETWORK_DOWN within 15 s completes the
        // dialogue; a timeout marks it FAILED.
        entry.matchActions.add(ZigbeeNetworkManager::matchNetworkStatusDown);
        DialogueVerdict leaveNetworkStatusVerdict = new DialogueVerdict("leaveNetworkStatusVerdict",
                ZigbeeNetworkManager::handleNetworkStatusResponse);
        entry.verdictList.add(leaveNetworkStatusVerdict);

        entry = record.createNextEntry(entry, connection, true, 0, null);
        networkStatusResponseVerdict.alt.add(entry);
        leaveNetworkStatusVerdict.alt.add(entry);

        entry.verdictList.add(record.useEndingVerdict());

        return record;
    }

    /**
     * Sends permit-join with the given duration, then reads the network status to confirm that
     * permit-join took the expected state. A status reply that isn't SUCCESS skips the check and
     * ends the dialogue as FAILED.
     */
    public NetworkRecord openPermitJoin(DeviceConnection connection, UInt8 permitJoinDuration
            , DefaultRecordCallback<NetworkRecord> callback) {
        String id = getId("OPEN_PERMIT_JOIN", connection.getSourceName());
        NetworkRecord record = new NetworkRecord(id, callback);

        RHAPermitJoin permitJoin = new RHAPermitJoin();
        permitJoin.setJoinDuration(permitJoinDuration);
        DialogueEntry firstEntry = record.createEntryAtStart(connection, true, 0, permitJoin);

        // Lets the status entry below accept only the status reply carrying the permit-join
        // frame's sequence.
        DialogueVerdict permitJoinSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(permitJoinSequenceVerdict);

        RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
        DialogueEntry entry = record.createNextEntry(firstEntry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, optionalStatusResponse);
        permitJoinSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        DialogueVerdict statusResponseVerdict = createOptionalStatusResponseHandler();
        entry.verdictList.add(statusResponseVerdict);

        RHANetworkStatusRequest networkStatusRequest = new RHANetworkStatusRequest();
        // The status request is created off the first entry, after the optional status entry; its
        // fourth argument is 10 rather than the 0 used by the other request entries.
        entry = record.createNextEntry(firstEntry, connection, true, 10, networkStatusRequest);

        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);

        RHANetworkStatusResponse networkStatusResponse = new RHANetworkStatusResponse();
        entry = record.createNextEntry(entry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, networkStatusResponse);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        // The reply must carry the request's frame sequence and a permit-join time that fits the
        // duration. For example, a duration of 60 accepts any time above 0, such as 45, while a
        // duration of 0 accepts only 0.
        entry.matchActions.add(createMatchPermitJoinEnabled(permitJoinDuration.getValue()));
        DialogueVerdict networkStatusResponseVerdict = new DialogueVerdict("handleNetworkStatusResponse",
                ZigbeeNetworkManager::handleNetworkStatusResponse);
        entry.verdictList.add(networkStatusResponseVerdict);

        // One ending entry is reached from the status verdict's next and alt and from a failed
        // optional status reply.
        entry = record.createNextEntry(networkStatusResponseVerdict, connection, true, 0, null);
        networkStatusResponseVerdict.alt.add(entry);
        statusResponseVerdict.alt.add(entry);

        entry.verdictList.add(record.useEndingVerdict());

        return record;
    }

    /**
     * Sends a ZDO leave request to one node, checks the ZDO send status, then waits for the
     * trust-center update reporting that the same node id and EUI64 left the network. The result
     * reaches the caller through the Consumer rather than a record callback, on success and on
     * failure alike.
     */
    public LeaveRequestRecord zdoNetworkLeave(DeviceConnection connection,
                                              NodeId destinationNodeId,
                                              IEEEAddress destinationAddress
            , PropertyChangeListener propertyChangeListener,
                                              Consumer<LeaveRequestRecord> callBack) {
        // Unlike the other builders, this id has no operation tag; it is built from the source
        // name and the node id alone.
        String id = getId(connection.getSourceName(), destinationNodeId.toString());

        // The verdict is handed to the record before its action is set; the lambda can still use
        // record because it is assigned just below.
        DialogueVerdict onFailure = new DialogueVerdict();
        LeaveRequestRecord record = new LeaveRequestRecord(id, onFailure, propertyChangeListener);

        // Acts only when an entry has failed to receive its frame. It marks the record FAILED,
        // names the missing frame's class in the error message, finishes the dialogue and invokes
        // the callback, if one was given.
        onFailure.verdictAction = (DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) -> {

            if (!prev.success) { // timeout occurred
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                prev.record.LOG.error("Timeout error in {} failed on {} frame", prev.record.id, prev.operand.getClass().getSimpleName());
                record.setErrorMessage("Timeout - Failed to receive: " + prev.operand.getClass().getSimpleName());
                prev.record.dialogue.finish();
                if (callBack != null) {
                    callBack.accept(record);
                }
            }
        };

        DialogueEntry firstEntry = null;
        DialogueEntry entry = null;

        // Created before the first entry so it can be attached once the request exists.
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();

        RHASendZDOUnicast leaveRequest = new RHASendZDOUnicast();
        leaveRequest.setDestinationNodeID(destinationNodeId);
        leaveRequest.setZDOCommandID(ZigBee.ZDPCommand.LEAVE_REQUEST.getID());
        leaveRequest.setOptions(new Bitmap8(new byte[]{ZDO_UNICAST_RESPONSE_OPTIONS}));
        // The leave payload is the target's EUI64 followed by one options byte of 0x00; an 8-byte
        // EUI64 gives a 9-byte payload.
        byte[] eui64BA = destinationAddress.getValue();
        byte[] leaveOptions = new byte[]{(byte) 0x00};
        byte[] payload = new byte[eui64BA.length + leaveOptions.length];
        System.arraycopy(eui64BA, 0, payload, 0, eui64BA.length);
        System.arraycopy(leaveOptions, 0, payload, eui64BA.length, leaveOptions.length);

        OctetString os = new OctetString();
        os.setValue(payload);
        leaveRequest.setPayload(os);
        firstEntry = record.createEntryAtStart(connection, true, 0, leaveRequest);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        firstEntry.verdictList.add(frameSequenceVerdict);

        RHAZDOSendStatus status = new RHAZDOSendStatus();
        // Added to the send-status entry ahead of the status verdict, so it sits earlier in that
        // entry's verdict list.
        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        entry = DialogueUtils._createNextEntry(firstEntry, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, status, connection, record);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        entry.verdictList.add(transactionSequenceVerdict);
        frameSequenceVerdict.next.add(entry);

        DialogueVerdict statusResponseVerdict = new DialogueVerdict();
        // A non-zero send status marks the record FAILED, finishes the dialogue and reports the
        // code in hex; a status of 5 gives "Send Status Failed -0x05". A zero status sets SUCCESS
        // before the trust-center update arrives. Nothing is done if the entry failed or its event
        // isn't an RHAZDOSendStatus.
        statusResponseVerdict.verdictAction = (DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) -> {

            if (prev.success && prev.resultEventObject.eventObj instanceof RHAZDOSendStatus) {
                RHAZDOSendStatus sendStatus = (RHAZDOSendStatus) prev.resultEventObject.eventObj;
                if (sendStatus.getSendStatus().getValue() != ZDO_SEND_STATUS_SUCCESS) {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    prev.record.dialogue.finish();
                    record.setErrorMessage("Send Status Failed -" + String.format("0x%02x", sendStatus.getSendStatus().getValue()));
                    if (callBack != null) {
                        callBack.accept(record);
                    }
                } else {
                    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                }
            }
        };
        entry.verdictList.add(statusResponseVerdict);

        RHATrustCenterDeviceUpdate trustCenterDeviceUpdate = new RHATrustCenterDeviceUpdate();
        entry = record.createNextEntry(entry, connection, false, DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS, trustCenterDeviceUpdate);
        // The cast assumes this entry only sees RHATrustCenterDeviceUpdate events. Only a
        // NETWORK_LEAVE update naming this node id and EUI64 matches.
        entry.matchActions.add((DialogueEntry exp, MMBEventObject res) -> {
            RHATrustCenterDeviceUpdate update = (RHATrustCenterDeviceUpdate) res.eventObj;
            return update.getDeviceUpdateEvent().getCode() == DeviceUpdateEventEnum.ConcreteDeviceUpdateEventEnum.NETWORK_LEAVE.getCode()
                    && update.getNodeID().equals(destinationNodeId)
                    && update.getEUI64().equals(destinationAddress);
        });

        DialogueVerdict trustCenterDeviceUpdateVerdict = new DialogueVerdict();
        trustCenterDeviceUpdateVerdict.verdictAction = (DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) -> {
            if (prev.success) {
                RHATrustCenterDeviceUpdate deviceUpdate = (RHATrustCenterDeviceUpdate) prev.resultEventObject.eventObj;
                // SUCCESS is set only for a leave event that names both the same node id and the
                // same EUI64. An update for another device or another event does not match this
                // entry, so the wait continues until the leave arrives or the timeout fails it.
                if ((deviceUpdate.getDeviceUpdateEvent().getCode() == DeviceUpdateEventEnum.ConcreteDeviceUpdateEventEnum.NETWORK_LEAVE.getCode())
                        && deviceUpdate.getNodeID().equals(destinationNodeId)
                        && deviceUpdate.getEUI64().equals(destinationAddress)) {
                    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                }
            }
        };
        entry.verdictList.add(trustCenterDeviceUpdateVerdict);

        DialogueVerdict endVerdict = new DialogueVerdict();
        // Finishes the dialogue and hands the record to the callback, whatever status it holds.
        endVerdict.verdictAction = (DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) -> {
            prev.record.dialogue.finish();
            if (callBack != null) {
                callBack.accept(record);
            }
        };
        entry.verdictList.add(endVerdict);

        return record;
    }

    /**
     * Builds a new verdict on each call, so each dialogue gets its own instance of this handler.
     */
    private static DialogueVerdict createOptionalStatusResponseHandler() {
        DialogueVerdict dV = new DialogueVerdict("optionalStatusResponseHandler");
        dV.verdictAction = (DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) -> {
            DialogueRecord record = prev.record;
            if (prev.success) {
                RHAStatusResponse rSR = (RHAStatusResponse) prev.resultEventObject.eventObj;
                StatusEnum status = rSR.getStatus();
                if (status.getValue() == StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()) {
                    record.LOG.debug("Optional Status Response Status {}", status.toString());
                    record.dialogue.addToActive(next);
                } else {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.LOG.error("Optional Status Response Status {}", status.toString());
                    record.dialogue.addToActive(alt);
                }
            } else {
                // the status response is optional, so a timeout is not an error
                record.LOG.info("Optional Status Response Handler TIMED OUT");
                record.dialogue.addToActive(next);
            }
        };
        return dV;
    }

    /**
     * Uses the same test as the optional handler, but a timeout goes to alt instead of next, so a
     * missing status reply ends the dialogue.
     */
    private static void statusResponseHandler(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        DialogueRecord record = prev.record;
        if (prev.success) {
            RHAStatusResponse rSR = (RHAStatusResponse) prev.resultEventObject.eventObj;
            StatusEnum status = rSR.getStatus();
            if (status.getValue() == StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()) {
                record.LOG.debug("Response Status {}", status.toString());
                record.dialogue.addToActive(next);
            } else {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.LOG.error("Response Status {}", status.toString());
                record.dialogue.addToActive(alt);
            }
        } else {
            record.dialogue.addToActive(alt);
        }
    }

    /**
     * A received response is stored and the scan-complete entry is flagged through
     * resetTimeToScanCompleteTimeout. Nothing is queued here; the loop-back verdict on the same
     * entry re-arms the wait.
     */
    private static void handleNetworkScanResponse(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        NetworkScanRecord record = (NetworkScanRecord) prev.record;
        if (prev.success) {
            RHANetworkScanResponse rNSResp = (RHANetworkScanResponse) prev.resultEventObject.eventObj;
            record.addNetwork(rNSResp);
            record.resetTimeToScanCompleteTimeout();
        } else { // no further scan responses arrived
            // Only if the scan-complete entry has resolved, by match or by timeout, does the
            // dialogue move on. Otherwise it is left to the scan-complete path.
            if (record.isScanComplete()) { // scan complete entry has already been resolved
                record.dialogue.addToActive(next);
            }
        }
    }

    /**
     * Every call queues next, whether the frame arrived or timed out. Only
     * BUSY_OR_UNABLE_TO_INITIATE_SCAN marks the record FAILED; an unknown status is only logged,
     * and a timeout leaves the status unchanged.
     */
    private static void handleNetworkScanComplete(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        NetworkScanRecord record = (NetworkScanRecord) prev.record;
        if (prev.success) {
            RHANetworkScanComplete rNSC = (RHANetworkScanComplete) prev.resultEventObject.eventObj;
            byte status = rNSC.getScanStatus().getCode();
            if (status == ScanStatusEnum.ConcreteScanStatusEnum.SCAN_COMPLETED_SUCCESSFULLY.getCode()) {
                record.LOG.debug("Network Scan completed successfully.");
            } else if (status == ScanStatusEnum.ConcreteScanStatusEnum.BUSY_OR_UNABLE_TO_INITIATE_SCAN.getCode()) {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.LOG.error("Busy or unable to initiate scan for networks.");
            } else {
                // invalid scan status info
                record.LOG.error("Invalid NetworkScanComplete status found {}", status);
            }
        }
        record.dialogue.addToActive(next);
    }


    /**
     * Logs the state of each candidate reply, then accepts only NETWORK_UP; the cast assumes the
     * entry expects an RHANetworkStatusResponse.
     */
    private static boolean matchNetworkStatusUp(DialogueEntry exp, MMBEventObject res) {
        RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) res.eventObj;
        NetworkStateEnum state = rNSR.getNetworkState();
        exp.record.LOG.debug("Network state {}.", state);
        return state.getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode();
    }

    /**
     * Accepts only NETWORK_DOWN; used after the leave command to confirm the device has left.
     */
    private static boolean matchNetworkStatusDown(DialogueEntry exp, MMBEventObject res) {
        RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) res.eventObj;
        NetworkStateEnum state = rNSR.getNetworkState();
        exp.record.LOG.debug("Network state {}.", state);
        return state.getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode();
    }

    /**
     * Accepts either settled state, so the pre-checks in formNetwork, joinNetwork and leaveNetwork
     * see only up or down.
     */
    private static boolean matchNetworkStatusUpOrDown(DialogueEntry exp, MMBEventObject res) {
        RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) res.eventObj;
        NetworkStateEnum state = rNSR.getNetworkState();
        exp.record.LOG.debug("Network state {}.", state);
        return state.getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()
                || state.getCode() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode();
    }

    /**
     * On success it stores the reply in the record and continues with next. On timeout it sets
     * FAILED and an empty NetworkInfo, so the caller never gets a null networkInfo from this path.
     */
    private static void handleNetworkStatusResponse(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        NetworkRecord record = (NetworkRecord) prev.record;

        if (prev.success) {
            RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) prev.resultEventObject.eventObj;
            record.setNetwork(rNSR);
            record.dialogue.addToActive(next);
        } else {
            // No network state info
            record.status = DialogueRecord.DialogueStatusEnum.FAILED;
            record.networkInfo = new NetworkInfo();
            record.dialogue.addToActive(alt);
        }
    }

    /**
     * A duration of 0 means permit-join should be closed, so only a reported time of exactly 0
     * matches. Any other duration accepts any positive time, since the device's remaining time may
     * already be below the requested value.
     */
    private static DialogueEntryMatch createMatchPermitJoinEnabled(int duration) {
        return (DialogueEntry exp, MMBEventObject result) -> {
            RHANetworkStatusResponse rNSR = (RHANetworkStatusResponse) result.eventObj;
            if (0 == duration) {
                return rNSR.getPermitJoinTime().getValue() == duration;
            }
            return rNSR.getPermitJoinTime().getValue() > 0;
        };
    }

    /**
     * Holds the networks found by one scan and a reference to the scan-complete entry. That entry
     * must be set by scanForNetworks before resetTimeToScanCompleteTimeout or isScanComplete is
     * called.
     */
    public static class NetworkScanRecord extends DefaultRecord {

        /**
         * Timeout in milliseconds for each wait on a scan response and for the scan-complete
         * frame.
         */
        public static final int SCAN_TIMEOUT = 5000;

        /**
         * Filled by addNetwork in arrival order; it stays empty if no response comes before
         * completion.
         */
        public final Collection<NetworkInfo> scanResults = new LinkedList<>();

        public DialogueEntry scanCompleteEntry;

        public NetworkScanRecord(String name, DefaultRecordCallback<NetworkScanRecord> callback) {
            super(name, callback);
        }

        /**
         * Copies channel, short PAN id bytes, LQI, RSSI and the permit-joining flag from one scan
         * response into a new NetworkInfo.
         */
        public void addNetwork(RHANetworkScanResponse rNSR) {
            int channel = rNSR.getChannel().getValue();
            byte[] networkID = rNSR.getShortPANID().getValue();
            int lQI = rNSR.getLQI().getValue();
            int rSSI = rNSR.getRSSI().getValue();
            boolean permittingJoin = rNSR.getPermittingJoining().getValue();
            NetworkInfo info = new NetworkInfo(channel, networkID, lQI, rSSI, permittingJoin);
            scanResults.add(info);
        }

        /**
         * Sets setTime on the scan-complete entry, and is called on each scan response.
         */
        public void resetTimeToScanCompleteTimeout() {
            scanCompleteEntry.setTime = true;
        }

        /**
         * success is null until the scan-complete entry resolves, so this returns true after a
         * match or a timeout alike.
         */
        public boolean isScanComplete() {
            return scanCompleteEntry.success != null;
        }

    }

    /**
     * Result of zdoNetworkLeave. It passes no record callback to the base class, since the outer
     * method calls its own Consumer, and gives the onFailure verdict to the base class instead.
     */
    public static class LeaveRequestRecord extends DefaultRecord {

        /**
         * Null until a timeout or a failed send status sets it; it stays null on success.
         */
        private String mErrorMessage;

        public LeaveRequestRecord(String name
                , DialogueVerdict onFailure
                , PropertyChangeListener propertyChangeListener) {
            super(name, null, onFailure, propertyChangeListener);

        }

        protected void setErrorMessage(String errorMessage) {
            this.mErrorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

}
