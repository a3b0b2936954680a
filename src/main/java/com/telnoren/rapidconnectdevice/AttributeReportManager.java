/*
 * Builds two ZCL dialogues that run over the device's serial connection: configure reporting and
 * read reporting configuration. Each public method packs the caller's records into a
 * RHASendZCLUnicast payload and makes an active entry that sends it. It then chains a passive
 * entry that waits for the RHAZCLSendStatus and another that waits for the ZCL response, linking
 * the second through the transaction-sequence verdict. Verdict lambdas set the record's status and
 * ZCL status and fill its result list using the two private payload parsers. The returned record
 * carries the dialogue, and outcomes reach the caller through the record's callback.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueEntryMatch;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.AttributeReportRecord;
import com.telnoren.rapidconnectdevice.zigbee.AttributeReportingConfigurationRecord;
import com.telnoren.rapidconnectdevice.zigbee.AttributeStatus;
import com.telnoren.rapidconnectdevice.zigbee.ConfigureReportingRecord;
import com.telnoren.rapidconnectdevice.zigbee.ReadReportConfigurationRecord;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseTimeout;
import com.telnoren.serial.rha.zclmessages.RHAZCLSendStatus;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import belrarix.zigbee.ZigBee;
import belrarix.zigbee.zcl.ZCLDataType;

/**
 * <p>
 * <b>Description</b>: Creates Attribute Reporting Dialogues
 * </p>
 */
public class AttributeReportManager extends DialogueBuilder {

    /**
     * Every entry of both dialogues is created on this device's connection; the constructor sets
     * it once.
     */
    private final MMBDevice mDevice;
    /**
     * Only readReportingConfiguration puts this at the front of its id; configureReporting starts
     * its id with a literal command name instead.
     */
    private static final String MODULE_NAME = "Attribute_Report_Manager";
    /**
     * A default response payload is read as exactly two bytes: a command ID byte followed by a
     * status byte.
     */
    private static final int DEFAULT_RESPONSE_PAYLOAD_LENGTH = 2;
    
    public AttributeReportManager(MMBDevice device) {
        this.mDevice = device;
    }

    /**
     * Runs a configure reporting command
     *
     * @param destinationNodeID The destination nodeId
     * @param destinationEndpointID The destination endpoint Id
     * @param localEndpointID The local endpoint Id
     * @param clusterID The cluster Id
     * @param reportRecords The configuration records
     * @param listener A listener for Dialogue Progress.
     * @param callback A callback for Dialogue Completion.
     *
     * @return The Report Record
     */
    public ConfigureReportingRecord configureReporting(NodeId destinationNodeID,
            UInt8 destinationEndpointID,
            UInt8 localEndpointID,
            ClusterID clusterID,
            List<AttributeReportingConfigurationRecord> reportRecords,
            PropertyChangeListener listener,
            DefaultRecordCallback<ConfigureReportingRecord> callback		) {
		
        // The id combines the command name, the addressing values and the hash of the record list,
        // so lists with equal hashes and equal addressing give equal ids.
        String id = getId("ConfigureReporting",
                destinationNodeID,
                destinationEndpointID,
                clusterID,
                localEndpointID,
                reportRecords.hashCode());

        // The record owns the dialogue; every entry below is created through it, so the record
        // must exist before any entry.
        ConfigureReportingRecord record = new ConfigureReportingRecord(id, callback, listener);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();

        //Create the request command
        RHASendZCLUnicast unicast = new RHASendZCLUnicast();
        unicast.setDestinationNodeID(destinationNodeID);
        unicast.setDestinationEndpoint(destinationEndpointID);
        unicast.setLocalEndpoint(localEndpointID);
        unicast.setClusterID(clusterID);
        unicast.setOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
        unicast.setEncryptionLevel(ZigBee.FrameConstants.ENCRYPTION_LEVEL_NETWORK_ONLY.toUInt8());
        unicast.setFrameControl(ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_ZCL_CMD.toBitmap8());
        unicast.setCommandID(ZigBee.ZCLGeneralCommand.CONFIGURE_REPORTING.getCommandID());
        unicast.setTransactionSequenceNumber(new UInt8((short) 0));
        unicast.setManufacturerCode(new UInt16(0));

        //Convert the reportRecords to Bytes for the Payload
        OctetString os = new OctetString();
        // The payload is each record's bytes joined in list order, and an empty list gives an
        // empty payload. The catch is needed because write(byte[]) is declared on OutputStream
        // with IOException; a record that fails is logged and left out of the payload.
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        for (AttributeReportingConfigurationRecord reportRecord : reportRecords) {
            try {
                baStream.write(reportRecord.getBytes());
            } catch (IOException ex) {
                LOG.error(ex.getLocalizedMessage());
            }
        }
        os.setValue(baStream.toByteArray());
        unicast.setPayload(os);

        //create the first entry using the RHASendZCLUnicast command
        DialogueEntry entry = record.createActiveEntryAtStart(mDevice.connection, unicast);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        entry.verdictList.add(frameSequenceVerdict);

        /*
         ********************************************************************************************
         *                         Begin RHASendZCLUnicastSendStatus                                *
         ********************************************************************************************
         */
        //Create the RHASendZCLUnicastSendStatus response
        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZCLTransactionSequenceNumber();
        RHAZCLSendStatus sendStatus = new RHAZCLSendStatus();
        // Passive entry that waits, with a limit of 2000, for the send status of the unicast
        // above.
        entry = record.createNextPassiveEntry(entry, mDevice.connection, 2000, sendStatus);
        DialogueVerdict statusVerdict = new DialogueVerdict();
        // Acts only on a non-success send status: marks the record FAILED, finishes the dialogue
        // and calls the callback at once. On success nothing is set here, and control goes on
        // through transactionSequenceVerdict.
        statusVerdict.verdictAction = (prev, next, alt) -> {
            if (prev.success) {
                RHAZCLSendStatus e = (RHAZCLSendStatus) prev.resultEventObject.eventObj;
                if (e.getStatus().getValue() != ZigBee.ZCLSendStatusEnum.Success.getStatus()) {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.dialogue.finish();
                    callback.apply(record);
                }
            }
        };
        // statusVerdict is listed before transactionSequenceVerdict so that a failed send is
        // handled before the response entry is reached.
        entry.verdictList.add(statusVerdict);
        entry.verdictList.add(transactionSequenceVerdict);

        /*
         ********************************************************************************************
         *                         Begin RHAZCLResponseReceived                                     *
         ********************************************************************************************
         */
        //Create the RHAZCLResponseReceived
        RHAZCLResponseReceived responseReceived = new RHAZCLResponseReceived();
        // Waits with a limit of 15000 for the ZCL response to the command.
        entry = record.createNextPassiveEntry(entry, mDevice.connection, 15000, responseReceived);
        // The default match actions are replaced so that a RHAZCLResponseTimeout also satisfies
        // this entry, not just a RHAZCLResponseReceived.
        entry.matchActions.clear();
        // The class match comes first; the entry match then requires the transaction sequence
        // number of the response or timeout to equal the expected one.
        entry.matchActions.add(createResponseAndTimeoutClassMatch());
        entry.matchActions.add(createResponseAndTimeoutEntryMatch());
        DialogueVerdict responseReceivedVerdict = new DialogueVerdict();
        responseReceivedVerdict.verdictAction = (prev, next, alt) -> {
            if (prev.success) {
                if (prev.resultEventObject.eventObj instanceof RHAZCLResponseReceived) {
                    RHAZCLResponseReceived e = (RHAZCLResponseReceived) prev.resultEventObject.eventObj;
                    // A configure reporting response is the only reply that can mark the record
                    // SUCCESS.
                    if (e.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.CONFIGURE_REPORTING_RESPONSE.getID(Short.class).shortValue()) {
                        record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                    	try {
                    		// For example, payload 00 gives one status record, 0, and the ZCL
                    		// status stays SUCCESS. Payload 8C 00 01 02 gives one record with
                    		// status 0x8C, direction 0 and attribute bytes 01 02, and the ZCL
                    		// status becomes 0x8C. A truncated record throws
                    		// ArrayIndexOutOfBoundsException, which is caught below.
                    		record.attributeStatusRecords = parseConfigureReportingResponse(e.getPayload().getValue());
                    		// The first failed attribute's status is the command's ZCL status.
                    		record.setZCLStatus((byte) record.attributeStatusRecords.stream().mapToInt(a -> a.status.getValue())
                    				.filter(code -> code != 0).findFirst().orElse(ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode()));
                    	}catch (ArrayIndexOutOfBoundsException ex) {
                            LOG.debug(ex.getMessage());
                            // Builds a space-separated hex dump of the raw payload so the log
                            // shows exactly which bytes failed to parse.
                            StringBuilder sb = new StringBuilder();
                            for (byte b : e.getPayload().getValue()) {
                                sb.append(String.format("%02X ", b));
                            }
                            LOG.error("Errorneous payload for Configure Reporting: " + sb.toString());
                            record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                            record.attributeStatusRecords = Collections.emptyList();
                        }
                       }else if (e.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.DEFAULT_RESPONSE.getID(Short.class).shortValue()) {
                        // A default response in place of a configure reporting response always
                        // fails the record and leaves it with no attribute statuses.
                        record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                        record.attributeStatusRecords = Collections.emptyList();
                        byte[] payload = e.getPayload().getValue();
                        // Only a payload of exactly two bytes supplies the ZCL status; any other
                        // length leaves the ZCL status unchanged and only logs the bytes.
                        if (payload.length == DEFAULT_RESPONSE_PAYLOAD_LENGTH) {
                            byte commandID = payload[0];
                            byte status = payload[1];
                            record.setZCLStatus(status);
                        } else {
                            LOG.error("Malformed Default Response Payload {}", SerialUtil.toHexString(payload));
                        }
                        } else {
                        // Any other command ID fails the record without setting a ZCL status.
                        record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    }
                } else if (prev.resultEventObject.eventObj instanceof RHAZCLResponseTimeout) {
                    // A matched timeout fails the record and records the TIMEOUT code as its ZCL
                    // status.
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    record.setZCLStatus(ZCLStatusEnum.ConcreteZCLStatusEnum.TIMEOUT.getCode());
                }
            }
        };
        entry.verdictList.add(responseReceivedVerdict);
        // The response entry is reached as the next step of transactionSequenceVerdict, not of
        // statusVerdict.
        transactionSequenceVerdict.next.add(entry);
        // The ending verdict is added after responseReceivedVerdict, so the status and ZCL status
        // are set before the dialogue ends.
        entry.verdictList.add(record.useEndingVerdict());

        // Returns the record with its dialogue fully built; the caller gets the outcome through
        // the callback.
        return record;
    }
    
    /**
	 * Implements read reporting configuration command
	 *
	 * @param destinationNodeId The destination nodeId
	 * @param destinationEndpoint The destination endpoint Id
	 * @param localEndpoint The local endpoint Id
	 * @param clusterID The cluster Id
	 * @param reportRecords The attribute report records to read
	 * @param listener A listener for Dialogue Progress.
	 * @param callBack A callback for Dialogue Completion.
	 * @return The Read Report Configuration Record
	 */
	public ReadReportConfigurationRecord readReportingConfiguration(NodeId destinationNodeId,
			UInt8 destinationEndpoint, 
			UInt8 localEndpoint,
			ClusterID clusterID,
			List<AttributeReportRecord> reportRecords,
			PropertyChangeListener listener,
			DefaultRecordCallback<ReadReportConfigurationRecord> callBack
			) {

		// Unlike configureReporting, the id here also starts with MODULE_NAME.
		String id = getId(
				MODULE_NAME,
				"Read Report Configuration",
				destinationNodeId,
				destinationEndpoint,
				clusterID,
				localEndpoint,
				reportRecords.hashCode());

		// The verdict is handed to the record constructor before its action is set; the action
		// below fills it in afterwards. It acts only when the previous step failed, and then marks
		// the record FAILED, finishes the dialogue and calls the callback.
		DialogueVerdict onFailure = new DialogueVerdict();
		ReadReportConfigurationRecord record = new ReadReportConfigurationRecord(id, onFailure, listener);
		
		record.onFailure.verdictAction = (prev, next, alt) -> {
			if (!prev.success) {
				prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
				prev.record.dialogue.finish();
				callBack.apply(record);
			}
		};
		
		DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
		
		RHASendZCLUnicast unicast = new RHASendZCLUnicast();
		unicast.setDestinationNodeID(destinationNodeId);
		unicast.setDestinationEndpoint(destinationEndpoint);
		unicast.setLocalEndpoint(localEndpoint);
		unicast.setClusterID(clusterID);
		unicast.setOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
		unicast.setEncryptionLevel(ZigBee.FrameConstants.ENCRYPTION_LEVEL_NETWORK_ONLY.toUInt8());
		// Frame control is a newly created Bitmap8, not the client-to-server constant that
		// configureReporting sets.
		Bitmap8 frameControl = new Bitmap8();
		unicast.setTransactionSequenceNumber(new UInt8((short) 0));
		unicast.setManufacturerCode(new UInt16(0));
		unicast.setFrameControl(frameControl);
		unicast.setCommandID(ZigBee.ZCLGeneralCommand.READ_REPORTING_CONFIGURATION.getCommandID());

		OctetString os = new OctetString();
		// Each AttributeReportRecord adds its bytes in list order; a record whose write throws is
		// logged and left out.
		ByteArrayOutputStream baStream = new ByteArrayOutputStream();
		for (AttributeReportRecord reportRecord : reportRecords) {
			try {
				baStream.write(reportRecord.getBytes());
			} catch (IOException ex) {
				LOG.error(ex.getLocalizedMessage());
			}
		}
		os.setValue(baStream.toByteArray());
		unicast.setPayload(os);

		// The active first entry sends the unicast and carries the serial setup action and the
		// frame sequence verdict.
		DialogueEntry firstEntry = record.createActiveEntryAtStart(mDevice.connection, unicast);
		firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		firstEntry.verdictList.add(frameSequenceVerdict);

		/*
		 ********************************************************************************************
		 *                         Begin RHASendZCLUnicastSendStatus                                *
		 ********************************************************************************************
		 */
		DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZCLTransactionSequenceNumber();
		RHAZCLSendStatus sendStatus = new RHAZCLSendStatus();
		// Waits with a limit of 2000 for the send status of the request.
		DialogueEntry entry = record.createNextPassiveEntry(firstEntry, mDevice.connection, 2000, sendStatus);
		DialogueVerdict statusVerdict = new DialogueVerdict();
		statusVerdict.verdictAction = (prev, next, alt) -> {
			// The extra operand type check means the verdict acts only when this entry's operand
			// is a RHAZCLSendStatus.
			if (prev.success && prev.operand instanceof RHAZCLSendStatus) {
				RHAZCLSendStatus e = (RHAZCLSendStatus) prev.resultEventObject.eventObj;
				if (e.getStatus().getValue() != ZigBee.ZCLSendStatusEnum.Success.getStatus()) {
					prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
					prev.record.dialogue.finish();
					callBack.apply(record);
				}else{
                                    // A successful send already marks the record SUCCESS. A later
                                    // parse failure or any other response overwrites this with FAILED.
                                    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                                }
			}
		};
		// As in configureReporting, the failure check runs before the transaction-sequence verdict
		// that leads on to the response entry.
		entry.verdictList.add(statusVerdict);
		entry.verdictList.add(transactionSequenceVerdict);
	
		/*
		 ********************************************************************************************
		 *                         Begin RHAZCLResponseReceived                                     *
		 ********************************************************************************************
		 */

		RHAZCLResponseReceived responseReceived = new RHAZCLResponseReceived();
		// The match actions are left as createNextPassiveEntry sets them; the response-or-timeout
		// matchers used in configureReporting are not added here.
		entry = record.createNextPassiveEntry(entry, mDevice.connection, 15000, responseReceived);
		DialogueVerdict responseReceivedVerdict = new DialogueVerdict();
		responseReceivedVerdict.verdictAction = (prev, next, alt) -> {
			if (prev.success && prev.resultEventObject.eventObj instanceof RHAZCLResponseReceived) {
				RHAZCLResponseReceived e = (RHAZCLResponseReceived) prev.resultEventObject.eventObj;
				// SUCCESS is set again only after the whole payload parses; a parse exception
				// replaces it with FAILED and an empty list.
				if (e.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.READ_REPORTING_CONFIGURATION_RESPONSE
						.getID(Short.class).shortValue()) {
					try {
						record.attributeReportingConfigurationRecords = parseReadReportingConfigurationResponse(e.getPayload().getValue());
						record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
					} catch (ArrayIndexOutOfBoundsException ex) {
						LOG.debug(ex.getMessage());
						StringBuilder sb = new StringBuilder();
						for ( byte b : e.getPayload().getValue()) {
							sb.append(String.format("%02X ", b));
						}
						LOG.error("Errorneous payload for Configure Reporting: " + sb.toString());
						record.status = DialogueRecord.DialogueStatusEnum.FAILED;
						record.attributeReportingConfigurationRecords = Collections.emptyList();
					}
				} else {
					// Any other command ID, including a default response, fails the record without
					// setting a ZCL status.
					record.status = DialogueRecord.DialogueStatusEnum.FAILED;
				}
			}
		};
		entry.verdictList.add(responseReceivedVerdict);
		transactionSequenceVerdict.next.add(entry);

		DialogueVerdict endVerdict = new DialogueVerdict();
		// The end verdict has no condition on prev: it finishes the dialogue and calls the
		// callback whatever responseReceivedVerdict decided.
		endVerdict.verdictAction = (prev, next, alt) -> {
			prev.record.dialogue.finish();
			callBack.apply(record);
		};

		// Added after responseReceivedVerdict, so the callback sees the final status and parsed
		// records.
		entry.verdictList.add(endVerdict);

		return record;
	}


    /**
     * Parses a payload from a configure reporting response
     *
     * @param payload The payload bytes
     *
     * @return A list of attribute statuses
     */
	private List<AttributeStatus> parseConfigureReportingResponse(byte[] payload) {
		// Each record begins with one status byte. A non-zero status is followed by one direction
		// byte and two attribute ID bytes, while a zero status is one byte alone with a null
		// direction and attribute ID. An empty payload gives an empty list, and a truncated record
		// throws ArrayIndexOutOfBoundsException to the caller.
		List<AttributeStatus> attributeStatus = new ArrayList<>();
		int index = 0;
		while (index < payload.length) {
			byte statusByte = payload[index++];
			UInt8 direction = null;
			AttributeID attributeID = null;
			// Masking with 0xFF turns the signed byte into a value from 0 to 255.
			UInt8 status = new UInt8((short) (statusByte & 0xFF));
			if (statusByte != 0) {
				direction = new UInt8((short) (payload[index++] & 0xFF));
				attributeID = new AttributeID();
				attributeID.setBytes(new byte[] { payload[index++], payload[index++] });
			}
			attributeStatus.add(new AttributeStatus(status, direction, attributeID));
		}
		return attributeStatus;
	}

	/**
	 * Parses a payload from a read reporting configuration response
	 *
	 * @param payload The payload bytes
	 *
	 * @return A list of attribute reporting configuration records
	 */
	private List<AttributeReportingConfigurationRecord> parseReadReportingConfigurationResponse(byte[] payload) {
		// Each record is status, direction and a two-byte attribute ID. With status 0 and
		// direction 0, a type byte, two-byte minimum and maximum intervals and, for analog types
		// only, a reportable change of the type's size follow. With status 0 and a non-zero
		// direction, a two-byte timeout follows. For example, 00 01 05 00 3C 00 is six bytes that
		// give direction 1, attribute bytes 05 00 and timeout bytes 3C 00, while 86 00 05 00 is
		// four bytes with every optional field null.
		List<AttributeReportingConfigurationRecord> attributeReportingRecords = new ArrayList<>();
		int index = 0;
		while (index < payload.length) {
			UInt8 status = new UInt8((short) (payload[index++] & 0xFF));
			UInt8 direction = new UInt8((short) (payload[index++] & 0xFF));
			AttributeID attributeID = new AttributeID();
			attributeID.setBytes(new byte[] { payload[index++], payload[index++] });
			UInt8 dataType = null;
			UInt16 minReportingInterval = null;
			UInt16 maxReportingInterval = null;
			// The reportable change starts as an empty AnyType, so records without one hold an
			// empty value rather than null.
			AnyType reportableChange = new AnyType();
			UInt16 timeoutPeriod = null;
			if (status.getValue() == 0) {
				if (direction.getValue() == 0) {
					dataType = new UInt8((short) (payload[index++] & 0xFF));
					minReportingInterval = new UInt16();
					minReportingInterval.setBytes(new byte[] { payload[index++], payload[index++] });
					maxReportingInterval = new UInt16();
					maxReportingInterval.setBytes(new byte[] { payload[index++], payload[index++] });
					// If the type code is unknown (null) or the type is not analog, no reportable
					// change bytes are read, and the next record starts right after the maximum
					// interval.
					ZCLDataType type = ZCLDataType.getInstance(dataType.getValue());
					if (type != null && type.isAnalog()) {
						int length = type.getDataTypeSize();
						byte[] reportableChangePayload = new byte[length];
						// Copies exactly the type's size from the current index; a payload too
						// short for it throws here, inside the caller's catch.
						System.arraycopy(payload, index, reportableChangePayload, 0, length);
						index += length;
						// A type whose size is 0 keeps the empty AnyType.
						if (reportableChangePayload.length > 0) {
							reportableChange = type.getInstance(reportableChangePayload);
						}
					}
				} else {
					timeoutPeriod = new UInt16();
					timeoutPeriod.setBytes(new byte[] { payload[index++], payload[index++] });
				}
			}
			// Every parsed record is added, including failed ones, whose optional fields stay null
			// apart from the empty reportable change.
			attributeReportingRecords.add(new AttributeReportingConfigurationRecord(status, direction, attributeID,
					dataType, minReportingInterval, maxReportingInterval, reportableChange, timeoutPeriod));
		}

		return attributeReportingRecords;
	}
	
    /**
     * Creates an entry matcher for responses and timeouts
     *
     * @return An entry match
     */
    private DialogueEntryMatch createResponseAndTimeoutEntryMatch() {
        // Reads the expected sequence number from the entry's operand, which must be a
        // RHAZCLResponseReceived, as it is for the response entry in configureReporting. It takes
        // the incoming sequence number from either a response or a timeout; any other event type
        // leaves it null and fails the match.
        return (expected, result) -> {
            RHAZCLResponseReceived e = (RHAZCLResponseReceived) expected.operand;
            UInt8 expectedSequenceNumber = e.getTransactionSequenceNumber();
            UInt8 resultSequenceNumber = null;
            if (result.eventObj instanceof RHAZCLResponseReceived) {
                RHAZCLResponseReceived resultResponse = (RHAZCLResponseReceived) result.eventObj;
                resultSequenceNumber = resultResponse.getTransactionSequenceNumber();
            } else if (result.eventObj instanceof RHAZCLResponseTimeout) {
                RHAZCLResponseTimeout timeout = (RHAZCLResponseTimeout) result.eventObj;
                resultSequenceNumber = timeout.getTransactionSequenceNumber();
            }
            if (resultSequenceNumber == null) {
                return false;
            }
            // Compares the numeric values, because the expected and incoming UInt8 objects are
            // distinct instances.
            return expectedSequenceNumber.getValue() == resultSequenceNumber.getValue();
        };
    }

    /**
     * Creates a class matcher for a RHAZCLResponseReceived or RHAZCLResponseTimeout
     *
     * @return An entry match
     */
    private DialogueEntryMatch createResponseAndTimeoutClassMatch() {
        // Accepts either event class whatever its sequence number; the entry match that follows it
        // in the list checks the sequence number.
        return (expected, result) -> {
            return (result.eventObj instanceof RHAZCLResponseReceived || result.eventObj instanceof RHAZCLResponseTimeout);
        };
    }

}
