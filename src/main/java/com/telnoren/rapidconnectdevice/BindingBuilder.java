package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.Dialogue;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueEntryMatch;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;
import com.telnoren.rapidconnectdevice.zigbee.BindRequestRecord;
import com.telnoren.rapidconnectdevice.zigbee.MgmtBindingTableReqRecord;
import com.telnoren.rapidconnectdevice.zigbee.MultipleMgmtBindingTableReqRecord;
import com.telnoren.rapidconnectdevice.zigbee.PayloadParseException;
import com.telnoren.rapidconnectdevice.zigbee.UnbindRequestRecord;
import com.telnoren.serial.rha.zdomessages.RHASendZDOUnicast;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseTimeout;
import com.telnoren.serial.rha.zdomessages.RHAZDOSendStatus;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeReportPassthroughControl;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import belrarix.zigbee.ZigBee;

/**
 * Creates all binding related Dialogues
 */
public class BindingBuilder extends DialogueBuilder
{
    private final MMBDevice mDevice;

    private static final int BIND_REQ                = 0x0021;
    private static final int BIND_RSP                = 0x8021;
    private static final int UNBIND_REQ              = 0x0022;
    private static final int UNBIND_RSP              = 0x8022;
    private static final int MGMT_BIND_REQ           = 0x0033;
    private static final int MGMT_BIND_RESP          = 0x8033;
    private static final int REQ_RESPONSE_OPTIONS_ZDO_RESPONSE = 0x04;
    /**
     * The timeout given to passive entries waiting for a binding response. Other waits in this
     * class pass 15000 directly.
     */
    private static final int BINDING_RESPONSE_TIMEOUT = 25000;

    public BindingBuilder(MMBDevice device)
    {
        mDevice = device;
    }

    /**
     * Creates the Binding Request Dialogue
     *
     * @param recipientNodeID the node who will receive the binding message
     * @param bindingEntry    the binding entry to bind the to node for communication
     * @param listener        property change for UI binding
     * @param callback        callback for the desired action
     * @return record for the Bind Request
     */
    public BindRequestRecord bindRequest(NodeId recipientNodeID, BindingEntry bindingEntry, PropertyChangeListener listener, DefaultRecordCallback<BindRequestRecord> callback)
    {
        // create ID for failure history
        String id = getId("Bind Request", recipientNodeID, bindingEntry.srcEndpoint, bindingEntry.dstAddr, bindingEntry.dstEndpoint,  bindingEntry.clusterID );
        Dialogue dialogue = new Dialogue(id);
        BindRequestRecord record  = new BindRequestRecord(dialogue, listener, bindingEntry, callback);

        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();

        RHAAttributeReportPassthroughControl passthoughControl = new RHAAttributeReportPassthroughControl();
        passthoughControl.setAttributePassthroughControl(new UInt8((short)0x01));

        // The passthrough control message is sent as the first active entry, before the bind
        // request.
        DialogueEntry entry = record.createActiveEntryAtStart(mDevice.connection, passthoughControl);

        RHASendZDOUnicast bindReq = new RHASendZDOUnicast();
        bindReq.setDestinationNodeID(recipientNodeID);
        bindReq.setZDOCommandID(new UInt16(BIND_REQ));
        bindReq.setOptions(new Bitmap8(new byte[]{REQ_RESPONSE_OPTIONS_ZDO_RESPONSE}));
        bindReq.setTransactionSequenceNumber(new UInt8());
        OctetString payload = new OctetString();
        payload.setValue(bindingEntry.getBytes());
        bindReq.setPayload(payload);

        entry = record.createNextActiveEntry(entry, mDevice.connection, bindReq);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        entry.verdictList.add(frameSequenceVerdict);

        RHAZDOSendStatus  zdoSendStatus = new RHAZDOSendStatus();
        // The send status wait uses 15000, shorter than the response wait.
        entry = record.createNextPassiveEntry(entry, mDevice.connection, 15000, zdoSendStatus);

        DialogueVerdict statusHandler = new DialogueVerdict("Status Handler");
        statusHandler.verdictAction = (prev, next, alt) -> {
            if (prev.success) {
                RHAZDOSendStatus status = (RHAZDOSendStatus) prev.resultEventObject.eventObj;
                record.setSendStatus(new UInt8(status.getSendStatus().getValue()));

                // we failed so no way to recover right now.
                if (status.getSendStatus().getValue() != ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.dialogue.finish();
                    callback.apply(record);
                }
            }
        };

        // This verdict forwards the transaction sequence number reported with the send status. The
        // request itself carries a default-constructed number.
        DialogueVerdict forwardTransactionSequence = DialogueUtils.createForwardZDOTransactionSequenceNumber();

        entry.verdictList.add(statusHandler);
        entry.verdictList.add(forwardTransactionSequence);

        // The ending verdict is taken here but added last, after the response handler.
        DialogueVerdict endVerdict = record.useEndingVerdict();

        RHAZDOResponseReceived response = new RHAZDOResponseReceived();

        entry = record.createNextPassiveEntry(entry, mDevice.connection, BINDING_RESPONSE_TIMEOUT, response);
        // The default match is replaced so that this entry accepts a timeout event as well as a
        // response.
        entry.matchActions.clear();
        entry.matchActions.add(createResponseAndTimeoutClassMatch());

        DialogueVerdict bindResponseVerdict = new DialogueVerdict();
        bindResponseVerdict.verdictAction = (prev, next, alt) ->
        {
            if (prev.success) {

                // we received the response
                if (prev.resultEventObject.eventObj instanceof RHAZDOResponseReceived)
                {
                    // SUCCESS here means only that a response arrived. The ZDO status it carries
                    // is recorded separately.
                    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                    RHAZDOResponseReceived zDOResponseReceived = (RHAZDOResponseReceived) prev.resultEventObject.eventObj;
                    // The command ID is masked to its low 16 bits before it is compared with the
                    // unsigned BIND_RSP value.
                    int commandId = zDOResponseReceived.getZDOCommandID().getValue() & 0xFFFF;

                    if (commandId == BIND_RSP)
                    {
                        byte[] responsePayload = zDOResponseReceived.getPayload().getValue();
                        // The first response byte is the ZDO status. An unknown code gives null
                        // and leaves the record's ZDO status as it was.
                        ZigBee.ZDPEnumerations status = ZigBee.ZDPEnumerations.getInstance(responsePayload[0]);
                        if (status != null)
                            record.setZDOStatus(status);
                    }
                    else
                        LOG.error("Incorrect ZDO Response Command ID: {}", String.valueOf(zDOResponseReceived.getZDOCommandID().getValue()));

                }

                // we timed-out
                else if (prev.resultEventObject.eventObj instanceof RHAZDOResponseTimeout)
                {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.setZDOStatus(ZigBee.ZDPEnumerations.TIMEOUT);
                }
            }
        };

        entry.verdictList.add(bindResponseVerdict);
        // The sequence-number match is added alongside the class match, so the event must also
        // carry this request's transaction sequence number.
        entry.matchActions.add(createResponseAndTimeoutEntryMatch());
        // The forwarding verdict must point at this entry so the entry has the transaction
        // sequence number, reported with the send status, to compare against.
        forwardTransactionSequence.next.add(entry);
        entry.verdictList.add(endVerdict);

        return record;
    }

    /**
     * Creates Unbind Request
     *
     * @param recipientNodeID the destination node (so we know who to send the unbind cmd to)
     * @param bindingEntry    the binding entry meant for the desired device listed above
     * @param listener        property change listener for the record
     * @param callback        callback for the desired action
     * @return Unbind Request record
     */
    public UnbindRequestRecord unbindRequest(NodeId recipientNodeID, BindingEntry bindingEntry, PropertyChangeListener listener, DefaultRecordCallback<UnbindRequestRecord> callback)
    {
        String id = getId("Unbind Request", recipientNodeID, bindingEntry.srcEndpoint, bindingEntry.dstAddr, bindingEntry.dstEndpoint, bindingEntry.clusterID);
        Dialogue dialogue = new Dialogue(id);
        UnbindRequestRecord record = new UnbindRequestRecord(dialogue, listener, bindingEntry, callback);

        // create the ZDO request for the unbind request
        RHASendZDOUnicast unbindRequest = new RHASendZDOUnicast();
        unbindRequest.setZDOCommandID(new UInt16(UNBIND_REQ));
        unbindRequest.setDestinationNodeID(recipientNodeID);
        unbindRequest.setOptions(new Bitmap8(new byte[]{REQ_RESPONSE_OPTIONS_ZDO_RESPONSE}));
        OctetString os = new OctetString();
        os.setValue(bindingEntry.getBytes());
        unbindRequest.setPayload(os);

        // send the unbind request first
        DialogueEntry entry = record.createActiveEntryAtStart(mDevice.connection, unbindRequest);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        // forwards the ZDO transaction sequence number to the response entry
        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();

        RHAZDOSendStatus sendStatus = new RHAZDOSendStatus();
        entry = record.createNextPassiveEntry(entry, mDevice.connection, 15000, sendStatus);

        // use this entry to check that the status is success
        DialogueVerdict statusHandler = new DialogueVerdict();
        statusHandler.verdictAction = (prev, next, alt) ->
        {
            if (prev.success)
            {
                RHAZDOSendStatus status = (RHAZDOSendStatus) prev.resultEventObject.eventObj;
                // The send status is reduced to its low byte so it can be looked up as a ZDP code
                // and compared with SUCCESS.
                byte sendStatusCode = (byte) (status.getSendStatus().getValue() & 0xff);
                record.setZDOStatus(ZigBee.ZDPEnumerations.getInstance(sendStatusCode));

                // we failed so no way to recover right now.
                if (sendStatusCode != ZigBee.ZDPEnumerations.SUCCESS.getValue())
                {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.dialogue.finish();
                    callback.apply(record);
                }
            }
        };

        entry.verdictList.add(statusHandler);
        entry.verdictList.add(transactionSequenceVerdict);

        // receive the response or the timeout
        RHAZDOResponseReceived responseReceived = new RHAZDOResponseReceived();
        entry = record.createNextPassiveEntry(entry, mDevice.connection, 15000, responseReceived);
        entry.matchActions.clear(); // replace the default match actions
        entry.matchActions.add(createResponseAndTimeoutClassMatch());

        DialogueVerdict responseHandler = new DialogueVerdict();
        responseHandler.verdictAction = (prev, next, alt) ->
        {
            if (prev.success)
            {
                if (prev.resultEventObject.eventObj instanceof RHAZDOResponseReceived)
                {
                    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                    RHAZDOResponseReceived response = (RHAZDOResponseReceived) prev.resultEventObject.eventObj;
                    if (response.getZDOCommandID().getValue() == UNBIND_RSP)
                    {
                        // The first payload byte is the ZDO status of the unbind response.
                        byte status = response.getPayload().getValue()[0];
                        record.setZDOStatus(ZigBee.ZDPEnumerations.getInstance(status));
                    }
                }
                else if (prev.resultEventObject.eventObj instanceof RHAZDOResponseTimeout)
                {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.setZDOStatus(ZigBee.ZDPEnumerations.TIMEOUT);
                }
            }
            else
            {
                // Any unsuccessful wait on the response entry, not only a timeout event, marks the
                // unbind failed.
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
            }
        };

        entry.verdictList.add(responseHandler);
        entry.matchActions.add(createResponseAndTimeoutEntryMatch());
        transactionSequenceVerdict.next.add(entry);
        entry.verdictList.add(record.useEndingVerdict());

        return record;
    }

    /**
     * Builds one dialogue that reads the binding table of every listed node in turn, paging
     * through each table. Per-node results are kept in the record's map keyed by node ID.
     */
    public MultipleMgmtBindingTableReqRecord discoverBindingTable(List<NodeId> nodes, PropertyChangeListener listener, DefaultRecordCallback<MultipleMgmtBindingTableReqRecord> callBack)
    {
        // A null or empty node list is rejected before any dialogue is built.
        if (nodes == null || nodes.isEmpty())
            throw new IllegalArgumentException("List of destinations cannot be empty");

        List<Object> idObjects = new LinkedList<>();
        idObjects.add("Discover Multiple Binding Tables ");
        // The ID lists every node, so a duplicate node appears twice in it.
        nodes.forEach(node -> idObjects.add(node.toString()));
        String id = getId(idObjects.toArray());
        MultipleMgmtBindingTableReqRecord record = new MultipleMgmtBindingTableReqRecord(id, callBack, listener, nodes);

        DialogueEntry firstEntry = null ;
        DialogueEntry responseEntry = null;
        DialogueEntry lastEntry = null;

        // Only the first request starts the dialogue and runs the serial setup. Later requests are
        // chained.
        boolean startup = true;
        for (NodeId destinationNodeId : nodes)
        {
            // we set the frame verdict before sending AND wait for our status (success/failure) indicator
            DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();

            // first request always starts at index 0
            UInt8 startIndex = new UInt8((short)0);

            RHASendZDOUnicast bindingTableRequest = new RHASendZDOUnicast();
            bindingTableRequest.setZDOCommandID(new UInt16(MGMT_BIND_REQ));
            bindingTableRequest.setDestinationNodeID(destinationNodeId);
            bindingTableRequest.setOptions(new Bitmap8(new byte[]{REQ_RESPONSE_OPTIONS_ZDO_RESPONSE}));
            OctetString payload = new OctetString();
            // The payload is cut to the encoded length of the start index alone.
            int len = startIndex.getTypeLength(startIndex.getBytes(), 0);
            byte[] ba = new byte[len];
            System.arraycopy(startIndex.getBytes(), 0, ba, 0, len);
            payload.setValue(ba);
            bindingTableRequest.setPayload(payload);

            // the first request starts the dialogue; later requests follow the previous node's response entry
            if (startup)
            {
                firstEntry = record.createActiveEntryAtStart(mDevice.connection, bindingTableRequest);
                firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
                firstEntry.verdictList.add(frameSequenceVerdict);
                startup = false;
            }
            else
            {
                firstEntry = record.createNextActiveEntry(lastEntry, mDevice.connection, bindingTableRequest);
                firstEntry.verdictList.add(frameSequenceVerdict);
            }

            // create the passive entry to wait for our status indication
            RHAZDOSendStatus sendStatus = new RHAZDOSendStatus();
            DialogueEntry statusEntry = record.createNextPassiveEntry(firstEntry, mDevice.connection, BINDING_RESPONSE_TIMEOUT, sendStatus);
            // The frame sequence is forwarded to the status entry, which matches its send status
            // on that number.
            frameSequenceVerdict.next.add(statusEntry);
            statusEntry.matchActions.add(DialogueUtils.matchFrameSequence); // match the sequence number
            DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
            statusEntry.verdictList.add(transactionSequenceVerdict);

            // wait for the response
            RHAZDOResponseReceived responseReceived = new RHAZDOResponseReceived();
            responseEntry = record.createNextPassiveEntry(statusEntry, mDevice.connection, BINDING_RESPONSE_TIMEOUT, responseReceived);
            // The response is paired with the request by the transaction sequence number forwarded
            // from the status entry.
            responseEntry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);
            DialogueVerdict bindingTableResponseHandler = new DialogueVerdict();
            bindingTableResponseHandler.verdictAction = (prev, next, alt) ->
            {
                if (prev.success && prev.operand instanceof RHAZDOResponseReceived)
                {
                    // Validate the response
                    RHAZDOResponseReceived response = (RHAZDOResponseReceived) prev.resultEventObject.eventObj;
                    // Both the command ID and the sender are checked, so a response from another
                    // node is never parsed into this node's sub-record.
                    if (response.getZDOCommandID().equals(new UInt16(MGMT_BIND_RESP)) &&
                            response.getSenderNodeID().equals(destinationNodeId))
                    {
                        try
                        {
                            // Results go to the sub-record for this node. The loopback verdict
                            // below reads the same sub-record to decide whether to request more
                            // entries.
                            List<BindingEntry> bindingEntrys = parseMgmBindResponsePayload(response.getPayload().getValue(), record.recordMap.get(destinationNodeId));
                            if (!bindingEntrys.isEmpty())
                            {
                                // The node's address is taken from the source address of the first
                                // returned entry. An empty table records no address.
                                record.addAddress(destinationNodeId, bindingEntrys.get(0).srcAddr);
                                record.add(bindingEntrys);
                            }
                        }
                        catch (PayloadParseException ex)
                        {
                            LOG.error("Failed to parse MgmtBindResponse payload.", ex);
                            prev.success = false;
                            record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                            callBack.apply(record);
                            prev.record.dialogue.finish();
                        }
                    }
                }
                else if (! prev.success)
                {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    callBack.apply(record);
                    prev.record.dialogue.finish();
                }
            };
            transactionSequenceVerdict.next.add(responseEntry);
            responseEntry.verdictList.add(bindingTableResponseHandler);
            // firstEntry here is this node's request entry, so a loopback resends to this node
            // only.
            responseEntry.verdictList.add(createConditionalLoopBack(firstEntry, record.recordMap.get(destinationNodeId)));

            // the next node's request is chained after this response entry
            lastEntry = responseEntry;
        }

        // A single closing entry after the last node holds the ending verdict, so it runs once for
        // the whole chain.
        lastEntry = record.createNextNOP(lastEntry, "End Entry For Binding Table Request");
        lastEntry.verdictList.add(record.useEndingVerdict());

        return record;
    }


    /**
     * Creates dialogue to discover the binding table of a specific destination, starting at the given index.
     *
     * @param destinationNodeId destination of desired node
     * @param startIndex        payload req index
     * @param callback          callback for the desired action
     * @return MgmtBindingTableReqRecord
     */
    public MgmtBindingTableReqRecord discoverBindingTable(NodeId destinationNodeId, UInt8 startIndex, DefaultRecordCallback<MgmtBindingTableReqRecord> callback)
    {
        String id = getId("Discover Binding Table ", destinationNodeId.toString());
        MgmtBindingTableReqRecord record = new MgmtBindingTableReqRecord(id, callback, destinationNodeId);

        // we set the frame verdict before sending AND wait for our status (success/failure) indicator
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();

        RHASendZDOUnicast bindingTableRequest = new RHASendZDOUnicast();
        bindingTableRequest.setZDOCommandID(new UInt16(MGMT_BIND_REQ));
        bindingTableRequest.setDestinationNodeID(destinationNodeId);
        bindingTableRequest.setOptions(new Bitmap8(new byte[]{REQ_RESPONSE_OPTIONS_ZDO_RESPONSE}));
        OctetString payload = new OctetString();
        int len = startIndex.getTypeLength(startIndex.getBytes(), 0);
        byte[] ba = new byte[len];
        System.arraycopy(startIndex.getBytes(), 0, ba, 0, len);
        payload.setValue(ba);
        bindingTableRequest.setPayload(payload);

        DialogueEntry firstEntry = record.createActiveEntryAtStart(mDevice.connection, bindingTableRequest);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        firstEntry.verdictList.add(frameSequenceVerdict);

        // create the passive entry to wait for our status indication
        RHAZDOSendStatus sendStatus = new RHAZDOSendStatus();
        DialogueEntry statusEntry = record.createNextPassiveEntry(firstEntry, mDevice.connection, 15000, sendStatus);
        frameSequenceVerdict.next.add(statusEntry);
        statusEntry.matchActions.add(DialogueUtils.matchFrameSequence); // match the sequence number
        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        statusEntry.verdictList.add(transactionSequenceVerdict);

        // wait for the response
        RHAZDOResponseReceived responseReceived = new RHAZDOResponseReceived();
        DialogueEntry responseEntry = record.createNextPassiveEntry(statusEntry, mDevice.connection, 15000, responseReceived);
        responseEntry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);

        // now that we have received the table - check the result and continue the discovery
        DialogueVerdict bindingTableResponseHandler = new DialogueVerdict("BindingTableResponseVerdict");
        bindingTableResponseHandler.verdictAction = (prev, next, alt) ->
        {
            if (prev.success && prev.operand instanceof RHAZDOResponseReceived)
            {
                try
                {
                    RHAZDOResponseReceived response = (RHAZDOResponseReceived) prev.resultEventObject.eventObj;
                    if (response.getZDOCommandID().equals(new UInt16(MGMT_BIND_RESP)))
                    {
                        List<BindingEntry> bindingEntrys = parseMgmBindResponsePayload(response.getPayload().getValue(), record);
                        record.bindingEntries.addAll(bindingEntrys);
                    }
                }
                catch (PayloadParseException ex)
                {
                    LOG.error("Failed to parse MgmtBindResponse payload.", ex);
                    prev.success = false;
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                }
            }
        };
        transactionSequenceVerdict.next.add(responseEntry);
        responseEntry.verdictList.add(bindingTableResponseHandler);
        // The loopback verdict is listed before the ending verdict, so a further page is requested
        // before the dialogue can end.
        responseEntry.verdictList.add(createConditionalLoopBack(firstEntry, record));
        responseEntry.verdictList.add(record.useEndingVerdict());

        return record;
    }

    /**
     * Transfers control back to the request entry of a dialogue if the previous entry succeeded and
     * the binding table has more entries than have been read so far. On failure, control goes to the
     * alternate entries.
     *
     * @param loopNext the request entry to loop back to
     * @param record  the record to update on the results
     * @return DialogueVerdict
     */
    private DialogueVerdict createConditionalLoopBack(DialogueEntry loopNext, MgmtBindingTableReqRecord record)
    {
        DialogueVerdict dv = new DialogueVerdict("Conditional Loopback Verdict");
        dv.verdictAction = (prev, next, alt) ->
        {
            prev.record.LOG.trace("Calling conditional loopback.");
            // A null success means no result has been decided yet. In that case the verdict
            // neither loops back nor activates the alternate entries.
            if (prev.success == null)
                return;
            if (prev.success)
            {
                if (next != null)
                {
                    // the number of entries read off the table so far
                    int total = record.currentIndex + record.currentListCount;
                    int totalEntries = record.totalEntries;
                    if (total < totalEntries)
                    {
                        // modify the payload with the current known index
                        if (loopNext.operand instanceof RHASendZDOUnicast)
                        {
                            // The resent request object is changed in place, so the same request
                            // entry goes out again carrying the new start index.
                            RHASendZDOUnicast zdoUnicast = (RHASendZDOUnicast) loopNext.resultEventObject.eventObj;
                            UInt8 startIndex = new UInt8((short)(record.currentIndex + record.currentListCount));
                            OctetString payload = new OctetString();
                            int len = startIndex.getTypeLength(startIndex.getBytes(), 0);
                            byte[] ba = new byte[len];
                            System.arraycopy(startIndex.getBytes(), 0, ba, 0, len);
                            payload.setValue(ba);
                            zdoUnicast.setPayload(payload);

                            // we also need to update the frame control
                            DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
                            loopNext.verdictList.add(frameSequenceVerdict);
                        }

                        // Each extra round trip adds three entries to the progress count: the
                        // request, its send status and its response.
                        record.maxProgressSteps += 3;
                        // The looped entries and this response entry are reset and made active
                        // again so that they can send and match a second time. Otherwise the
                        // dialogue would move past them.
                        next.forEach(entry -> entry.reset());
                        prev.record.dialogue.addToActive(next);
                        prev.reset();
                    }
                }
            }
            else {
                if (alt != null) {
                    prev.record.dialogue.addToActive(alt);
                }
            }
        };
        // loopNext is the target this verdict re-activates when more entries remain.
        dv.next.add(loopNext);
        return dv;
    }

    /**
     * Parse the payload of a mgmt response
     *
     * @param payload payload sent through zdo reponse
     * @param record  mgmt record to extract mgmt request results, such as start index
     *                and how many entries list
     * @return List of binding entries from the response
     * @throws PayloadParseException thrown if payload is not formatted properly
     */
    private List<BindingEntry> parseMgmBindResponsePayload(byte[] payload, MgmtBindingTableReqRecord record) throws PayloadParseException
    {
        try
        {
            int i = 0;
            byte status = payload[i++];
            record.zdpStatus = ZigBee.ZDPEnumerations.getInstance(status);

            // The response header is four bytes: status, total entries in the table, start index
            // of this response, and the number of entries listed. They are stored on the record
            // before any entry is parsed, so a later parse failure still leaves them updated.
            int bindingTableEntries = payload[i++] & 0xFF;
            record.totalEntries = bindingTableEntries;
            int startIndex = payload[i++] & 0xFF;
            record.currentIndex = startIndex;
            int bindingTableListCount = payload[i++] & 0xFF;
            record.currentListCount = bindingTableListCount;

            List<BindingEntry> bindingEntries = new ArrayList<>();
            // An entry to a device takes 21 bytes: 8 source address, 1 source endpoint, 2
            // cluster, 1 destination address mode, 8 destination address, 1 destination endpoint.
            // An entry to a group takes 14. The loop stops at whichever comes first, the
            // listed count or the end of the payload.
            for (int j = 0; i < payload.length && j < bindingTableListCount; j++)
            {
                byte[] srcAddrBA = new byte[8];
                System.arraycopy(payload, i, srcAddrBA, 0, 8);
                i += 8;

                byte[] srcEndPointBA = new byte[1];
                System.arraycopy(payload, i, srcEndPointBA, 0, 1);
                i++;

                byte[] clusterIDBA = new byte[2];
                System.arraycopy(payload, i, clusterIDBA, 0, 2);
                i += 2;

                byte[] dstAddrModeBA = new byte[1];
                System.arraycopy(payload, i, dstAddrModeBA, 0, 1);
                i++;

                // A group address (mode 0x01) takes two bytes, kept as the low bytes of the
                // address, and has no endpoint after it, which is then 0. Any other mode takes
                // eight address bytes and an endpoint.
                int dstAddrLength = dstAddrModeBA[0] == 0x01 ? 2 : 8;
                byte[] dstAddrBA = new byte[8];
                System.arraycopy(payload, i, dstAddrBA, 0, dstAddrLength);
                i += dstAddrLength;

                byte[] dstEndpointBA = new byte[1];
                if (dstAddrLength == 8) {
                    System.arraycopy(payload, i, dstEndpointBA, 0, 1);
                    i++;
                }

                IEEEAddress srcAddr = new IEEEAddress(srcAddrBA);

                UInt8 srcEndPoint = new UInt8();
                srcEndPoint.setBytes(srcEndPointBA);

                ClusterID clusterId = new ClusterID();
                clusterId.setBytes(clusterIDBA);

                UInt8 dstAddrMode = new UInt8();
                dstAddrMode.setBytes(dstAddrModeBA);

                IEEEAddress dstAddress = new IEEEAddress(dstAddrBA);

                UInt8 dstEndPoint = new UInt8();
                dstEndPoint.setBytes(dstEndpointBA);

                BindingEntry bindingTableEntry = new BindingEntry(srcAddr, srcEndPoint, clusterId, dstAddrMode, dstAddress, dstEndPoint);
                bindingEntries.add(bindingTableEntry);
            }

            return bindingEntries;
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new PayloadParseException(payload, new UInt16(MGMT_BIND_RESP));
        }
    }

    /**
     * Creates a entry match to pair ZDO request and response transaction sequence numbers
     *
     * @return an entry match
     */
    private DialogueEntryMatch createResponseAndTimeoutEntryMatch()
    {
        return (expected, result) ->
        {
            // The expected operand must be a response object. Its transaction sequence number is
            // the one forwarded from the send status entry.
            RHAZDOResponseReceived e = (RHAZDOResponseReceived) expected.operand;
            UInt8 expectedSequenceNumber = e.getTransactionSequenceNumber();
            UInt8 resultSequenceNumber = null;
            if (result.eventObj instanceof RHAZDOResponseReceived)
            {
                RHAZDOResponseReceived resultResponse = (RHAZDOResponseReceived) result.eventObj;
                resultSequenceNumber = resultResponse.getTransactionSequenceNumber();
            }
            else if (result.eventObj instanceof RHAZDOResponseTimeout)
            {
                RHAZDOResponseTimeout timeout = (RHAZDOResponseTimeout) result.eventObj;
                resultSequenceNumber = timeout.getTransactionSequenceNumber();
            }
            // An event of any other type carries no sequence number and never matches.
            if (resultSequenceNumber == null)
                return false;

            return expectedSequenceNumber.getValue() == resultSequenceNumber.getValue();
        };
    }

    /**
     * MatchAction that checks to see if the event object is a ZDO response or a
     * timeout
     *
     * @return an entry match
     */
    private DialogueEntryMatch createResponseAndTimeoutClassMatch(){
        // This match accepts either a response or a timeout. Pairing to the right request is left
        // to the sequence-number match.
        return ((expected, result) -> result.eventObj instanceof RHAZDOResponseReceived ||
                result.eventObj instanceof RHAZDOResponseTimeout);
    }

}
