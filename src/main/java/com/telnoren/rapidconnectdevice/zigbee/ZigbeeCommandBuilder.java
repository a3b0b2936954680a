package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.events.MMBEventSupplier;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import com.telnoren.rapidconnectdevice.MMBDevice;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.rha.zclmessages.RHASendZCLBroadcast;
import com.telnoren.serial.rha.zclmessages.RHASendZCLMulticast;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.rha.zclmessages.RHAZCLAPSAcknowledgement;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseTimeout;
import com.telnoren.serial.rha.zclmessages.RHAZCLSendStatus;
import com.telnoren.serial.rha.zdomessages.RHASendZDOBroadcast;
import com.telnoren.serial.rha.zdomessages.RHASendZDOUnicast;
import com.telnoren.serial.rha.zdomessages.RHAZDOAPSAcknowledgement;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseTimeout;
import com.telnoren.serial.rha.zdomessages.RHAZDOSendStatus;
import com.telnoren.serial.types.AttributeWriteFailedRecord;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.Enum8;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Predicate;

import belrarix.zigbee.ZigBee;
import belrarix.zigbee.zcl.cluster.LevelControl;
import belrarix.zigbee.zcl.cluster.OnOff;

/**
 * A dialogue builder for Zigbee commands
 */
public class ZigbeeCommandBuilder extends DialogueBuilder {
	/**
	 * Defaults: 4 s to wait for the status response and send status, 20 s for ZCL and ZDO
	 * responses. The APS ACK waits also use the 20 s response timeouts.
	 */
	public static final int DEFAULT_STATUS_RESP_TIMEOUT_MS = 4 * 1000;
	public static final int DEFAULT_ZCL_RESP_TIMEOUT_MS = 20 * 1000;
	public static final int DEFAULT_ZDO_RESP_TIMEOUT_MS = 20 * 1000;
	private final MMBDevice mLocalDevice;
	private final int statusResponseTimeoutMs;
	private final int zclResponseTimeoutMs;
	private final int zdoResponseTimeoutMs;
	/**
	 * Fallback local endpoint used when no simple descriptor lists the cluster.
	 */
	private final UInt8 DEFAULT_ENDPOINT_ID = new UInt8((short) 1);

	/**
	 * Instantiates a new instance of {@link ZigbeeCommandBuilder}
	 *
	 * @param localDevice implemented by the user of this class. It must contain the local node's descriptor and simple descriptor
	 *                    and provide access to a connection
	 */
	public ZigbeeCommandBuilder(MMBDevice localDevice) {
		this(localDevice, DEFAULT_STATUS_RESP_TIMEOUT_MS, DEFAULT_ZCL_RESP_TIMEOUT_MS, DEFAULT_ZDO_RESP_TIMEOUT_MS);
	}

	/**
	 * Lets subclasses choose their own timeouts. Values are stored unchecked; negative ZCL
	 * timeouts fail later, when a ZCL unicast is built.
	 */
	protected ZigbeeCommandBuilder(MMBDevice localDevice, int statusRespTimeoutMs, int zclRespTimeoutMs, int zdoRespTimeoutMs) {
		mLocalDevice = localDevice;
		this.statusResponseTimeoutMs = statusRespTimeoutMs;
		this.zclResponseTimeoutMs = zclRespTimeoutMs;
		this.zdoResponseTimeoutMs = zdoRespTimeoutMs;
	}

	/**
	 * Send a ZCL write attributes command unicast
	 *
	 * @param destNodeId              The destination node id
	 * @param destEndpoint            The destination device's endpoint id
	 * @param clusterServerClient     Indicates which side of the cluster identified by {@code clusterId} the command is targeted.
	 *                                One indicates the server and zero indicates the client
	 * @param clusterId               The cluster id
	 * @param manufacturerCode        The manufacturer code
	 * @param writeRecords            The write records to be applied to the destination node
	 * @param writeAttributesCallback A callback to be called when the {@link WriteAttributesRecord} is completely resolved.
	 * @return a {@link WriteAttributesRecord} for performing/verifying this command.
	 */
	public WriteAttributesRecord writeAttributes(NodeId destNodeId,
		UInt8 destEndpoint,
		UInt8 clusterServerClient,
		ClusterID clusterId,
		UInt16 manufacturerCode,
		List<AttributeWriteRecord> writeRecords,
		DefaultRecordCallback<WriteAttributesRecord> writeAttributesCallback) {
		Objects.requireNonNull(destNodeId);
		Objects.requireNonNull(destEndpoint);
		Objects.requireNonNull(clusterServerClient);
		Objects.requireNonNull(clusterId);
		Objects.requireNonNull(manufacturerCode);
		Objects.requireNonNull(writeRecords);
		Objects.requireNonNull(writeAttributesCallback);

		// Only the value 1 selects client-to-server; 0 and every other value are treated as
		// server-to-client.
		final boolean clientToServer = clusterServerClient.getValue() == 1;
		final UInt8 localEndpointID = getLocalEndpointID(clusterId, clientToServer);

		//make message id unique to record
		String attrIds = "";
		for (AttributeWriteRecord awr : writeRecords) {
			attrIds = String.format("%s,%s", attrIds, awr.getAttributeId().toString());
		}
		String id = getId("WRITE_ATTRIBUTES", destNodeId, destEndpoint, clusterServerClient, clusterId, attrIds);
		WriteAttributesRecord writeAttributesRecord = new WriteAttributesRecord(id, destNodeId, destEndpoint, clusterServerClient, clusterId, writeRecords, writeAttributesCallback);

		// Requests a ZCL response, because the outcome of each write is only known from the Write
		// Attributes response payload.
		Bitmap8 responseOption = ZigBee.ResponseOption.getOption(ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS);

		ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();

		if (clientToServer) {
			frameControlBuilder.clientToServer();
		} else {
			frameControlBuilder.serverToClient();
		}

		frameControlBuilder.zclGeneralCommand();
		final UInt8 encryptionLevel = new UInt8((short) 0);

		final Bitmap8 frameControl = frameControlBuilder.create();
		final UInt8 WRITE_ATTRIBUTE_COMMAND = ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES.getCommandID();
		final OctetString payload = createPayloadFromAttributeWriteRecords(writeRecords);
		final ZCLUnicastEntryInformation unicastInformation = constructSendZclUnicast(writeAttributesRecord,
			writeAttributesRecord.getStartingVerdict(),
			mLocalDevice.connection,
			destNodeId,
			destEndpoint,
			localEndpointID,
			clusterId,
			responseOption,
			encryptionLevel,
			frameControl,
			manufacturerCode,
			new UInt8(),
			WRITE_ATTRIBUTE_COMMAND,
			payload,
			statusResponseTimeoutMs,
			zclResponseTimeoutMs);

		final DialogueEntry writeCommandEntry = unicastInformation.getEntry();
		// The write handler must precede the ending verdict so the record status and failed
		// records are set before the ending verdict runs. Both go on the final NOP entry returned
		// above.
		writeCommandEntry.verdictList.add(createWriteResponseHandler(unicastInformation));
		writeCommandEntry.verdictList.add(writeAttributesRecord.useEndingVerdict());
		return writeAttributesRecord;
	}

	/**
	 * Records are concatenated in list order with no count or separator, and an empty list yields
	 * an empty payload. The catch is there because OutputStream.write(byte[]) declares
	 * IOException.
	 */
	private OctetString createPayloadFromAttributeWriteRecords(final List<AttributeWriteRecord> records) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			for (AttributeWriteRecord record : records) {
				bos.write(record.getBytes());
			}
		} catch (IOException e) {
			LOG.error("Error While Creating Payload From Attribute Write Record", e);
		}
		final OctetString os = new OctetString();
		os.setValue(bos.toByteArray());
		return os;
	}

	/**
	 * Send a ZCL unicast command.
	 *
	 * @param destNodeID               The ID of the node
	 * @param destEndpointID           The endpoint id of the destination node
	 * @param localEndpointID          The endpoint id of the local node
	 * @param clusterID                The cluster id
	 * @param responseOptions          The bitmap of response options
	 * @param encryptionLevel          The encryption level of the frame
	 * @param frameControl             The frame control
	 * @param manufacturerCode         The manufacturer code
	 * @param transactionSequenceNum   The transaction sequence number
	 * @param commandID                The command id
	 * @param payload                  The payload
	 * @param id                       The id to assign to the record
	 * @param zclUnicastCommandCallback The callback when the command is complete
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendZclUnicast(NodeId destNodeID,
		UInt8 destEndpointID,
		UInt8 localEndpointID,
		ClusterID clusterID,
		Bitmap8 responseOptions,
		UInt8 encryptionLevel,
		Bitmap8 frameControl,
		UInt16 manufacturerCode,
		UInt8 transactionSequenceNum,
		UInt8 commandID,
		OctetString payload,
		String id,
		DefaultRecordCallback<ZCLCommandRecord> zclUnicastCommandCallback) {
		ZCLCommandRecord zclCommandRecord = new ZCLCommandRecord(id, commandID.getValue(), zclUnicastCommandCallback);
		DialogueEntry lastEntry = constructSendZclUnicast(zclCommandRecord,
			zclCommandRecord.getStartingVerdict(),
			mLocalDevice.connection,
			destNodeID,
			destEndpointID,
			localEndpointID,
			clusterID,
			responseOptions,
			encryptionLevel,
			frameControl,
			manufacturerCode,
			transactionSequenceNum,
			commandID,
			payload,
			statusResponseTimeoutMs,
			zclResponseTimeoutMs).getEntry();
		lastEntry.verdictList.add(zclCommandRecord.useEndingVerdict());
		return zclCommandRecord;
	}

	public static ZCLUnicastEntryInformation constructSendZclUnicast(DefaultRecord record,
		DialogueVerdict statingVerdict,
		MMBEventSupplier connection,
		NodeId destNodeID,
		UInt8 destEndpointID,
		UInt8 localEndpointID,
		ClusterID clusterID,
		Bitmap8 responseOptions,
		UInt8 encryptionLevel,
		Bitmap8 frameControl,
		UInt16 manufacturerCode,
		UInt8 transactionSequenceNum,
		UInt8 commandID,
		OctetString payload,
		int statusResponseTimeoutMs,
		int zclResponseTimeoutMs) {
		//start validation of function parameters
		Objects.requireNonNull(record);
		Objects.requireNonNull(statingVerdict);
		Objects.requireNonNull(connection);
		// Zero is accepted; only negative values are rejected, and only here when a ZCL unicast
		// dialogue is built, not in the constructor.
		if (statusResponseTimeoutMs < 0) {
			throw new IllegalArgumentException("Invalid Status Response Timeout of " + statusResponseTimeoutMs + ". Value must not be negative.");
		}
		if (zclResponseTimeoutMs < 0) {
			throw new IllegalArgumentException("Invalid ZCL Status Response Timeout of " + zclResponseTimeoutMs + ". Value must not be ne");
		}

		//construct data to be stored
		ZCLUnicastParameter.Builder builder = new ZCLUnicastParameter.Builder();
		builder.setDestinationNodeID(destNodeID)
			.setDestinationEndpointID(destEndpointID)
			.setLocalEndpointID(localEndpointID)
			.setClusterID(clusterID)
			.setResponseOptions(responseOptions)
			.setEncryptionLevel(encryptionLevel)
			.setFrameControl(frameControl)
			.setManufacturerCode(manufacturerCode)
			.setTransactionSequenceNumber(transactionSequenceNum)
			.setCommandID(commandID)
			.setPayload(payload);

		//create object containing data to be stored
		ZCLUnicastParameter zclUnicastParameter = builder.create();
		final ZCLUnicastEntryInformation entryInfo = new ZCLUnicastEntryInformation(record, connection, zclUnicastParameter);

		// create the first active entry
		RHASendZCLUnicast frame = new RHASendZCLUnicast();
		DialogueEntry firstEntry = record.createNextActiveEntry(statingVerdict, connection, frame);

		// describe what the active frame needs to contain
		firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		firstEntry.setupActions.add(lambdaEntry -> {
			// Parameters are read when the entry is set up, not when it is built, so the values
			// entryInfo holds at send time are used. The construction-time parameters apply only
			// when it holds none.
			ZCLUnicastParameter parameter = entryInfo.getParameters().orElse(zclUnicastParameter);
			RHASendZCLUnicast rhaUnicast = (RHASendZCLUnicast) lambdaEntry.operand;
			rhaUnicast.setDestinationNodeID(parameter.getDestinationNodeID());
			rhaUnicast.setDestinationEndpoint(parameter.getDestinationEndpointID());
			rhaUnicast.setLocalEndpoint(parameter.getLocalEndpointID());
			rhaUnicast.setClusterID(parameter.getClusterID());
			rhaUnicast.setOptions(parameter.getResponseOptions());
			rhaUnicast.setEncryptionLevel(parameter.getEncryptionLevel());
			rhaUnicast.setFrameControl(parameter.getFrameControl());
			rhaUnicast.setManufacturerCode(parameter.getManufacturerCode());
			rhaUnicast.setTransactionSequenceNumber(parameter.getTransactionSequenceNumber());
			rhaUnicast.setCommandID(parameter.getCommandID());
			rhaUnicast.setPayload(parameter.getPayload());
		});

		// forward the frame sequence number to the next entry
		DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
		firstEntry.verdictList.add(frameSequenceVerdict);

		// match the frame sequence, with a status response
		RHAStatusResponse optionalStatusResponse = new RHAStatusResponse();
		DialogueEntry entry = record.createContinuePassiveEntry(firstEntry, statusResponseTimeoutMs, optionalStatusResponse);
		frameSequenceVerdict.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		// The status response is optional. Only a non-SUCCESS status routes to alt; a SUCCESS
		// status or a timeout queues nothing and leaves progress to the send status entry.
		DialogueVerdict optionalStatusVerdict = createOptionalStatusResponseHandler();
		entry.verdictList.add(optionalStatusVerdict);

		// match the frame sequence, with the ZCL send status
		RHAZCLSendStatus sendStatus = new RHAZCLSendStatus();
		entry = record.createContinuePassiveEntry(firstEntry, statusResponseTimeoutMs, sendStatus);
		frameSequenceVerdict.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);

		// store the send status code
		entry.verdictList.add(createUpdateRecordFromZclSendStatusResponse());
		// Stores the send status against the connection and destination node as well as against
		// the record. On a timeout it stores the Unknown Failure send status instead of a status
		// read from a frame.
		entry.verdictList.add(new DialogueVerdict("Store transaction status", (prev, next, alt) -> {
			DefaultRecord rec = (DefaultRecord) prev.record;
			Integer statusResult;
			if (prev.success) {
				RHAZCLSendStatus rZSS = (RHAZCLSendStatus) prev.resultEventObject.eventObj;
				statusResult = (int) rZSS.getStatus().getValue();
			} else {
				statusResult = (int) ZigBee.ZCLSendStatusEnum.UnknownFailure.getStatus();
			}
			rec.storeProperty(statusResult, prev.connection, destNodeID, "zclsendstatus");
		}));
		DialogueVerdict statusResponseVerdict = DialogueUtils.createZCLSendStatusResponseHandler();
		entry.verdictList.add(statusResponseVerdict);

		// match for APS ACK or ZCL response
		if (responseOptions.isBitSet(ZigBee.FrameConstants.RESPONSE_OPTIONS_BIT_POS_APS_ACK.toInt()) &&
			!responseOptions.isBitSet(ZigBee.FrameConstants.RESPONSE_OPTIONS_BIT_POS_ZCL_RESPONSE.toInt())) {
			// forward the zcl transaction sequence id
			DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZCLTransactionSequenceNumber();
			entry.verdictList.add(transactionSequenceVerdict);
			// match for an ack with the previous transaction sequence
			RHAZCLAPSAcknowledgement apsAck = new RHAZCLAPSAcknowledgement();
			entry = record.createNextPassiveEntry(statusResponseVerdict, connection, zclResponseTimeoutMs, apsAck);
			transactionSequenceVerdict.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZCLAPSAcknowledgement);
			DialogueVerdict apsAckVerdict = createApsAckHandler();
			entry.verdictList.add(apsAckVerdict);

			// end of acknowledge
			entry = record.createNextNOP(apsAckVerdict, "End of Ack ZCLUnicast");
			// The alt paths of the status response, send status and ACK verdicts all lead to this
			// one end entry, so callers attach their ending verdicts in a single place.
			optionalStatusVerdict.alt.add(entry);
			statusResponseVerdict.alt.add(entry);
			apsAckVerdict.alt.add(entry);
		} else if (responseOptions.isBitSet(ZigBee.FrameConstants.RESPONSE_OPTIONS_BIT_POS_ZCL_RESPONSE.toInt())) {
			// forward the zcl transaction sequence id
			DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZCLTransactionSequenceNumber();
			entry.verdictList.add(transactionSequenceVerdict);
			// match the previous transaction sequence id to the next zcl response
			RHAZCLResponseReceived zclResponse = new RHAZCLResponseReceived();
			entry = record.createNextPassiveEntry(statusResponseVerdict, connection, zclResponseTimeoutMs, zclResponse);
			transactionSequenceVerdict.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZCLTransactionSequence);
			entry.verdictList.add(createUpdateRecordFromZclResponse());

			// create a default verdict to handle matching the response to the reported command
			DialogueVerdict defaultZclResponseHandler = createZclResponseHandler();
			entry.verdictList.add(defaultZclResponseHandler);
			// Keeps the matched response in entryInfo, where the write response handler on the
			// final entry reads it.
			entry.verdictList.add(createStoreResponseVerdict(entryInfo));
			// end of received response
			entry = record.createNextNOP(defaultZclResponseHandler, "End of Response ZCLUnicast");
			optionalStatusVerdict.alt.add(entry);
			statusResponseVerdict.alt.add(entry);
			defaultZclResponseHandler.alt.add(entry);
		} else {
			// no wait for response from peer
			entry = record.createNextNOP(statusResponseVerdict, "End of No Wait ZCLUnicast");
			optionalStatusVerdict.alt.add(entry);
			statusResponseVerdict.alt.add(entry);
		}
		// The returned entry is always the final NOP entry of the chosen branch; callers append
		// their own verdicts to it.
		entryInfo.setEntry(entry);
		return entryInfo;
	}

	// stores a received ZCL response in the entry information
	private static DialogueVerdict createStoreResponseVerdict(final ZCLUnicastEntryInformation entryInfo) {
		return new DialogueVerdict("Store Response Verdict", (prev, next, alt) -> {
			if (prev.success && prev.resultEventObject != null && prev.resultEventObject.eventObj instanceof RHAZCLResponseReceived) {
				RHAZCLResponseReceived responseReceived = (RHAZCLResponseReceived) prev.resultEventObject.eventObj;
				entryInfo.storeResponse(responseReceived);
			}
		});
	}

	/**
	 * Send a ZCL multicast command
	 *
	 * @param groupID                  The group id to use in the transmission
	 * @param localEndpointID          The endpoint id of the local node
	 * @param clusterID                The cluster id
	 * @param radius                   The radius
	 * @param nonMemberRadius          The non-member radius
	 * @param responseOptions          The response options bitmap
	 * @param frameControl             THe frame control
	 * @param manufacturerCode         The manufacturer code
	 * @param transactionSequenceNum   The transaction sequence number
	 * @param commandID                The command ID
	 * @param payload                  The payload
	 * @param id                       The id to assign to the record
	 * @param zclCommandRecordCallback The callback to be called after the {@link ZCLCommandRecord} is complete
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendZclMulticast(UInt16 groupID,
		UInt8 localEndpointID,
		ClusterID clusterID,
		UInt8 radius,
		UInt8 nonMemberRadius,
		Bitmap8 responseOptions,
		Bitmap8 frameControl,
		UInt16 manufacturerCode,
		UInt8 transactionSequenceNum,
		UInt8 commandID,
		OctetString payload,
		String id,
		DefaultRecordCallback<ZCLCommandRecord> zclCommandRecordCallback) {
		Objects.requireNonNull(groupID);
		Objects.requireNonNull(localEndpointID);
		Objects.requireNonNull(clusterID);
		Objects.requireNonNull(radius);
		Objects.requireNonNull(nonMemberRadius);
		Objects.requireNonNull(responseOptions);
		Objects.requireNonNull(frameControl);
		Objects.requireNonNull(manufacturerCode);
		Objects.requireNonNull(transactionSequenceNum);
		Objects.requireNonNull(commandID);
		Objects.requireNonNull(id);
		Objects.requireNonNull(zclCommandRecordCallback);
		RHASendZCLMulticast multicast = new RHASendZCLMulticast();
		multicast.setGroupID(groupID);
		multicast.setLocalEndpoint(localEndpointID);
		multicast.setClusterID(clusterID);
		multicast.setRadius(radius);
		multicast.setNonMemberRadius(nonMemberRadius);
		multicast.setOptions(responseOptions);
		multicast.setFrameControl(frameControl);
		multicast.setManufacturerCode(manufacturerCode);
		multicast.setTransactionSequenceNumber(transactionSequenceNum);
		multicast.setCommandID(commandID);
		// A null payload leaves the frame's payload unset; every other argument must be non-null.
		if (payload != null) {
			multicast.setPayload(payload);
		}

		ZCLCommandRecord zclCommandRecord = new ZCLCommandRecord(id, commandID.getValue(), zclCommandRecordCallback);

		DialogueEntry firstEntry = zclCommandRecord.createActiveEntryAtStart(mLocalDevice.connection, multicast);

		// match frame sequence
		DialogueVerdict frameSequence = DialogueUtils.createForwardFrameSequence();
		firstEntry.verdictList.add(frameSequence);

		// match status response
		RHAStatusResponse statusResponse = new RHAStatusResponse();
		DialogueEntry entry = zclCommandRecord.createNextPassiveEntry(firstEntry, mLocalDevice.connection, statusResponseTimeoutMs, statusResponse);
		frameSequence.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		// handle optional status
		DialogueVerdict optionalStatus = createOptionalStatusResponseHandler();
		entry.verdictList.add(optionalStatus);

		// match ZCL send status response
		RHAZCLSendStatus sendStatus = new RHAZCLSendStatus();
		entry = zclCommandRecord.createNextPassiveEntry(firstEntry, mLocalDevice.connection, statusResponseTimeoutMs, sendStatus);
		frameSequence.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		// any ZCL send status handling goes here
		entry.verdictList.add(createUpdateRecordFromZclSendStatusResponse());

		// handle the response
		DialogueVerdict sendStatusResponse = DialogueUtils.createZCLSendStatusResponseHandler(true);
		entry.verdictList.add(sendStatusResponse);

		// With the response bit set, every reply matching the transaction sequence invokes the
		// callback, until the response timeout frame ends the record.
		int responseBit = ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS.getBitPosition();
		// wait for response
		if (responseOptions.isBitSet(responseBit)) {
			// forward the transaction sequence number
			DialogueVerdict transactionSequence = DialogueUtils.createForwardZCLTransactionSequenceNumber();
			entry.verdictList.add(transactionSequence);

			// match the transaction sequence number
			RHAZCLResponseReceived responseReceived = new RHAZCLResponseReceived();
			entry = zclCommandRecord.createNextPassiveEntry(sendStatusResponse, mLocalDevice.connection, zclResponseTimeoutMs, responseReceived);
			transactionSequence.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZCLTransactionSequence);
			// handle received response
			entry.verdictList.add(createUpdateRecordFromZclResponse());
			// This entry re-arms itself on every reply; the timeout entry below waits on the same
			// transaction sequence and is what ends the record.
			DialogueVerdict zclCommandResponse = createMultipleResponseHandler(entry, zclCommandRecord, zclCommandRecordCallback);
			entry.verdictList.add(zclCommandResponse);

			// handle timeout status
			RHAZCLResponseTimeout zclTimeout = new RHAZCLResponseTimeout();
			entry = zclCommandRecord.createNextPassiveEntry(sendStatusResponse, mLocalDevice.connection, zclResponseTimeoutMs, zclTimeout);
			transactionSequence.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZCLTimeoutTransactionSequence);
			//nope match
			entry = zclCommandRecord.createNextNOP(entry, "End of ZCLResponnse");
			optionalStatus.alt.add(entry);
			sendStatusResponse.alt.add(entry);
			entry.verdictList.add(zclCommandRecord.useEndingVerdict());
			//no match for responses
		} else {
			// end of no response
			entry = zclCommandRecord.createNextNOP(sendStatusResponse, "End of No response");
			optionalStatus.alt.add(entry);
			sendStatusResponse.alt.add(entry);
			entry.verdictList.add(zclCommandRecord.useEndingVerdict());
		}
		return zclCommandRecord;
	}

	/**
	 * Send a ZCL broadcast command
	 *
	 * @param broadcastAddress         The broadcast address
	 * @param destinationEndpointID    The destination endpoint id
	 * @param localEndpointID          The endpoint id of the local node
	 * @param clusterID                The cluster id
	 * @param radius                   The radius
	 * @param responseOptions          The response options bitmap
	 * @param frameControl             The frame control
	 * @param manufacturerCode         The manufacturer code
	 * @param transactionSequenceNum   The transaction sequence number
	 * @param commandID                The command id
	 * @param payload                  The payload
	 * @param id                       The id to assign to the {@link ZCLCommandRecord}
	 * @param zclCommandRecordCallback The callback to be applied after the {@link ZCLCommandRecord} is complete
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendZclBroadcast(NodeId broadcastAddress,
		UInt8 destinationEndpointID,
		UInt8 localEndpointID,
		ClusterID clusterID,
		UInt8 radius,
		Bitmap8 responseOptions,
		Bitmap8 frameControl,
		UInt16 manufacturerCode,
		UInt8 transactionSequenceNum,
		UInt8 commandID,
		OctetString payload,
		String id,
		DefaultRecordCallback<ZCLCommandRecord> zclCommandRecordCallback) {
		Objects.requireNonNull(broadcastAddress);
		Objects.requireNonNull(destinationEndpointID);
		Objects.requireNonNull(localEndpointID);
		Objects.requireNonNull(clusterID);
		Objects.requireNonNull(radius);
		Objects.requireNonNull(responseOptions);
		Objects.requireNonNull(frameControl);
		Objects.requireNonNull(manufacturerCode);
		Objects.requireNonNull(commandID);
		Objects.requireNonNull(id);
		Objects.requireNonNull(zclCommandRecordCallback);
		ZCLCommandRecord zclCommandRecord = new ZCLCommandRecord(id, commandID.getValue(), zclCommandRecordCallback);
		RHASendZCLBroadcast broadcast = new RHASendZCLBroadcast();
		broadcast.setBroadcastAddress(broadcastAddress);
		broadcast.setDestinationEndpoint(destinationEndpointID);
		broadcast.setLocalEndpoint(localEndpointID);
		broadcast.setClusterID(clusterID);
		broadcast.setRadius(radius);
		broadcast.setOptions(responseOptions);
		broadcast.setFrameControl(frameControl);
		broadcast.setManufacturerCode(manufacturerCode);
		broadcast.setTransactionSequenceNumber(transactionSequenceNum);
		broadcast.setCommandID(commandID);
		if (payload != null) {
			broadcast.setPayload(payload);
		}

		DialogueEntry firstEntry = zclCommandRecord.createActiveEntryAtStart(mLocalDevice.connection, broadcast);

		// match frame sequence
		DialogueVerdict frameSequence = DialogueUtils.createForwardFrameSequence();
		firstEntry.verdictList.add(frameSequence);

		// match status response
		RHAStatusResponse statusResponse = new RHAStatusResponse();
		DialogueEntry entry = zclCommandRecord.createNextPassiveEntry(firstEntry,
			mLocalDevice.connection,
			statusResponseTimeoutMs,
			statusResponse);
		frameSequence.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		// handle optional status
		DialogueVerdict optionalStatus = createOptionalStatusResponseHandler();
		entry.verdictList.add(optionalStatus);

		// match ZCL send status response
		RHAZCLSendStatus sendStatus = new RHAZCLSendStatus();
		entry = zclCommandRecord.createNextPassiveEntry(firstEntry,
			mLocalDevice.connection,
			statusResponseTimeoutMs,
			sendStatus);
		frameSequence.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		entry.verdictList.add(createUpdateRecordFromZclSendStatusResponse());

		// handle the response
		DialogueVerdict sendStatusResponse = DialogueUtils.createZCLSendStatusResponseHandler(true);
		entry.verdictList.add(sendStatusResponse);

		// Same response handling as the multicast: the callback runs once per matching reply,
		// until the response timeout frame ends the record.
		int responseBit = ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS.getBitPosition();
		// wait for response
		if (responseOptions.isBitSet(responseBit)) {
			// forward the transaction sequence number
			DialogueVerdict transactionSequence = DialogueUtils.createForwardZCLTransactionSequenceNumber();
			entry.verdictList.add(transactionSequence);

			// match the transaction sequence number
			RHAZCLResponseReceived responseReceived = new RHAZCLResponseReceived();
			entry = zclCommandRecord.createNextPassiveEntry(sendStatusResponse,
				mLocalDevice.connection,
				zclResponseTimeoutMs,
				responseReceived);
			transactionSequence.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZCLTransactionSequence);
			// handle received response
			entry.verdictList.add(createUpdateRecordFromZclResponse());
			DialogueVerdict multipleZclResponse = createMultipleResponseHandler(entry, zclCommandRecord, zclCommandRecordCallback);
			entry.verdictList.add(multipleZclResponse);

			// handle timeout status
			RHAZCLResponseTimeout zclTimeout = new RHAZCLResponseTimeout();
			entry = zclCommandRecord.createNextPassiveEntry(sendStatusResponse,
				mLocalDevice.connection,
				zclResponseTimeoutMs,
				zclTimeout);
			transactionSequence.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZCLTimeoutTransactionSequence);
			// NOP match
			entry = zclCommandRecord.createNextNOP(entry, "End of ZCLResponse");
			optionalStatus.alt.add(entry);
			sendStatusResponse.alt.add(entry);
			entry.verdictList.add(zclCommandRecord.useEndingVerdict());
			// no match for responses
		} else {
			entry = zclCommandRecord.createNextNOP(sendStatusResponse, "End of No response");
			optionalStatus.alt.add(entry);
			sendStatusResponse.alt.add(entry);
			entry.verdictList.add(zclCommandRecord.useEndingVerdict());
		}
		return zclCommandRecord;
	}

	/**
	 * Send a ZCL unicast command that doesn't require a ZCL response in the normal case, but does require an APS Ack.
	 *
	 * @param destNode                 The destinatio node id
	 * @param destEndpoint             The destination endp;oint id
	 * @param localEndpoint            The endpoint id of the local node
	 * @param clusterId                The cluster id
	 * @param commandId                The command id
	 * @param payload                  THe payload, this may be null
	 * @param id                       The id to assign to the {@link ZCLCommandRecord}
	 * @param zclCommandRecordCallback The callback to be applied after {@link ZCLCommandRecord} completion
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendClusterSpecificZclUnicastNoZclResponseWithApsAck(NodeId destNode,
		UInt8 destEndpoint,
		UInt8 localEndpoint,
		ClusterID clusterId,
		UInt8 commandId,
		OctetString payload,
		String id,
		DefaultRecordCallback<ZCLCommandRecord> zclCommandRecordCallback) {
		// Fixes every other frame option: wait for the APS ACK but not a ZCL response,
		// network-only encryption, a client-to-server cluster-specific frame, and the default
		// manufacturer code and transaction number.
		return sendZclUnicast(destNode,
			destEndpoint,
			localEndpoint,
			clusterId,
			ZigBee.FrameConstants.RESPONSE_OPTIONS_APS_RESPONSE.toBitmap8(), // doesn't wait for zclResponse, but waits for APS ACK
			ZigBee.FrameConstants.ENCRYPTION_LEVEL_NETWORK_ONLY.toUInt8(),
			ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_CLUSTER_CMD.toBitmap8(),
			ZigBee.FrameConstants.DEFAULT_MANUFACTURER_ID.toUInt16(),
			ZigBee.FrameConstants.DEFAULT_TRANSACTION_NUM.toUInt8(),
			commandId,
			payload,
			id,
			zclCommandRecordCallback);
	}

	/**
	 * Send an On/off command
	 *
	 * @param destNode                 The destination
	 * @param destEndpoint             The destination endpoint
	 * @param localEndpoint            The endpoint id of the local node
	 * @param commandId                The command id, must be present in {@link OnOff Command}
	 * @param zclCommandRecordCallback the callback to be applied after the {@link ZCLCommandRecord} is complete
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendOnOffUnicast(NodeId destNode,
		UInt8 destEndpoint,
		UInt8 localEndpoint,
		UInt8 commandId, DefaultRecordCallback<ZCLCommandRecord> zclCommandRecordCallback) {
		// The id is built only from the command and addressing, so identical commands to the same
		// endpoint get the same id.
		String id = getId("onOffUnicast", commandId, destNode, destEndpoint, localEndpoint);
		return sendClusterSpecificZclUnicastNoZclResponseWithApsAck(destNode,
			destEndpoint,
			localEndpoint,
			OnOff.getClusterID(), //onoff cluster
			commandId,
			null,
			id, zclCommandRecordCallback);
	}

	/**
	 * Send a Level Control Move To Level Unicast command
	 *
	 * @param destNode                 The destination
	 * @param destEndpoint             The destination endpoint
	 * @param localEndpoint            The endpoint id of the local node
	 * @param level                    The level
	 * @param transitionTime           The transition time to transition to the level
	 * @param withOnOff                If true, send the "with On/Off" variant of the command, else the plain one
	 * @param zclCommandRecordCallback The callback to be applied after {@link ZCLCommandRecord} is complete
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendLevelControlMoveToLevelUnicast(NodeId destNode,
		UInt8 destEndpoint,
		UInt8 localEndpoint,
		UInt8 level,
		UInt16 transitionTime,
		boolean withOnOff,
		DefaultRecordCallback<ZCLCommandRecord> zclCommandRecordCallback) {
		String id = getId("moveToLevelUnicast", destNode, destEndpoint, localEndpoint, level, transitionTime, withOnOff);
		// Layout is the level (1 byte) followed by the transition time (2 bytes, in the order
		// UInt16.getBytes returns them): 3 bytes in all.
		final short PAYLOAD_LENGTH = 3;
		byte[] payloadBytes = new byte[PAYLOAD_LENGTH];
		byte[] levelBytes = level.getBytes();
		byte[] transitionBytes = transitionTime.getBytes();
		payloadBytes[0] = levelBytes[0];
		payloadBytes[1] = transitionBytes[0];
		payloadBytes[2] = transitionBytes[1];
		OctetString payload = new OctetString();
		payload.setValue(payloadBytes);
		// withOnOff changes only the command id; the payload is the same for both variants.
		final UInt8 commandId = withOnOff ? LevelControl.Command.MOVE_TO_LEVEL_WITH_ON_OFF.toUInt8() : LevelControl.Command.MOVE_TO_LEVEL.toUInt8();
		return sendClusterSpecificZclUnicastNoZclResponseWithApsAck(destNode, destEndpoint, localEndpoint, LevelControl.getClusterID(), commandId, payload, id, zclCommandRecordCallback);
	}

	/**
	 * Send a Level Control Move Unicast command
	 *
	 * @param destNode                 The destination
	 * @param destEndpoint             The destination endpoint
	 * @param localEndpoint            The endpoint id of the local node
	 * @param moveMode                 The move mode
	 * @param rate                     The rate to move with
	 * @param withOnOff                If true, send the "with On/Off" variant of the command, else the plain one
	 * @param zclCommandRecordCallback The callback to be applied after the {@link ZCLCommandRecord} is complete
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendLevelControlMoveUnicast(NodeId destNode,
		UInt8 destEndpoint,
		UInt8 localEndpoint,
		Enum8 moveMode,
		UInt8 rate,
		boolean withOnOff,
		DefaultRecordCallback<ZCLCommandRecord> zclCommandRecordCallback) {
		String id = getId("moveUnicast", destNode, destEndpoint, localEndpoint, moveMode, rate, withOnOff);
		// Layout is the move mode then the rate, one byte each: 2 bytes in all.
		final short PAYLOAD_LENGTH = 2;
		byte[] payloadBytes = new byte[PAYLOAD_LENGTH];
		byte[] moveModeBytes = moveMode.getBytes();
		byte[] rateBytes = rate.getBytes();
		payloadBytes[0] = moveModeBytes[0];
		payloadBytes[1] = rateBytes[0];
		OctetString payload = new OctetString();
		payload.setValue(payloadBytes);
		final UInt8 commandId = withOnOff ? LevelControl.Command.MOVE_WITH_ON_OFF.toUInt8() : LevelControl.Command.MOVE.toUInt8();
		return sendClusterSpecificZclUnicastNoZclResponseWithApsAck(destNode, destEndpoint, localEndpoint, LevelControl.getClusterID(), commandId, payload, id, zclCommandRecordCallback);
	}

	/**
	 * Send a Level Control Step Unicast command
	 *
	 * @param destNode                 The destination
	 * @param destEndpoint             The destination endpoint
	 * @param localEndpoint            The endpoint id of the local node
	 * @param stepMode                 The step mode
	 * @param stepSize                 The step size
	 * @param transitionTime           The transition time to move to the new step
	 * @param withOnOff                If true, send the "with On/Off" variant of the command, else the plain one
	 * @param zclCommandRecordCallback The callback to be applied after the {@link ZCLCommandRecord} is complete
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendLevelControlStepUnicast(NodeId destNode,
		UInt8 destEndpoint,
		UInt8 localEndpoint,
		Enum8 stepMode,
		UInt8 stepSize,
		UInt16 transitionTime,
		boolean withOnOff,
		DefaultRecordCallback<ZCLCommandRecord> zclCommandRecordCallback) {
		String id = getId("stepUnicast", destNode, destEndpoint, localEndpoint, stepMode, stepSize, transitionTime, withOnOff);
		// Layout is the step mode, the step size, then the two transition-time bytes: 4 bytes in
		// all.
		final short PAYLOAD_LENGTH = 4;
		byte[] payloadBytes = new byte[PAYLOAD_LENGTH];
		byte[] stepModeBytes = stepMode.getBytes();
		byte[] stepSizeBytes = stepSize.getBytes();
		byte[] transitionTimeBytes = transitionTime.getBytes();
		payloadBytes[0] = stepModeBytes[0];
		payloadBytes[1] = stepSizeBytes[0];
		payloadBytes[2] = transitionTimeBytes[0];
		payloadBytes[3] = transitionTimeBytes[1];
		OctetString payload = new OctetString();
		payload.setValue(payloadBytes);
		final UInt8 commandId = withOnOff ? LevelControl.Command.STEP_WITH_ON_OFF.toUInt8() : LevelControl.Command.STEP.toUInt8();
		return sendClusterSpecificZclUnicastNoZclResponseWithApsAck(destNode, destEndpoint, localEndpoint, LevelControl.getClusterID(), commandId, payload, id, zclCommandRecordCallback);
	}

	/**
	 * Send a Level Control Stop Unicast command
	 *
	 * @param destNode                 The destination
	 * @param destEndpoint             The destination endpoint
	 * @param localEndpoint            The endpoint id of the local node
	 * @param zclCommandRecordCallback The callback to be applied after the {@link ZCLCommandRecord} is complete
	 * @return a {@link ZCLCommandRecord} for performing/verifying this command.
	 */
	public ZCLCommandRecord sendLevelControlStopUnicast(NodeId destNode,
		UInt8 destEndpoint,
		UInt8 localEndpoint,
		DefaultRecordCallback<ZCLCommandRecord> zclCommandRecordCallback) {
		String id = getId("stopUnicast", destNode, destEndpoint, localEndpoint);
		// Stop carries no payload.
		return sendClusterSpecificZclUnicastNoZclResponseWithApsAck(destNode, destEndpoint, localEndpoint, LevelControl.getClusterID(), LevelControl.Command.STOP.toUInt8(), null, id, zclCommandRecordCallback);
	}

	/**
	 * Send a ZDO unicast command
	 *
	 * @param destNodeID             The destination
	 * @param zdoCommandID           The ZDO command id
	 * @param options                The options bitmap
	 * @param transactionSequenceNum The transaction sequence number
	 * @param payload                The payload which may be null
	 * @param id                     The id to assign to the {@link ZDOCommandRecord}
	 * @param zdoCommandCallback     THe callback to be applied after the {@link ZDOCommandRecord} is complete
	 * @return a {@link ZDOCommandRecord} for performing/verifying this command.
	 */
	public ZDOCommandRecord sendZDOUnicast(NodeId destNodeID,
		UInt16 zdoCommandID,
		Bitmap8 options,
		UInt8 transactionSequenceNum,
		OctetString payload,
		String id, DefaultRecordCallback<ZDOCommandRecord> zdoCommandCallback) {
		ZDOCommandRecord zdoCommandRecord = new ZDOCommandRecord(id, zdoCommandID.getValue(), zdoCommandCallback);
		RHASendZDOUnicast unicast = new RHASendZDOUnicast();
		unicast.setDestinationNodeID(destNodeID);
		unicast.setZDOCommandID(zdoCommandID);
		unicast.setOptions(options);
		unicast.setTransactionSequenceNumber(transactionSequenceNum);
		if (payload != null) {
			unicast.setPayload(payload);
		}

		DialogueEntry firstEntry = zdoCommandRecord.createActiveEntryAtStart(mLocalDevice.connection, unicast);

		// match frame sequence
		DialogueVerdict frameSequence = DialogueUtils.createForwardFrameSequence();
		firstEntry.verdictList.add(frameSequence);

		// match status response
		RHAStatusResponse statusResponse = new RHAStatusResponse();
		DialogueEntry entry = zdoCommandRecord.createNextPassiveEntry(firstEntry,
			mLocalDevice.connection,
			statusResponseTimeoutMs,
			statusResponse);
		frameSequence.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		// handle optional status response
		DialogueVerdict optionalStatusVerdict = createOptionalStatusResponseHandler();
		entry.verdictList.add(optionalStatusVerdict);

		// match the zdo send status
		RHAZDOSendStatus sendStatus = new RHAZDOSendStatus();
		entry = zdoCommandRecord.createNextPassiveEntry(firstEntry,
			mLocalDevice.connection,
			statusResponseTimeoutMs,
			sendStatus);
		frameSequence.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		entry.verdictList.add(createUpdateRecordFromZDOSendStatusResponse());

		// handle the zdo response
		DialogueVerdict statusResponseVerdict = DialogueUtils.createZDOSendStatusResponseHandler();
		entry.verdictList.add(statusResponseVerdict);

		// As for ZCL unicast, the APS ACK is awaited only when the response-received bit is clear.
		int apsACKBit = ZigBee.ResponseOption.APS_ACK_STATUS_MESSAGE_BIT_POS.getBitPosition();
		int responseReceivedBit = ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS.getBitPosition();

		// wait for APS ACK
		if (options.isBitSet(apsACKBit) && !options.isBitSet(responseReceivedBit)) {
			// forward the transaction sequence number
			DialogueVerdict transactionSequence = DialogueUtils.createForwardZDOTransactionSequenceNumber();
			entry.verdictList.add(transactionSequence);

			// match for APS ACK with same transaction sequence id
			RHAZDOAPSAcknowledgement apsACK = new RHAZDOAPSAcknowledgement();
			// The ZDO APS ACK wait uses the ZDO response timeout, not the status timeout.
			entry = zdoCommandRecord.createNextPassiveEntry(statusResponseVerdict, mLocalDevice.connection, zdoResponseTimeoutMs, apsACK);
			transactionSequence.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZDOAPSAcknowledgement);
			DialogueVerdict apsACKVerdict = createZDOAPSACKHandler();
			entry.verdictList.add(apsACKVerdict);

			//nope match
			entry = zdoCommandRecord.createNextNOP(apsACKVerdict, "End of ZDO APS Ack");
			optionalStatusVerdict.alt.add(entry);
			statusResponseVerdict.alt.add(entry);
			apsACKVerdict.alt.add(entry);
			entry.verdictList.add(zdoCommandRecord.useEndingVerdict());
			// wait for response
		} else if (options.isBitSet(responseReceivedBit)) {
			// forward the transaction sequence number
			DialogueVerdict transactionSequence = DialogueUtils.createForwardZDOTransactionSequenceNumber();
			entry.verdictList.add(transactionSequence);

			// match for the transaction sequence number
			RHAZDOResponseReceived responseReceived = new RHAZDOResponseReceived();
			entry = zdoCommandRecord.createNextPassiveEntry(statusResponseVerdict, mLocalDevice.connection, zdoResponseTimeoutMs, responseReceived);
			transactionSequence.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);
			entry.verdictList.add(createUpdateRecordFromZDOResponse());
			DialogueVerdict defaultZDOResponseHandler = createZDOResponseHandler();
			entry.verdictList.add(defaultZDOResponseHandler);

			//nope match
			entry = zdoCommandRecord.createNextNOP(defaultZDOResponseHandler, "End of ZDO Response");
			optionalStatusVerdict.alt.add(entry);
			statusResponseVerdict.alt.add(entry);
			defaultZDOResponseHandler.alt.add(entry);
			entry.verdictList.add(zdoCommandRecord.useEndingVerdict());
			// no wait for response
		} else {
			// no match
			entry = zdoCommandRecord.createNextNOP(statusResponseVerdict, "End of No response");
			optionalStatusVerdict.alt.add(entry);
			statusResponseVerdict.alt.add(entry);
			entry.verdictList.add(zdoCommandRecord.useEndingVerdict());
		}
		return zdoCommandRecord;
	}

	/**
	 * Send a ZDO broadcast
	 *
	 * @param broadcastAddress         The broadcast address
	 * @param radius                   The radius
	 * @param commandID                The command ID
	 * @param responseOptions          THe response options bitmap
	 * @param transactionSequenceNum   THe transaction sequence number
	 * @param payload                  The payload which may be null
	 * @param id                       The id to assign to the {@link ZDOCommandRecord}
	 * @param zdoCommandRecordCallback The callback to be applied after the {@link ZDOCommandRecord} is complete
	 * @return an {@link ZDOCommandRecord} for performing/verifying this command.
	 */
	public ZDOCommandRecord sendZDOBroadcast(UInt8 broadcastAddress,
		UInt8 radius,
		UInt16 commandID,
		Bitmap8 responseOptions,
		UInt8 transactionSequenceNum,
		OctetString payload,
		String id,
		DefaultRecordCallback<ZDOCommandRecord> zdoCommandRecordCallback) {
		Objects.requireNonNull(broadcastAddress);
		Objects.requireNonNull(radius);
		Objects.requireNonNull(commandID);
		Objects.requireNonNull(responseOptions);
		Objects.requireNonNull(transactionSequenceNum);
		Objects.requireNonNull(id);
		Objects.requireNonNull(zdoCommandRecordCallback);
		ZDOCommandRecord zdoCommandRecord = new ZDOCommandRecord(id, commandID.getValue(), zdoCommandRecordCallback);
		RHASendZDOBroadcast broadcast = new RHASendZDOBroadcast();
		broadcast.setBroadcastAddress(broadcastAddress);
		broadcast.setRadius(radius);
		broadcast.setZDOCommandID(commandID);
		broadcast.setOptions(responseOptions);
		broadcast.setTransactionSequenceNumber(transactionSequenceNum);
		if (payload != null) {
			broadcast.setPayload(payload);
		}

		DialogueEntry firstEntry = zdoCommandRecord.createActiveEntryAtStart(mLocalDevice.connection, broadcast);

		// match frame sequence
		DialogueVerdict frameSequence = DialogueUtils.createForwardFrameSequence();
		firstEntry.verdictList.add(frameSequence);

		// match optional status
		RHAStatusResponse statusResponse = new RHAStatusResponse();
		DialogueEntry entry = zdoCommandRecord.createNextPassiveEntry(firstEntry,
			mLocalDevice.connection,
			statusResponseTimeoutMs,
			statusResponse);
		frameSequence.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		// handle optional status response
		DialogueVerdict optionalStatusVerdict = createOptionalStatusResponseHandler();
		entry.verdictList.add(optionalStatusVerdict);

		// match zdo send status response
		RHAZDOSendStatus sendStatus = new RHAZDOSendStatus();
		entry = zdoCommandRecord.createNextPassiveEntry(firstEntry,
			mLocalDevice.connection,
			statusResponseTimeoutMs,
			sendStatus);
		frameSequence.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);
		entry.verdictList.add(createUpdateRecordFromZDOSendStatusResponse());

		// handle zdo send status response
		DialogueVerdict sendStatusResponse = DialogueUtils.createZDOSendStatusResponseHandler(true);
		entry.verdictList.add(sendStatusResponse);

		// With the response bit set, each matching ZDO response invokes the callback, until the
		// response timeout frame ends the record.
		int responseBit = ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS.getBitPosition();
		// wait for response
		if (responseOptions.isBitSet(responseBit)) {
			// forward the transaction sequence number
			DialogueVerdict transactionSequence = DialogueUtils.createForwardZDOTransactionSequenceNumber();
			entry.verdictList.add(transactionSequence);

			// match the transaction sequence number
			RHAZDOResponseReceived responseReceived = new RHAZDOResponseReceived();
			entry = zdoCommandRecord.createNextPassiveEntry(sendStatusResponse,
				mLocalDevice.connection,
				zdoResponseTimeoutMs,
				responseReceived);
			transactionSequence.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);
			// handle received response
			entry.verdictList.add(createUpdateRecordFromZDOResponse());
			DialogueVerdict zdoCommandResponse = createMultipleResponseHandler(entry, zdoCommandRecord, zdoCommandRecordCallback);
			entry.verdictList.add(zdoCommandResponse);

			// handle timeout status
			RHAZDOResponseTimeout zdoTimeout = new RHAZDOResponseTimeout();
			entry = zdoCommandRecord.createNextPassiveEntry(sendStatusResponse,
				mLocalDevice.connection,
				zdoResponseTimeoutMs,
				zdoTimeout);
			transactionSequence.next.add(entry);
			entry.matchActions.add(DialogueUtils.matchZDOTimeoutTransactionSequence);
			// NOP match
			entry = zdoCommandRecord.createNextNOP(entry, "End of ZDO Response");
			optionalStatusVerdict.alt.add(entry);
			sendStatusResponse.alt.add(entry);
			entry.verdictList.add(zdoCommandRecord.useEndingVerdict());
			// no match for responses
		} else {
			entry = zdoCommandRecord.createNextNOP(sendStatusResponse, "End of No Response");
			optionalStatusVerdict.alt.add(entry);
			sendStatusResponse.alt.add(entry);
			entry.verdictList.add(zdoCommandRecord.useEndingVerdict());
		}
		return zdoCommandRecord;
	}

	/**
	 * Used where several nodes may answer one transaction. Each successful match calls the
	 * callback with the same record, resets this entry and puts it back on the active list so it
	 * can match the next reply. The callback can therefore run many times. The dialogue ends
	 * through the timeout entry waiting alongside, not here. A failed match does nothing.
	 */
	private <T extends DefaultRecord> DialogueVerdict createMultipleResponseHandler(DialogueEntry entry, T record,
		DefaultRecordCallback<T> callback) {
		final DialogueVerdict verdict = new DialogueVerdict("multipleResponseHandler");
		verdict.verdictAction = (prev, next, alt) -> {
			if (prev.success) {
				callback.apply(record);
				// Reset comes before re-adding so the entry starts matching afresh.
				entry.reset();
				prev.record.dialogue.addToActive(entry);
			}
		};
		return verdict;
	}

	private static final DialogueVerdict createOptionalStatusResponseHandler() {
		return new DialogueVerdict("optionalStatusResponseHandler",
			ZigbeeCommandBuilder::optionalStatusResponseHandler);
	}

	/**
	 * Only a received status other than SUCCESS fails the record; a missing status response, where
	 * prev did not succeed, is ignored.
	 */
	private static final void optionalStatusResponseHandler(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
		DialogueRecord record = prev.record;
		if (prev.success) {
			RHAStatusResponse rSR = (RHAStatusResponse) prev.resultEventObject.eventObj;
			StatusEnum status = rSR.getStatus();
			if (status.getValue() != StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()) {
				record.status = DialogueRecord.DialogueStatusEnum.FAILED;
				record.LOG.error("Optional Status Response Status {}", status.toString());
				record.dialogue.addToActive(alt);
			}
		}
	}

	private static final DialogueVerdict createUpdateRecordFromZclSendStatusResponse() {
		return new DialogueVerdict("updateRecordFromZclSendStatusResponse",
			ZigbeeCommandBuilder::updateRecordFromZclSendStatusResponseAction);
	}

	/**
	 * Stores the raw send status and a matching status message on the record. Nothing is stored
	 * when no send status arrived.
	 */
	private static final void updateRecordFromZclSendStatusResponseAction(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
		if (prev.success) {
			RHAZCLSendStatus sendStatus = (RHAZCLSendStatus) prev.resultEventObject.eventObj;
			short status = sendStatus.getStatus().getValue();
			DefaultRecord record = (DefaultRecord) prev.record;
			record.storeProperty((int) sendStatus.getStatus().getValue(), record, "zclsendstatus");
			if (status == StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()) {
				record.storeProperty(CommandRecordMessages.SENT_MSG.getMessage(), record, "statusmessage");
			} else {
				record.storeProperty(CommandRecordMessages.ERROR_SENDING.getMessage(),
					record,
					"statusmessage");
			}
		}
	}

	private static final DialogueVerdict createUpdateRecordFromZDOSendStatusResponse() {
		return new DialogueVerdict("updateRecordFromZDOSendStatus",
			ZigbeeCommandBuilder::updateRecordFromZDOSendStatus);
	}

	/**
	 * Records other than ZDOCommandRecord are left untouched, as is the record when no send status
	 * arrived.
	 */
	private static final void updateRecordFromZDOSendStatus(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
		if (prev.success && prev.record instanceof ZDOCommandRecord) {
			RHAZDOSendStatus sendStatus = (RHAZDOSendStatus) prev.resultEventObject.eventObj;
			ZDOCommandRecord record = (ZDOCommandRecord) prev.record;
			record.setZDOSendStatus(sendStatus.getSendStatus());
			if (sendStatus.getSendStatus()
				.getValue() == ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
				record.setStatusMessage(CommandRecordMessages.SENT_MSG);
			} else {
				record.setStatusMessage(CommandRecordMessages.ERROR_SENDING);
			}
		}
	}

	private static final DialogueVerdict createApsAckHandler() {
		return new DialogueVerdict("apsAck", ZigbeeCommandBuilder::apsAckHandler);
	}

	/**
	 * The ACK status is compared with the ZCL SUCCESS code. A non-success status or a timeout both
	 * mark the record FAILED and route to alt. Success routes to next without changing the record
	 * status.
	 */
	private static final void apsAckHandler(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
		DialogueRecord record = prev.record;
		if (prev.success) {
			RHAZCLAPSAcknowledgement apsAck = (RHAZCLAPSAcknowledgement) prev.resultEventObject.eventObj;
			short status = apsAck.getStatus().getValue();
			if (status == ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode()) {
				record.LOG.debug("APS ACK SUCCESS");
				record.dialogue.addToActive(next);
			} else {
				record.status = DialogueRecord.DialogueStatusEnum.FAILED;
				record.LOG.error("APS ACK Status: {}", status);
				record.dialogue.addToActive(alt);
			}
		} else {
			record.status = DialogueRecord.DialogueStatusEnum.FAILED;
			record.LOG.error("APS ACK TIMEOUT");
			record.dialogue.addToActive(alt);
		}
	}

	private static final DialogueVerdict createZDOAPSACKHandler() {
		return new DialogueVerdict("ZDOAPSACKHandler", ZigbeeCommandBuilder::zdoAPSACKHandler);
	}

	/**
	 * Unlike the ZCL ACK handler, a status of 0 here also sets the record status to SUCCESS. Any
	 * other status, or a timeout, marks it FAILED and routes to alt.
	 */
	private static final void zdoAPSACKHandler(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
		DialogueRecord record = prev.record;
		if (prev.success) {
			RHAZDOAPSAcknowledgement apsACK = (RHAZDOAPSAcknowledgement) prev.resultEventObject.eventObj;
			short status = apsACK.getStatus().getValue();
			if (status == 0) {
				record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
				record.LOG.debug("APS ACK Success");
				record.dialogue.addToActive(next);
			} else {
				record.status = DialogueRecord.DialogueStatusEnum.FAILED;
				record.LOG.error("APS ACK Status {}", status);
				record.dialogue.addToActive(alt);
			}
		} else {
			record.status = DialogueRecord.DialogueStatusEnum.FAILED;
			record.LOG.error("APS ACK Timeout");
			record.dialogue.addToActive(alt);
		}
	}

	private static final DialogueVerdict createUpdateRecordFromZclResponse() {
		return new DialogueVerdict("updateRecordFromZclResponse",
			ZigbeeCommandBuilder::updateRecordFromZclResponseAction);
	}

	/**
	 * A successful match that is not a ZCL response leaves the record unchanged. A failed match is
	 * treated as a timeout.
	 */
	private static final void updateRecordFromZclResponseAction(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
		if (prev.success && prev.resultEventObject.eventObj instanceof RHAZCLResponseReceived && prev.record instanceof ZCLCommandRecord) {
			RHAZCLResponseReceived zclResponse = (RHAZCLResponseReceived) prev.resultEventObject.eventObj;
			ZCLCommandRecord zclCommandRecord = (ZCLCommandRecord) prev.record;
			zclCommandRecord.addResponse(zclResponse);
			zclCommandRecord.setStatusMessage(CommandRecordMessages.RECEIVED_MSG);
		} else if (!prev.success && prev.record instanceof ZCLCommandRecord) {
			ZCLCommandRecord zclCommandRecord = (ZCLCommandRecord) prev.record;
			zclCommandRecord.setStatusMessage(CommandRecordMessages.TIMEOUT_MSG);
		}
	}

	private static final DialogueVerdict createUpdateRecordFromZDOResponse() {
		return new DialogueVerdict("updateFromZDOResponse",
			ZigbeeCommandBuilder::updateRecordFromZDOResponseAction);
	}

	/**
	 * Same rules as the ZCL variant: a received ZDO response is kept, and a failed match is
	 * treated as a timeout.
	 */
	private static final void updateRecordFromZDOResponseAction(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
		if (prev.success && prev.resultEventObject.eventObj instanceof RHAZDOResponseReceived && prev.record instanceof ZDOCommandRecord) {
			RHAZDOResponseReceived response = (RHAZDOResponseReceived) prev.resultEventObject.eventObj;
			ZDOCommandRecord record = (ZDOCommandRecord) prev.record;
			record.addResponseReceived(response);
			record.setStatusMessage(CommandRecordMessages.RECEIVED_MSG);
		} else if (!prev.success && prev.record instanceof ZDOCommandRecord) { // TIMEOUT
			ZDOCommandRecord record = (ZDOCommandRecord) prev.record;
			record.setStatusMessage(CommandRecordMessages.TIMEOUT_MSG);
		}
	}

	private DialogueVerdict createZDOResponseHandler() {
		return new DialogueVerdict("ZDO Response Handler", ZigbeeCommandBuilder::zdoResponseAction);
	}

	/**
	 * A response routes to next. A timeout marks the record FAILED and routes to alt.
	 */
	public static final void zdoResponseAction(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
		DialogueRecord record = prev.record;
		if (prev.success) {
			record.LOG.debug("ZDO Response Received");
			record.dialogue.addToActive(next);
		} else {
			record.status = DialogueRecord.DialogueStatusEnum.FAILED;
			record.LOG.error("ZDO Response Timeout");
			record.dialogue.addToActive(alt);
		}
	}

	private static final DialogueVerdict createZclResponseHandler() {
		return new DialogueVerdict("zclResponseHandler", ZigbeeCommandBuilder::zclResponseAction);
	}

	/**
	 * A response routes to next. A timeout marks the record FAILED and routes to alt.
	 */
	private static final void zclResponseAction(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
		DialogueRecord record = prev.record;
		if (prev.success) {
			record.LOG.debug("ZCL RESPONSE RECEIVED");
			record.dialogue.addToActive(next);
		} else {
			record.status = DialogueRecord.DialogueStatusEnum.FAILED;
			record.LOG.error("ZCL RESPONSE TIMEOUT");
			record.dialogue.addToActive(alt);
		}
	}

	private static final DialogueVerdict createStatusResponseHandler() {
		return new DialogueVerdict("statusResponse", ZigbeeCommandBuilder::statusResponseHandler);
	}

	/**
	 * A non-SUCCESS status fails the record and routes to alt. With no status response the
	 * dialogue also goes to alt, but the record status is left as it was.
	 */
	private static final void statusResponseHandler(DialogueEntry prev,
		Queue<DialogueEntry> next,
		Queue<DialogueEntry> alt) {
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
			// no response
			record.dialogue.addToActive(alt);
		}
	}

	private static final DialogueVerdict createWriteResponseHandler(final ZCLUnicastEntryInformation info) {
		return new DialogueVerdict("handleWriteResponse", (prev, next, alt) -> writeResponseHandler(prev, next, alt, info));
	}

	/**
	 * Runs on the last entry of the write dialogue and reads the response stored there by the
	 * store-response verdict. If prev did not succeed, nothing happens. If no response was stored,
	 * the record is marked FAILED and neither next nor alt is queued.
	 */
	private static final void writeResponseHandler(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt, final ZCLUnicastEntryInformation info) {
		if (prev.success) {
			final WriteAttributesRecord record = (WriteAttributesRecord) prev.record;
			if (!info.getResponse().isPresent()) {
				record.status = DialogueRecord.DialogueStatusEnum.FAILED;
				record.LOG.error("No Response Present");
				return;
			}
			final RHAZCLResponseReceived response = info.getResponse().get();
			// The record count only presizes the list; the payload alone decides how many failed
			// records come back.
			final Collection<AttributeWriteFailedRecord> records = getAttributeWriteFailedRecord(response.getPayload(), record.writeRecords.size()); // should work even if payload is empty
			final ZCLStatusEnum.ConcreteZCLStatusEnum statusEnum = getOverallStatus(records);
			switch (statusEnum) {
				case SUCCESS:
					record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
					record.dialogue.addToActive(next);
					break;
				default:
					record.status = DialogueRecord.DialogueStatusEnum.FAILED;
					record.LOG.error("ZCL Status Response: {}", statusEnum.toString());
					record.dialogue.addToActive(alt);
					break;
			}
			// Failed records are added on both outcomes; after a SUCCESS any records present all
			// carry the success status.
			record.failedRecords.addAll(records);
		}
	}

	/**
	 * Falls back to endpoint 1 when no local simple descriptor lists the cluster on the required
	 * side, so the command is still sent rather than rejected.
	 */
	private UInt8 getLocalEndpointID(final ClusterID clusterID, final boolean clientToServer) {
		final Optional<UInt8> localEndpointID = findMatchingEndpointID(clusterID, clientToServer);
		return localEndpointID.orElse(DEFAULT_ENDPOINT_ID);
	}

	private Optional<UInt8> findMatchingEndpointID(final ClusterID clusterID, final boolean clientToServer) {
		// The local endpoint must list the cluster: side index 0 is looked up when sending
		// client-to-server and 1 otherwise. The first simple descriptor, in the node descriptor's
		// order, that has the cluster wins.
		// getClusterDescriptor would add a missing cluster, so the endpoint's clusters are searched.
		final Predicate<SimpleDescriptor> clusterExistence = (simpleDescriptor) -> {
			final int clusterSide = clientToServer ? 0 : 1;
			return simpleDescriptor.getClusterDescriptors(clusterSide).stream()
				.anyMatch(clusterDescriptor -> clusterDescriptor.clusterId.equals(clusterID));
		};
		return mLocalDevice.nodeDescriptor.getSimpleDescriptors().stream()
			.filter(clusterExistence)
			.findFirst()
			.map((simpleDescriptor) -> simpleDescriptor.endpointId);
	}

	/**
	 * An empty collection counts as SUCCESS. The first record whose status is not SUCCESS makes
	 * the whole write FAILURE, however many others succeeded.
	 */
	private static ZCLStatusEnum.ConcreteZCLStatusEnum getOverallStatus(final Collection<AttributeWriteFailedRecord> attributeWriteRecords) {
		final UInt8 successStatus = new UInt8((short) ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode());
		for (AttributeWriteFailedRecord record : attributeWriteRecords) {
			if (!record.getZCLStatus().equals(successStatus)) {
				return ZCLStatusEnum.ConcreteZCLStatusEnum.FAILURE;
			}
		}
		return ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS;
	}

	/**
	 * Parses the Write Attributes response payload. A payload of exactly one byte means every
	 * write succeeded, and it yields an empty list. Any other payload is read as consecutive
	 * three-byte failed-write records. Trailing bytes that do not fill a whole record are ignored,
	 * and an empty payload also yields an empty list. Example: a 7-byte payload gives two records,
	 * from bytes 0-2 and 3-5, and byte 6 is dropped.
	 */
	private static Collection<AttributeWriteFailedRecord> getAttributeWriteFailedRecord(final OctetString payload, final int size) {
		final Collection<AttributeWriteFailedRecord> records = new ArrayList<>(size);
		final byte[] data = payload.getValue();
		int allWritesSuccessfulLength = 1;
		if (data.length == allWritesSuccessfulLength) {
			return Collections.emptyList();
		}

		int index = 0;
		while (index + 3 <= data.length) {
			byte[] failedRecordData = {data[index], data[index + 1], data[index + 2]}; // only failed writes are reported
			index += 3;
			AttributeWriteFailedRecord failedRecord = new AttributeWriteFailedRecord(failedRecordData);
			records.add(failedRecord);
		}
		return records;
	}
}
