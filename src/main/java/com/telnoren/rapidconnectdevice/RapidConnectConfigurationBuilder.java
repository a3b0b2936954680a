/*
 * Builds dialogue chains of RHA serial frames that restore defaults on a device, configure it from
 * an XML document, or read its configuration back into a document. Each builder creates a record,
 * then chains entries onto it: active entries carry a frame to send, and passive entries, given a
 * timeout value, expect a frame from the device. It attaches verdicts whose actions run on each
 * entry's result, and some of these actions add further entries to the active dialogue while it
 * runs. The configuration paths walk the deviceType, endpoint, cluster and attribute elements of a
 * DOM document and turn them into frames. The read path does the reverse, growing a document
 * inside a ReadConfigurationRecord as each response arrives. Passthrough command registrations
 * come either from the document, through ConfigurationUtil, or from the caller.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.dialoguefactory.ConfigurationBuilder;
import com.telnoren.dialoguefactory.ConfigurationParseException;
import com.telnoren.dialoguefactory.ConfigurationRecord;
import com.telnoren.dialoguefactory.ReadConfigurationRecord;
import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueEntryMatch;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.DialogueVerdictAction;
import com.telnoren.dialogues.ProgressRecord;
import com.telnoren.dialogues.events.MMBEventSupplier;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectconnections.serial.RhaSerial;
import com.telnoren.rapidconnectdevice.configuration.ConfigurationUtil;
import com.telnoren.serial.rha.utility.RHAHostStartupReady;
import com.telnoren.serial.rha.utility.RHARestoreDefaults;
import com.telnoren.serial.rha.utility.RHASerialACKConfigWrite;
import com.telnoren.serial.rha.utility.RHAStartupSyncComplete;
import com.telnoren.serial.rha.utility.RHAStartupSyncRequest;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAddAttributesToCluster;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAddEndpoint;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAClearEndpointConfig;
import com.telnoren.serial.rha.zigbeesupportconfig.RHADeviceTypeRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHADeviceTypeResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHADeviceTypeWrite;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointDescriptorRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointDescriptorResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHARegisterCommandsPassThru;
import com.telnoren.serial.types.AttributeDefinition;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.ConfigurationStateEnum;
import com.telnoren.serial.types.RunningStateEnum;
import com.telnoren.serial.types.SerialAckConfigEnum;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Declares no instance fields, so every builder method starts from a fresh record and one builder
 * can serve many connections.
 */
public class RapidConnectConfigurationBuilder extends ConfigurationBuilder {

	/**
	 * Builds a three-step record: send RHARestoreDefaults, wait for the device's startup sync
	 * request, then reach a NOP "End" entry whose verdict hands the record to the callback. The
	 * outcome is carried only in record.status, so the callback must read that field to tell
	 * success from failure.
	 */
	public static DefaultRecord restoreDefaults(DeviceConnection connection, DefaultRecordCallback<DefaultRecord> callback)
	{
		// The id joins a fixed prefix and the connection's source name, e.g. a source named COM3
		// gives "RestoreDefaults-COM3".
		DefaultRecord record = new DefaultRecord<>("RestoreDefaults-"+connection.getSourceName(), callback);

		DialogueVerdict startingVerdict = record.getStartingVerdict();

		//Send restore defaults
		RHARestoreDefaults restoreDefaults = new RHARestoreDefaults();
		DialogueEntry firstEntry = record.createNextActiveEntry(startingVerdict, connection, restoreDefaults);
		firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

		//Do a sync
		RHAStartupSyncRequest request = new RHAStartupSyncRequest();
		int statusResponseTimeout = 15000;
		// The wait follows firstEntry and uses a timeout value of 15000, half of
		// SYNC_REQUEST_TIMEOUT. It expects an RHAStartupSyncRequest frame from the device.
		DialogueEntry entry = record.createContinuePassiveEntry(firstEntry, statusResponseTimeout, request);

		//Record whether the sync request arrived
		DialogueVerdict verdict = new DialogueVerdict();
		// The status depends only on whether the sync entry succeeded. The frame's contents are
		// not inspected, so any startup sync request counts as success.
		verdict.verdictAction = (prev, next, alt) -> {
			if(prev.success){
				record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
			} else {
				record.status = DialogueRecord.DialogueStatusEnum.FAILED;
			}
		};
		entry.verdictList.add(verdict);

		// The NOP entry exists only to carry the verdict that calls the callback, after the status
		// verdict on the earlier entry has set record.status.
		entry = record.createNextNOP(entry, "End");
		DialogueVerdict endVerdict = new DialogueVerdict();
		endVerdict.verdictAction = (finished, next, altTrue) -> callback.apply(record);
		entry.verdictList.add(endVerdict);

		return record;
	}

	/**
	 * Timeout value for the startup sync wait in the reset and configure chains.
	 * startupConfiguration passes the same number as a literal instead.
	 */
	private static final int SYNC_REQUEST_TIMEOUT = 30000;

	/**
	 * Reads the passthrough list from the document and delegates. A ConfigurationParseException
	 * from ConfigurationUtil reaches the caller, whereas configure catches the same exception and
	 * returns null.
	 */
	@Override
	/** This one takes the passthrough items from the XML file */
	public ConfigurationRecord startupConfiguration(PropertyChangeListener propertyChangeHost,
													MMBEventSupplier connection,
													Document configDoc,
													DefaultRecordCallback<ConfigurationRecord> callBack) throws ConfigurationParseException {

		List<RegisterCommandPassthroughInformation> passthruList = ConfigurationUtil.getPassthroughInformation(configDoc);

		return startupConfiguration(propertyChangeHost, connection, configDoc, passthruList, callBack);
	}

	/** This one allows the caller to specify the passthrough items, instead of using the XML file */
	public ConfigurationRecord startupConfiguration(PropertyChangeListener propertyChangeHost,
													MMBEventSupplier connection,
													Document configDoc,
													List<RegisterCommandPassthroughInformation> commandPassthroughInformationList,
													DefaultRecordCallback<ConfigurationRecord> callBack) throws ConfigurationParseException {
		// Every argument except propertyChangeHost must be non-null, and a NullPointerException is
		// thrown before any record is built. A null host is replaced by a no-op listener, so the
		// record always receives a listener.
		Objects.requireNonNull(connection);
		Objects.requireNonNull(configDoc);
		Objects.requireNonNull(commandPassthroughInformationList);
		Objects.requireNonNull(callBack);

		if (propertyChangeHost == null)
		{
			propertyChangeHost = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// null implementation
				}
			};
		}

		// NodeList.item(0) returns null when the document has no "name" element, so the id then
		// contains the text "null". Otherwise it contains the element's string form. No separator
		// is placed between the parts.
		String id = "Startup Configuration" + configDoc.getElementsByTagName("name").item(0) +
				connection.getSourceName();

		//Fail by default
		DialogueVerdict handleFailure = _createConfigurationFailureHandler(callBack);

		ConfigurationRecord record = new ConfigurationRecord(id, connection, callBack, handleFailure, propertyChangeHost);

		DialogueEntry entry;
		// serial ack config write
		if(connection instanceof RhaSerial) {
			RHASerialACKConfigWrite rSACW = new RHASerialACKConfigWrite();
			rSACW.setSerialConfig(new SerialAckConfigEnum((byte) 1));
			entry = record.createActiveEntryAtStart(connection, rSACW);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

			// ready
			RHAHostStartupReady rHSR = new RHAHostStartupReady();
			entry = record.createNextActiveEntry(entry, rHSR);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

		} else {
			// ready
			RHAHostStartupReady rHSR = new RHAHostStartupReady();
			entry = record.createActiveEntryAtStart(connection, rHSR);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		}

		//Build Progress records
		ProgressRecord alreadyRunningProgressRecord = new ProgressRecord("already running");
		ProgressRecord fullConfigProgressRecord = new ProgressRecord("full config progress record");
		ProgressRecord endpointConfigProgressRecord = new ProgressRecord("endpoint config");

		//Register combined number of steps
		alreadyRunningProgressRecord.addMaxProgressStep(); //already running
		fullConfigProgressRecord.addMaxProgressStep(); //full config
		endpointConfigProgressRecord.addMaxProgressStep(); //set endpoints

		// startup sync request
		RHAStartupSyncRequest rSSR = new RHAStartupSyncRequest();
		// The three verdicts on this entry each inspect the received sync frame. "Already Running"
		// needs ALREADY_RUNNING or FULLY_CONFIGURED. "Full Config" needs STARTING_UP with
		// FACTORY_DEFAULT. "Set Endpoint" needs STARTING_UP with NEEDS_ENDPOINT_CONFIGURATION.
		// With distinct enum codes at most one matches, and for any other combination none of them
		// adds entries.
		entry = record.createNextPassiveEntry(entry, 30000, rSSR);

		// create already running handler for startup sync request response
		DialogueVerdict alreadyRunningVerdict = new DialogueVerdict("Already Running");
		// On a successful sync frame that matches, runs this branch's progress verdict action and
		// then pushes the verdict's alt entries into the active dialogue. On a failed entry, such
		// as a timeout, it does nothing.
		alreadyRunningVerdict.verdictAction = (prev, next, alt) -> {
			if(prev.success) {
				RHAStartupSyncRequest request = (RHAStartupSyncRequest)prev.resultEventObject.eventObj;
				if(request.getRunningState().getCode() == RunningStateEnum.ConcreteRunningStateEnum.ALREADY_RUNNING.getCode() ||
						request.getConfigurationState().getCode() == ConfigurationStateEnum.ConcreteConfigurationStateEnum.FULLY_CONFIGURED.getCode()) {
					record.createProgressRecordVerdict(alreadyRunningProgressRecord).action(prev, next, alt);
					prev.record.dialogue.addToActive(alt);
				}
			}
		};
		entry.verdictList.add(alreadyRunningVerdict);

		// complete sync entries to use in alternative verdicts
		RHAStartupSyncComplete rSSC = new RHAStartupSyncComplete();
		// Attached as the alt entry of the already-running verdict, so an already running or fully
		// configured device only receives the sync complete frame and the record then finishes,
		// with no endpoint frames sent.
		DialogueEntry completeEntry = record.createAltActiveEntry(alreadyRunningVerdict, record.connection, rSSC);
		completeEntry.verdictList.add(new DialogueVerdict("Complete Config Ending", DefaultRecord::defaultFinishingEndingAction));

		// create full config handler
		DialogueVerdict fullConfigVerdict = new DialogueVerdict("Full Config");
		entry.verdictList.add(fullConfigVerdict);
		// The action is assigned after the verdict joins the list. This is harmless because the
		// lambda is read only when the verdict runs.
		fullConfigVerdict.verdictAction = (prev, next, alt) -> {
			if(prev.success){
				RHAStartupSyncRequest request = (RHAStartupSyncRequest)prev.resultEventObject.eventObj;
				if(request.getRunningState().getCode() == RunningStateEnum.ConcreteRunningStateEnum.STARTING_UP.getCode() &&
						request.getConfigurationState().getCode() == ConfigurationStateEnum.ConcreteConfigurationStateEnum.FACTORY_DEFAULT.getCode()) {
					record.createProgressRecordVerdict(fullConfigProgressRecord).action(prev, next, alt);
					prev.record.dialogue.addToActive(alt);
				}
			}
		};
		// Builds the device type write chain as alt entries of fullConfigVerdict. A document
		// without "deviceType" throws here, so no record is returned.
		createFullConfigurationEntry(fullConfigVerdict, configDoc, record, commandPassthroughInformationList, callBack, fullConfigProgressRecord);

		// create set endpoint entry
		DialogueVerdict setEndpointVerdict = new DialogueVerdict("Set Endpoint");
		// Called before setEndpointVerdict gets its action. Passing a non-null verdict makes the
		// clear-endpoint entry an alt of that verdict rather than a direct successor of the sync
		// entry.
		createSetEndpointConfigurationEntry(entry, configDoc, record, commandPassthroughInformationList, callBack, setEndpointVerdict, endpointConfigProgressRecord);
		setEndpointVerdict.verdictAction = (prev, next, alt) -> {
			if(prev.success){
				RHAStartupSyncRequest request = (RHAStartupSyncRequest)prev.resultEventObject.eventObj;
				if(request.getRunningState().getCode() == RunningStateEnum.ConcreteRunningStateEnum.STARTING_UP.getCode() &&
						request.getConfigurationState().getCode() == ConfigurationStateEnum.ConcreteConfigurationStateEnum.NEEDS_ENDPOINT_CONFIGURATION.getCode()) {
					record.createProgressRecordVerdict(endpointConfigProgressRecord).action(prev, next, alt);
					prev.record.dialogue.addToActive(alt);
				}
			}
		};
		entry.verdictList.add(setEndpointVerdict);

		return record;
	}

	/**
	 * Appends sync complete, then a 1500 wait for the status response. A non-SUCCESS status marks
	 * the record FAILED but does not finish the dialogue, unlike the passthrough check in
	 * constructConfigure. Returns the status entry so callers attach their ending verdict after
	 * the status has been checked.
	 */
	private static DialogueEntry createSyncCompleteEntry(DialogueEntry entry, ConfigurationRecord record, ProgressRecord progressRecord) {
		// sync complete
		RHAStartupSyncComplete rSSC = new RHAStartupSyncComplete();
		entry = record.createNextActiveEntry(entry, rSSC);
		entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

		// status response
		RHAStatusResponse statusResponse = new RHAStatusResponse();
		entry = record.createNextPassiveEntry(entry, 1500, statusResponse);
		DialogueVerdict statusResponseHandler = new DialogueVerdict();
		statusResponseHandler.verdictAction = (prev, next, alt) -> {
			if(prev.success){
				RHAStatusResponse response = (RHAStatusResponse)prev.resultEventObject.eventObj;
				if(response.getStatus().getCode() != StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()) {
					record.status = DialogueRecord.DialogueStatusEnum.FAILED;
				}
			}
		};
		entry.verdictList.add(statusResponseHandler);
		record.addProgressRecordHandler(entry, progressRecord);

		return entry;
	}

	/**
	 * Full configuration is the device type write followed by the complete endpoint chain. Passing
	 * a null verdict to createSetEndpointConfigurationEntry makes that chain continue directly
	 * after the device type entry. The returned device type entry is not used by the caller.
	 */
	private DialogueEntry createFullConfigurationEntry(DialogueVerdict prevVerdict,
                                                       Document configDoc,
                                                       ConfigurationRecord record,
                                                       List<RegisterCommandPassthroughInformation> commandPassthroughInformationList,
                                                       DefaultRecordCallback<ConfigurationRecord> callBack,
                                                       ProgressRecord progressRecord
	) throws ConfigurationParseException {
		// device type write first
		DialogueEntry entry = createDeviceTypeWriteEntry(prevVerdict, configDoc, record);
		record.addProgressRecordHandler(entry, progressRecord);
		// then the same entries as the endpoint config
		createSetEndpointConfigurationEntry(entry, configDoc, record, commandPassthroughInformationList, callBack, null, progressRecord);

		return entry;
	}

	/**
	 * Reads only the first "deviceType" element and throws when there is none. Each boolean
	 * becomes 1 or 0, so reducedFunctionDevice true with sleepy false gives function type 1 and
	 * sleepy 0.
	 */
	private DialogueEntry createDeviceTypeWriteEntry(DialogueVerdict prevVerdict, Document configDoc, ConfigurationRecord record) throws ConfigurationParseException {
		// device type write
		NodeList deviceTypeList = configDoc.getElementsByTagName("deviceType");
		if(deviceTypeList.getLength() == 0) {
			throw new ConfigurationParseException("Configuration File missing \"deviceType\"");
		}
		RHADeviceTypeWrite deviceTypeWrite = new RHADeviceTypeWrite();
		Element deviceType = (Element)deviceTypeList.item(0);
		boolean rfd = XmlUtil.getElementBooleanValue(deviceType, "reducedFunctionDevice");
		boolean sleepy = XmlUtil.getElementBooleanValue(deviceType, "sleepy");
		UInt8 deviceFunctionType = new UInt8((short) (rfd ? 1 : 0));
		UInt8 deviceTypeSleepy = new UInt8((short) (sleepy ? 1 : 0));
		deviceTypeWrite.setDeviceFunctionType(deviceFunctionType);
		deviceTypeWrite.setSleepy(deviceTypeSleepy);
		// Created as an alt of prevVerdict, so the frame is sent only when the full-config verdict
		// activates its alt entries.
		DialogueEntry entry = record.createAltActiveEntry(prevVerdict, record.connection, deviceTypeWrite);

		return entry;
	}

	/**
	 * prevVerdict selects how the chain attaches: as alt entries of that verdict when it is
	 * non-null, or as the next entry after prevEntry when it is null. The chain runs clear config,
	 * then each endpoint with its attribute frames, then any passthroughs, then sync complete with
	 * the ending verdict. The first entry is returned.
	 */
	private DialogueEntry createSetEndpointConfigurationEntry(DialogueEntry prevEntry,
															  Document configDoc,
															  ConfigurationRecord record,
															  List<RegisterCommandPassthroughInformation> commandPassthroughInformationList,
															  DefaultRecordCallback<ConfigurationRecord> callBack,
															  DialogueVerdict prevVerdict,
															  ProgressRecord progressRecord) {

		// RHAClearEndpointConfig
		RHAClearEndpointConfig clearEndpointConfig = new RHAClearEndpointConfig();
		DialogueEntry entry;
		if(prevVerdict != null) {
			entry = record.createAltActiveEntry(prevVerdict, record.connection, clearEndpointConfig);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		} else {
			entry = record.createNextActiveEntry(prevEntry, record.connection, clearEndpointConfig);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		}
		//Add Progress record into record clear endpoint entry
		record.addProgressRecordHandler(entry, progressRecord);

		// Kept because `entry` advances through the whole chain while callers need its head.
		DialogueEntry firstEntry = entry;

		// add each endpoint, associated attributes
		NodeList endpointList = configDoc.getElementsByTagName("endpoint");
		if(endpointList.getLength() == 0) {
			LOG.warn("Configuration file has no \"endpoint\" elements.");
		}
		for(int i=0; i<endpointList.getLength(); i++) {
			Element endpoint = (Element)endpointList.item(i);
			// extract endpoint attributes
			UInt8 endpointId = new UInt8(XmlUtil.hexOrDecStringToShort(endpoint.getAttribute("id")));
			UInt16 profileId = new UInt16(XmlUtil.hexOrDecStringToInteger(endpoint.getAttribute("profileId")));
			UInt16 deviceId = new UInt16(XmlUtil.hexOrDecStringToInteger(endpoint.getAttribute("deviceId")));
			UInt8 deviceVersion = new UInt8(XmlUtil.hexOrDecStringToShort(endpoint.getAttribute("deviceVersion")));
			// extract server cluster attributes
			List<ClusterID> serverClusterIDList = new LinkedList<>();
			HashMap<ClusterID, Element> serverClusterMap = new HashMap<>();
			NodeList serverClusterElement = endpoint.getElementsByTagName("serverClusters");
			ZigBeeArray<ClusterID> serverClusterArray;
			// Without a serverClusters element the frame still carries an empty ZigBeeArray. When
			// several exist, only the first is used, and its "cluster" search also finds nested
			// descendants.
			if(serverClusterElement.getLength() == 0) {
				LOG.warn("Configuration file has no \"serverClusters\" element.");
				serverClusterArray = new ZigBeeArray<>(ClusterID.class, 1);
			} else {
				Element serverClusters = (Element) serverClusterElement.item(0);
				NodeList clusterElementList = serverClusters.getElementsByTagName("cluster");
				for (int j = 0; j < clusterElementList.getLength(); j++) {
					Element cluster = (Element) clusterElementList.item(j);
					ClusterID clusterId = new ClusterID(XmlUtil.hexOrDecStringToInteger(cluster.getAttribute("id")));
					serverClusterIDList.add(clusterId);
					serverClusterMap.put(clusterId, cluster);
				}
				// build zigbee array
				serverClusterArray = new ZigBeeArray<>(ClusterID.class, 1, serverClusterIDList);
			}
			// extract client cluster attributes
			List<ClusterID> clientClusterIDList = new LinkedList<>();
			HashMap<ClusterID, Element> clientClusterMap = new HashMap<>();
			NodeList clientClusterElement = endpoint.getElementsByTagName("clientClusters");
			ZigBeeArray<ClusterID> clientClusterArray;
			// Same handling as the server side: a missing clientClusters element gives an empty
			// array, and only the first such element is read.
			if (clientClusterElement.getLength() == 0) {
				LOG.warn("Configuration file has no \"clientClusters\" element.");
				clientClusterArray = new ZigBeeArray<>(ClusterID.class, 1);
			} else {
				Element clientClusters = (Element) clientClusterElement.item(0);
				NodeList clusterElementList = clientClusters.getElementsByTagName("cluster");
				for (int j = 0; j < clusterElementList.getLength(); j++) {
					Element cluster = (Element) clusterElementList.item(j);
					ClusterID clusterId = new ClusterID(XmlUtil.hexOrDecStringToInteger(cluster.getAttribute("id")));
					clientClusterIDList.add(clusterId);
					clientClusterMap.put(clusterId, cluster);
				}
				//create zigbee array
				clientClusterArray = new ZigBeeArray<>(ClusterID.class, 1, clientClusterIDList);
			}

			// add endpoint entry
			RHAAddEndpoint rAE = new RHAAddEndpoint();
			rAE.setEndpointID(endpointId);
			rAE.setProfileID(profileId);
			rAE.setDeviceID(deviceId);
			rAE.setDeviceVersion(deviceVersion);
			rAE.setServerClusterList(serverClusterArray);
			rAE.setClientClusterList(clientClusterArray);
			// The endpoint frame follows the previous endpoint's last attribute frame, or the
			// clear-config entry for the first endpoint, keeping endpoints in document order.
			entry = record.createNextActiveEntry(entry, rAE);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
			//Progress record into endpoint handler
			record.addProgressRecordHandler(entry, progressRecord);

			// add entries for each server attribute
			entry = _addEntryAddAttributesToCluster(record, entry, endpointId, new UInt8((short)1), serverClusterMap, progressRecord);

			// add entries for each client attribute
			entry = _addEntryAddAttributesToCluster(record, entry, endpointId, new UInt8((short)0), clientClusterMap, progressRecord);
		}

		// Passthrough registrations are sent only after every endpoint and its attributes have
		// been added.
		if(!commandPassthroughInformationList.isEmpty()) {
			entry = createRegisterPassthroughInformation(entry, commandPassthroughInformationList, record, progressRecord, callBack);
		}


		// sync complete entry
		entry = createSyncCompleteEntry(entry, record, progressRecord);
		entry.verdictList.add(new DialogueVerdict("Config Ending", DefaultRecord::defaultFinishingEndingAction));

		return firstEntry;
	}

	/**
	 * Appends one RHARegisterCommandsPassThru frame per list item, in list order, each counted by
	 * the progress record. No status response is awaited between these frames, and the last entry
	 * is returned.
	 */
	private DialogueEntry createRegisterPassthroughInformation(DialogueEntry prevEntry,
                                                               List<RegisterCommandPassthroughInformation> commandPassthroughInformationList,
                                                               ConfigurationRecord record,
                                                               ProgressRecord progressRecord,
                                                               DefaultRecordCallback<ConfigurationRecord> callBack) {

		DialogueEntry entry = prevEntry;

		for (RegisterCommandPassthroughInformation info : commandPassthroughInformationList) {
			RHARegisterCommandsPassThru frame = new RHARegisterCommandsPassThru();
			frame.setEndpointID(info.getEndpointID());
			frame.setClusterID(info.getClusterID());
			// getClusterSide has already reduced the side enum to a UInt8.
			frame.setClusterServerClient(info.getClusterSide());
			frame.setCommandIDsList(info.getZigBeeCommandList());

			entry = record.createNextActiveEntry(entry, frame);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
			record.addProgressRecordHandler(entry, progressRecord);
		}

		return entry;
	}


	/**
	 * Builds a record that restores defaults and then waits for the sync request, ending with the
	 * record's ending verdict. The property listener is a no-op because this chain reports no
	 * property changes.
	 */
	@Override
	public ConfigurationRecord buildResetToDefaultsRecord(MMBEventSupplier connection, DefaultRecordCallback<ConfigurationRecord> callBack)
	{
		String id = getId("ResetToDefaults", connection);
		DialogueVerdict handleFailure = _createConfigurationFailureHandler(callBack);
		PropertyChangeListener propertyChangeHost = event -> {
			// null implementation
		};
		ConfigurationRecord record = new ConfigurationRecord(id, connection, callBack, handleFailure, propertyChangeHost);

		DialogueEntry endingEntry = constructResetToDefaults(record, record.getStartingVerdict(), connection);

		endingEntry.verdictList.add(record.useEndingVerdict());

		return record;
	}

	/**
	 * Public so another record can embed the reset sequence after any starting verdict. Returns
	 * the sync wait entry so the caller can attach what follows. That wait uses the
	 * failure-handler variant with SYNC_REQUEST_TIMEOUT.
	 */
	public DialogueEntry constructResetToDefaults(DefaultRecord record, DialogueVerdict startVerdict, MMBEventSupplier connection) {
		// RestoreDefaults
		RHARestoreDefaults restoreDefaults = new RHARestoreDefaults();
		DialogueEntry entry = record.createNextActiveEntry(startVerdict, connection, restoreDefaults);
		entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

		// StartupSyncRequest
		RHAStartupSyncRequest syncRequest = new RHAStartupSyncRequest();
		entry = record.createNextPassiveEntryWithFailureHandler(entry, SYNC_REQUEST_TIMEOUT, syncRequest);

		return entry;
	}

	/**
	 * Catches the parse exception, logs it with the source name and returns null, so callers of
	 * this override must check for null instead of handling an exception.
	 */
	@Override
	public ConfigurationRecord configure(PropertyChangeListener propertyChangeHost, MMBEventSupplier connection, Document configDoc, DefaultRecordCallback<ConfigurationRecord> callBack) {

		try {
			List<RegisterCommandPassthroughInformation> passthroughList = ConfigurationUtil.getPassthroughInformation(configDoc);
			return this.configure(propertyChangeHost, connection, configDoc, passthroughList, callBack);

		} catch (ConfigurationParseException e) {
			LOG.error("Error While Configuring Device Connection '{}'", connection.getSourceName(), e);
			return null;
		}
	}

	/**
	 * Returns null when constructConfigure does, which happens when the document has no
	 * "deviceType". Unlike startupConfiguration it checks no argument for null and passes
	 * propertyChangeHost through as given.
	 */
	public ConfigurationRecord configure(PropertyChangeListener propertyChangeHost, MMBEventSupplier connection, Document configDoc, List<RegisterCommandPassthroughInformation> commandPassthroughInformationList, DefaultRecordCallback<ConfigurationRecord> callBack) {

		String id = "Configuration " + configDoc.getElementsByTagName("name").item(0) +
				connection.getSourceName();
		DialogueVerdict handleFailure = _createConfigurationFailureHandler(callBack);
		ConfigurationRecord record = new ConfigurationRecord(id, connection, callBack, handleFailure, propertyChangeHost);

		DialogueEntry entry = constructConfigure(record, record.getStartingVerdict(), connection, configDoc, commandPassthroughInformationList);
		if (entry == null) {
			return null;
		}

		// The ending verdict goes on the sync complete entry that constructConfigure returns.
		entry.verdictList.add(record.useEndingVerdict());

		return record;
	}

	/**
	 * On a parse failure this logs the error and still builds the chain with an empty passthrough
	 * list, so the device is configured without passthroughs. configure returns null in the same
	 * case.
	 */
	public DialogueEntry constructConfigure(DefaultRecord record, DialogueVerdict startVerdict, MMBEventSupplier connection, Document configDoc) {
		try {
			List<RegisterCommandPassthroughInformation> passthroughList = ConfigurationUtil.getPassthroughInformation(configDoc);

			return constructConfigure(record, startVerdict, connection, configDoc, passthroughList);
		} catch (ConfigurationParseException e) {
			LOG.error("Error parsing Configuration on connection {}.", connection.getSourceName(), e);

			return constructConfigure(record, startVerdict, connection, configDoc, new ArrayList<>());
		}
	}

	/**
	 * Builds one fixed chain whatever state the device reports: ACK config write, host ready, sync
	 * wait, device type, clear config, endpoints with attributes, passthroughs, sync complete.
	 * Unlike startupConfiguration there is no RhaSerial check and no branching. Every step after
	 * the first uses the failure-handler variant. Returns the sync complete entry, or null without
	 * a deviceType.
	 */
	public DialogueEntry constructConfigure(DefaultRecord record, DialogueVerdict startVerdict, MMBEventSupplier connection, Document configDoc, List<RegisterCommandPassthroughInformation> commandPassthroughInformationList) {
		// serial ack config write
		RHASerialACKConfigWrite rSACW = new RHASerialACKConfigWrite();
		rSACW.setSerialConfig(new SerialAckConfigEnum((byte) 1));
		DialogueEntry entry = record.createNextActiveEntry(startVerdict, connection, rSACW);
		entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

		// ready
		RHAHostStartupReady rHSR = new RHAHostStartupReady();
		entry = record.createNextActiveEntryWithFailureHandler(entry, rHSR);
		entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

		// startup sync request
		RHAStartupSyncRequest rSSR = new RHAStartupSyncRequest();
		entry = record.createNextPassiveEntryWithFailureHandler(entry, SYNC_REQUEST_TIMEOUT, rSSR);
		// Only a sync frame whose running state equals STARTING_UP satisfies this entry's match.
		entry.matchActions.add(_createStartupSyncRequestMatch());

		// device type write
		RHADeviceTypeWrite rDTW = new RHADeviceTypeWrite();
		NodeList deviceTypeList = configDoc.getElementsByTagName("deviceType");
		// Logs and returns null rather than throwing, and configure passes that null on to its
		// caller.
		if(deviceTypeList.getLength() == 0) {
			LOG.error("Configuration file missing \"deviceType\".");
			return null;
		}
		Element deviceType = (Element)deviceTypeList.item(0);
		boolean rfd = XmlUtil.getElementBooleanValue(deviceType, "reducedFunctionDevice");
		boolean sleepy = XmlUtil.getElementBooleanValue(deviceType, "sleepy");
		UInt8 deviceFunctionType = new UInt8((short) (rfd ? 1 : 0));
		UInt8 deviceTypeSleepy = new UInt8((short) (sleepy ? 1 : 0));
		rDTW.setDeviceFunctionType(deviceFunctionType);
		rDTW.setSleepy(deviceTypeSleepy);

		entry = record.createNextActiveEntryWithFailureHandler(entry, rDTW);
		entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

		// RHAClearEndpointConfig
		RHAClearEndpointConfig rCEC = new RHAClearEndpointConfig();
		entry = record.createNextActiveEntryWithFailureHandler(entry, rCEC);
		entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

		// add each endpoint, associated attributes
		NodeList endpointList = configDoc.getElementsByTagName("endpoint");
		if(endpointList.getLength() == 0) {
			LOG.warn("Configuration file has no \"endpoint\" elements.");
		}
		// Parses endpoints and clusters exactly as createSetEndpointConfigurationEntry does, so a
		// change to the XML format must be made in both places.
		for(int i=0; i<endpointList.getLength(); i++) {
			Element endpoint = (Element)endpointList.item(i);
			// extract endpoint attributes
			UInt8 endpointId = new UInt8(XmlUtil.hexOrDecStringToShort(endpoint.getAttribute("id")));
			UInt16 profileId = new UInt16(XmlUtil.hexOrDecStringToInteger(endpoint.getAttribute("profileId")));
			UInt16 deviceId = new UInt16(XmlUtil.hexOrDecStringToInteger(endpoint.getAttribute("deviceId")));
			UInt8 deviceVersion = new UInt8(XmlUtil.hexOrDecStringToShort(endpoint.getAttribute("deviceVersion")));
			// extract server cluster attributes
			List<ClusterID> serverClusterIDList = new LinkedList<>();
			HashMap<ClusterID, Element> serverClusterMap = new HashMap<>();
			NodeList serverClusterElement = endpoint.getElementsByTagName("serverClusters");
			ZigBeeArray<ClusterID> serverClusterArray;
			if(serverClusterElement.getLength() == 0) {
				LOG.warn("Configuration file has no \"serverClusters\" element.");
				serverClusterArray = new ZigBeeArray<>(ClusterID.class, 1);
			} else {
				Element serverClusters = (Element) serverClusterElement.item(0);
				NodeList clusterElementList = serverClusters.getElementsByTagName("cluster");
				for (int j = 0; j < clusterElementList.getLength(); j++) {
					Element cluster = (Element) clusterElementList.item(j);
					ClusterID clusterId = new ClusterID(XmlUtil.hexOrDecStringToInteger(cluster.getAttribute("id")));
					serverClusterIDList.add(clusterId);
					serverClusterMap.put(clusterId, cluster);
				}
				// build zigbee array
				serverClusterArray = new ZigBeeArray<>(ClusterID.class, 1, serverClusterIDList);
			}
			// extract client cluster attributes
			List<ClusterID> clientClusterIDList = new LinkedList<>();
			HashMap<ClusterID, Element> clientClusterMap = new HashMap<>();
			NodeList clientClusterElement = endpoint.getElementsByTagName("clientClusters");
			ZigBeeArray<ClusterID> clientClusterArray;
			if (clientClusterElement.getLength() == 0) {
				LOG.warn("Configuration file has no \"clientClusters\" element.");
				clientClusterArray = new ZigBeeArray<>(ClusterID.class, 1);
			} else {
				Element clientClusters = (Element) clientClusterElement.item(0);
				NodeList clusterElementList = clientClusters.getElementsByTagName("cluster");
				for (int j = 0; j < clusterElementList.getLength(); j++) {
					Element cluster = (Element) clusterElementList.item(j);
					ClusterID clusterId = new ClusterID(XmlUtil.hexOrDecStringToInteger(cluster.getAttribute("id")));
					clientClusterIDList.add(clusterId);
					clientClusterMap.put(clusterId, cluster);
				}
				//create zigbee array
				clientClusterArray = new ZigBeeArray<>(ClusterID.class, 1, clientClusterIDList);
			}

			// add endpoint entry
			RHAAddEndpoint rAE = new RHAAddEndpoint();
			rAE.setEndpointID(endpointId);
			rAE.setProfileID(profileId);
			rAE.setDeviceID(deviceId);
			rAE.setDeviceVersion(deviceVersion);
			rAE.setServerClusterList(serverClusterArray);
			rAE.setClientClusterList(clientClusterArray);
			entry = record.createNextActiveEntryWithFailureHandler(entry, rAE);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

			// add entries for each server attribute
			entry = _addEntryAddAttributesToCluster(record, entry, endpointId, new UInt8((short)1), serverClusterMap, null);

			// add entries for each client attribute
			entry = _addEntryAddAttributesToCluster(record, entry, endpointId, new UInt8((short)0), clientClusterMap, null);
		}

		// Each registration is followed by a 1500 wait for a status response. A non-SUCCESS status
		// sets FAILED, calls record.dialogue.finish() and immediately calls the record's callback.
		for (RegisterCommandPassthroughInformation info : commandPassthroughInformationList) {
			RHARegisterCommandsPassThru frame = new RHARegisterCommandsPassThru();
			frame.setEndpointID(info.getEndpointID());
			frame.setClusterID(info.getClusterID());
			frame.setClusterServerClient(info.getClusterSide());
			frame.setCommandIDsList(info.getZigBeeCommandList());

			entry = record.createNextActiveEntryWithFailureHandler(entry, frame);
			entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
			// verify status response success
			RHAStatusResponse statusResponse = new RHAStatusResponse();
			entry = record.createNextPassiveEntryWithFailureHandler(entry, 1500, statusResponse);
			DialogueVerdict statusResponseHandler = new DialogueVerdict();
			statusResponseHandler.verdictAction = (prev, next, alt) -> {
				if(prev.success){
					RHAStatusResponse response = (RHAStatusResponse)prev.resultEventObject.eventObj;
					if(response.getStatus().getCode() != StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()) {
						record.status = DialogueRecord.DialogueStatusEnum.FAILED;
						record.dialogue.finish();
						record.recordCallback.apply(record);
					}
				}
			};
			entry.verdictList.add(statusResponseHandler);
		}

		// sync complete
		RHAStartupSyncComplete rSSC = new RHAStartupSyncComplete();
		// Returned without an ending verdict, since callers attach their own.
		entry = record.createNextActiveEntryWithFailureHandler(entry, rSSC);
		entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		return entry;
	}

	//Read configuration
	@Override
	public ReadConfigurationRecord readConfiguration(PropertyChangeListener propertyChangeHost, DeviceConnectionInfo connectionInfo, DefaultRecordCallback<ReadConfigurationRecord> callBack) throws ParserConfigurationException {
		// Builds the device type request and response pair (the response is skipped for Thread
		// devices), then the endpoint list request and response pair. The endpoint list verdict
		// adds further entries at run time, and the document grows as each response arrives.
		MMBEventSupplier connection = connectionInfo.eventSupplier;
		boolean isThread = connectionInfo.isThread();

		String id = "ReadConfiguration " + connection.getSourceName();

		DialogueVerdict handleFailure = _createReadConfigFailureHandler(callBack);

		ReadConfigurationRecord record = new ReadConfigurationRecord(id, callBack, handleFailure, null);

		// device type request
		RHADeviceTypeRequest rDTRst = new RHADeviceTypeRequest();
		DialogueEntry firstEntry = record.createActiveEntryAtStartWithFailureHandler(connection, rDTRst);
		// Pairing pattern used for every request in the read path: the request entry's
		// forward-frame-sequence verdict lists the response entry in its next queue, and the
		// response entry matches with DialogueUtils.matchFrameSequence.
		DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
		firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		firstEntry.verdictList.add(frameSequenceVerdict);
		// device type response
		// Thread devices skip the device type response
		DialogueEntry nextEntry;
		// For Thread devices no response entry is created and this forward verdict's next queue
		// stays empty. The endpoint list request then follows the device type request directly,
		// and no deviceType element is written.
		if(!isThread) {
			RHADeviceTypeResponse rDTRse = new RHADeviceTypeResponse();
			nextEntry = record.createNextPassiveEntryWithFailureHandler(firstEntry, 1500, rDTRse);
			frameSequenceVerdict.next.add(nextEntry);
			nextEntry.matchActions.add(DialogueUtils.matchFrameSequence);
			// verdict to build device type in configuration
			DialogueVerdict deviceTypeResponseVerdict = new DialogueVerdict();
			deviceTypeResponseVerdict.verdictAction = RapidConnectConfigurationBuilder::_deviceTypeResponseHandler;
			nextEntry.verdictList.add(deviceTypeResponseVerdict);
		} else {
			nextEntry = firstEntry;
		}

		// endpoint list request
		RHAEndpointListRequest rELRst = new RHAEndpointListRequest();
		DialogueEntry entry = record.createNextActiveEntryWithFailureHandler(nextEntry, rELRst);
		// A fresh forward verdict is needed for the endpoint list pair, because each verdict's
		// next queue names one specific response entry.
		frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
		entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		entry.verdictList.add(frameSequenceVerdict);
		// endpoint list response
		RHAEndpointListResponse rELRse = new RHAEndpointListResponse();
		entry = record.createNextPassiveEntryWithFailureHandler(entry, 1500, rELRse);
		frameSequenceVerdict.next.add(entry);
		entry.matchActions.add(DialogueUtils.matchFrameSequence);

		// create verdict to build line items of configuration from endpoints
		DialogueVerdict endpointListResponseVerdict = new DialogueVerdict();
		endpointListResponseVerdict.verdictAction = _createEndpointListResponseHandler();
		entry.verdictList.add(endpointListResponseVerdict);

		// Added after the endpoint list handler, so the handler's entries are queued before this
		// ending verdict runs.
		DialogueVerdict endVerdict = record.useEndingVerdict();
		entry.verdictList.add(endVerdict);

		return record;
	}

	/**
	 * Sends one RHAAddAttributesToCluster frame per map entry, chained after `previous`, and
	 * returns the last entry. An empty map returns `previous` unchanged. A cluster element without
	 * attributes still produces a frame with an empty definition list.
	 */
	private DialogueEntry _addEntryAddAttributesToCluster(DefaultRecord record, DialogueEntry previous, UInt8 endpointId, UInt8 serverOrClient, HashMap<ClusterID, Element> clusterIDMap, ProgressRecord progressRecord) {
		DialogueEntry dE = previous;
		for(Map.Entry<ClusterID, Element> mapEntry : clusterIDMap.entrySet()) {
			RHAAddAttributesToCluster rAATC = new RHAAddAttributesToCluster();
			rAATC.setEndpointID(endpointId);
			rAATC.setClusterID(mapEntry.getKey());
			rAATC.setClusterServerClient(serverOrClient);
			List<AttributeDefinition> aDL = new LinkedList<>();
			//loop through ids for attributes
			NodeList attributeNodeList = mapEntry.getValue().getElementsByTagName("attribute");
			for(int k=0; k<attributeNodeList.getLength(); k++) {
				Element attributeElement = (Element)attributeNodeList.item(k);
				//get attribute information
				int attributeId = XmlUtil.hexOrDecStringToShort(attributeElement.getAttribute("id")) & 0xFFFF;
				short attributeType = XmlUtil.hexOrDecStringToShort(attributeElement.getAttribute("type"));
				// Defaults apply whenever the XML attribute is absent, because getAttribute then
				// returns an empty string. The "writeable" spelling matches what the read path
				// writes.
				boolean readable = true;
				boolean writable = false;
				boolean reportable = false;
				//check for empty readable string
				if (!attributeElement.getAttribute("readable").isEmpty()) {
					readable = XmlUtil.stringToBoolean(attributeElement.getAttribute("readable"));
				}
				//check for empty writable string
				if (!attributeElement.getAttribute("writeable").isEmpty()) {
					writable = XmlUtil.stringToBoolean(attributeElement.getAttribute("writeable"));
				}
				//check for empty reportable string
				if (!attributeElement.getAttribute("reportable").isEmpty()) {
					reportable = XmlUtil.stringToBoolean(attributeElement.getAttribute("reportable"));
				}
				AttributeDefinition attrDef = new AttributeDefinition();
				attrDef.setAttributeId(new AttributeID(attributeId));
				attrDef.setAttributeType(new UInt8(attributeType));
				Bitmap8 propertyBitfield = new Bitmap8();
				//set attribute properties
				if (readable) {
					propertyBitfield.setBit(0);
				}
				if (writable) {
					propertyBitfield.setBit(1);
				}
				if (reportable) {
					propertyBitfield.setBit(2);
				}
				attrDef.setAttributePropertyBitmask(propertyBitfield);
				aDL.add(attrDef);
			}
			SerialList<AttributeDefinition> attributeDefinitionList = new SerialList<>(AttributeDefinition.class, 1, aDL);
			rAATC.setAttributeDefinitionList(attributeDefinitionList);
			dE = record.createNextActiveEntryWithFailureHandler(dE, rAATC);
			//Progress Record entry
			if(progressRecord != null){
				record.addProgressRecordHandler(dE, progressRecord);
			} else {
				record.addProgressUpdateVerdict(dE);
			}

			//Set up rha serial
			dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
		}
		return dE;
	}

	/**
	 * The cast assumes the result carries an RHAStartupSyncRequest. Equality is tested against a
	 * new RunningStateEnum built from the STARTING_UP code, so it relies on RunningStateEnum's
	 * equals.
	 */
	private DialogueEntryMatch _createStartupSyncRequestMatch() {
		return (exp, res) -> {
			RHAStartupSyncRequest frame = (RHAStartupSyncRequest)res.eventObj;
			return frame.getRunningState().equals(new RunningStateEnum(RunningStateEnum.ConcreteRunningStateEnum.STARTING_UP.getCode()));
		};
	}

	/**
	 * Used as a method reference for the device type response verdict. It appends a deviceType
	 * element with reducedFunctionDevice and sleepy children, in the shape
	 * createDeviceTypeWriteEntry reads. A value of 1 becomes "true" and any other value "false".
	 */
	private static void _deviceTypeResponseHandler(DialogueEntry previous, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
		if(previous.success) {
			ReadConfigurationRecord rec = (ReadConfigurationRecord)previous.record;
			Element deviceType = rec.configDoc.createElement("deviceType");
			rec.deviceConfig.appendChild(deviceType);
			RHADeviceTypeResponse rDTR = (RHADeviceTypeResponse)previous.resultEventObject.eventObj;
			String reducedFunctionDevice = rDTR.getDeviceFunctionType().getValue() == 1 ? "true" : "false";
			Element rFD = rec.configDoc.createElement("reducedFunctionDevice");
			rFD.setTextContent(reducedFunctionDevice);
			deviceType.appendChild(rFD);
			String sleepy = rDTR.getSleepy().getValue() == 1 ? "true" : "false";
			Element sD = rec.configDoc.createElement("sleepy");
			sD.setTextContent(sleepy);
			deviceType.appendChild(sD);
		}
	}

	/**
	 * For each endpoint id, adds an endpoint element and a descriptor request and response pair,
	 * chaining the pairs in response order. The first request hangs off a fresh, unattached
	 * DialogueVerdict and is pushed straight into the active dialogue. An empty list creates
	 * nothing and activates nothing.
	 */
	private DialogueVerdictAction _createEndpointListResponseHandler() {
		return (previous, next, alt) -> {
			if(previous.success) {
				ReadConfigurationRecord rec = (ReadConfigurationRecord) previous.record;
				DialogueEntry firstEntry = null;
				DialogueEntry dE = null;
				RHAEndpointListResponse rELR = (RHAEndpointListResponse)previous.resultEventObject.eventObj;
				for (UInt8 val : rELR.getEndpointIDList().getValue()) {
					Element endpoint = rec.configDoc.createElement("endpoint");
					// Only the id is known at this point. The descriptor handler fills in
					// profileId, deviceId, deviceVersion and the clusters later on the same
					// element.
					endpoint.setAttribute("id", val.toString());
					rec.deviceConfig.appendChild(endpoint);
					// endpoint descriptor request
					RHAEndpointDescriptorRequest rEDR = new RHAEndpointDescriptorRequest();
					rEDR.setEndpointID(val);
					if(firstEntry == null) {
						firstEntry = rec.createNextActiveEntry(new DialogueVerdict(), previous.connection, rEDR);
						dE = firstEntry;
					} else {
						dE = rec.createNextActiveEntryWithFailureHandler(dE, rEDR);
					}
					dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
					DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
					dE.verdictList.add(frameSequenceVerdict);
					// endpoint descriptor response
					RHAEndpointDescriptorResponse rEDRse = new RHAEndpointDescriptorResponse();
					dE = rec.createNextPassiveEntryWithFailureHandler(dE, 1500, rEDRse);
					frameSequenceVerdict.next.add(dE);
					dE.matchActions.add(DialogueUtils.matchFrameSequence);
					// create verdict to build the attribute list for a specific endpoint id
					dE.verdictList.add(_createEndpointDescriptorResponseHandler(rec, val, endpoint));
				}
				// The last response entry gets the ending verdict, and the head of the new chain
				// is activated.
				if(dE != null) {
					dE.verdictList.add(rec.useEndingVerdict());
					rec.dialogue.addToActive(firstEntry);
				}
			}
		};
	}

	/**
	 * Fills in the endpoint element, then builds one chain of attribute list requests, server
	 * clusters first and then client clusters. A cluster container element is added only when its
	 * list is non-empty. createSetEndpointConfigurationEntry treats a missing container by warning
	 * and sending an empty list.
	 */
	private DialogueVerdict _createEndpointDescriptorResponseHandler(ReadConfigurationRecord record, UInt8 endpointId, Element endpointElement) {
		DialogueVerdict verdict = new DialogueVerdict("EndpointDescriptorResponseHandler");
		verdict.verdictAction = (prev, next, alt) -> {
			if(prev.success){
				ReadConfigurationRecord rec = (ReadConfigurationRecord)prev.record;
				DialogueEntry firstEntry = null;
				DialogueEntry dE = null;
				RHAEndpointDescriptorResponse rEDRse = (RHAEndpointDescriptorResponse)prev.resultEventObject.eventObj;
				// add profile id, device id and device version to endpoint
				endpointElement.setAttribute("profileId", "0x" + SerialUtil.toHexString(rEDRse.getProfileID().getBytes(), false, true));
				endpointElement.setAttribute("deviceId", "0x" + SerialUtil.toHexString(rEDRse.getDeviceID().getBytes(), false, true));
				endpointElement.setAttribute("deviceVersion", rEDRse.getDeviceVersion().toString());
				// add server cluster ids
				if(rEDRse.getServerClusterList().getElementCount() > 0) {
					Element serverClusters = rec.configDoc.createElement("serverClusters");
					endpointElement.appendChild(serverClusters);
					List<ClusterID> serverClusterList = rEDRse.getServerClusterList().getValue();
					for (ClusterID clusterId : serverClusterList) {
						Element cluster = rec.configDoc.createElement("cluster");
						cluster.setAttribute("id", clusterId.toString());
						serverClusters.appendChild(cluster);
						// attribute list request
						RHAAttributeListRequest rALR = new RHAAttributeListRequest();
						rALR.setEndpointID(endpointId);
						rALR.setClusterID(clusterId);
						// Server side value 1, matching the value the configure paths send for
						// server clusters.
						UInt8 clusterOrServer = new UInt8((short) 1);
						rALR.setClusterServerClient(clusterOrServer);
						if(firstEntry == null) {
							firstEntry = rec.createNextActiveEntry(new DialogueVerdict(), prev.connection, rALR);
							dE = firstEntry;
						} else {
							dE = rec.createNextActiveEntryWithFailureHandler(dE, rALR);
						}
						dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
						DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
						dE.verdictList.add(frameSequenceVerdict);
						// attribute list response
						RHAAttributeListResponse rALRse = new RHAAttributeListResponse();
						dE = rec.createNextPassiveEntryWithFailureHandler(dE, 1500, rALRse);
						dE.matchActions.add(DialogueUtils.matchFrameSequence);
						frameSequenceVerdict.next.add(dE);
						// create verdict to build attribute list on specific endpoint and server cluster
						DialogueVerdict endpointDescriptorHandler = new DialogueVerdict();
						endpointDescriptorHandler.verdictAction = _createAttributeListResponseHandler(rec, endpointId, clusterId, clusterOrServer, cluster);
						dE.verdictList.add(endpointDescriptorHandler);
					}
				}
				if(rEDRse.getClientClusterList().getElementCount() > 0) {
					Element clientClusters = rec.configDoc.createElement("clientClusters");
					endpointElement.appendChild(clientClusters);
					List<ClusterID> clientClusterList = rEDRse.getClientClusterList().getValue();
					for(ClusterID clusterId : clientClusterList) {
						Element cluster = rec.configDoc.createElement("cluster");
						cluster.setAttribute("id", clusterId.toString());
						clientClusters.appendChild(cluster);
						// attribute list request
						RHAAttributeListRequest rALR = new RHAAttributeListRequest();
						rALR.setEndpointID(endpointId);
						rALR.setClusterID(clusterId);
						// Client side value 0. The variable name is reused from the server loop.
						UInt8 clusterOrServer = new UInt8((short) 0);
						rALR.setClusterServerClient(clusterOrServer);
						if(firstEntry == null) {
							firstEntry = rec.createNextActiveEntry(new DialogueVerdict(), prev.connection, rALR);
							dE = firstEntry;
						} else {
							dE = rec.createNextActiveEntryWithFailureHandler(dE, rALR);
						}
						dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
						DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
						dE.verdictList.add(frameSequenceVerdict);
						// attribute list response
						RHAAttributeListResponse rALRse = new RHAAttributeListResponse();
						dE = rec.createNextPassiveEntryWithFailureHandler(dE, 1500, rALRse);
						dE.matchActions.add(DialogueUtils.matchFrameSequence);
						frameSequenceVerdict.next.add(dE);
						// create verdict to build attribute list on specific endpoint and client cluster
						DialogueVerdict endpointDescriptorHandler = new DialogueVerdict();
						endpointDescriptorHandler.verdictAction = _createAttributeListResponseHandler(rec, endpointId, clusterId, clusterOrServer, cluster);
						dE.verdictList.add(endpointDescriptorHandler);
					}
				}
				// When both cluster lists are empty, dE stays null and no chain is activated.
				if(dE != null) {
					dE.verdictList.add(rec.useEndingVerdict());
					rec.dialogue.addToActive(firstEntry);
				}
			}
		};
		return verdict;
	}

	/**
	 * For each attribute id, appends an attribute element to clusterElement and a request and
	 * response pair whose handler fills that element in. All pairs for one cluster form one chain,
	 * which ends in the ending verdict and is activated from its head.
	 */
	private DialogueVerdictAction _createAttributeListResponseHandler(ReadConfigurationRecord record, UInt8 endpointId, ClusterID clusterId, UInt8 clientOrServer, Element clusterElement) {
		return (previous, next, alt) -> {
			if(previous.success){
				ReadConfigurationRecord rec = (ReadConfigurationRecord)previous.record;
				DialogueEntry firstEntry = null;
				DialogueEntry dE = null;
				RHAAttributeListResponse rALRse = (RHAAttributeListResponse)previous.resultEventObject.eventObj;
				if(rALRse.getAttributeList().getElementCount() > 0) {
					List<AttributeID> attributeList = rALRse.getAttributeList().getValue();
					for (AttributeID attributeId : attributeList) {
						Element attributeElement = rec.configDoc.createElement("attribute");
						attributeElement.setAttribute("id", attributeId.toString());
						clusterElement.appendChild(attributeElement);
						//attribute request
						RHAAttributeRequest rARst = new RHAAttributeRequest();
						rARst.setEndpointID(endpointId);
						rARst.setClusterID(clusterId);
						rARst.setClusterServerClient(clientOrServer);
						rARst.setAttributeID(attributeId);
						if(firstEntry == null) {
							firstEntry = rec.createNextActiveEntry(new DialogueVerdict(), previous.connection, rARst);
							dE = firstEntry;
						} else {
							dE = rec.createNextActiveEntryWithFailureHandler(dE, rARst);
						}
						dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
						DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
						dE.verdictList.add(frameSequenceVerdict);
						//attribute response
						RHAAttributeResponse rARse = new RHAAttributeResponse();
						dE = rec.createNextPassiveEntryWithFailureHandler(dE, 1500, rARse);
						dE.matchActions.add(DialogueUtils.matchFrameSequence);
						frameSequenceVerdict.next.add(dE);
						DialogueVerdict endpointDescriptorHandler = new DialogueVerdict();
						endpointDescriptorHandler.verdictAction = _createAttributeResponseHandler(rec, attributeId, attributeElement);
						dE.verdictList.add(endpointDescriptorHandler);
					}
				}
				if(dE != null) {
					dE.verdictList.add(rec.useEndingVerdict());
					rec.dialogue.addToActive(firstEntry);
				}
			}
		};
	}

	/**
	 * Writes type, readable, writeable and reportable onto the attribute element, so each read
	 * attribute carries all three flags explicitly. Formatter prints a negative byte as unsigned,
	 * so (byte) 0xF0 gives "0xF0".
	 */
	private DialogueVerdictAction _createAttributeResponseHandler(ReadConfigurationRecord record, AttributeID attributeId, Element attribute) {
		return (previous, next, alt) -> {
			if(previous.success) {
				RHAAttributeResponse rARse = (RHAAttributeResponse)previous.resultEventObject.eventObj;
				byte zigBeeType = rARse.getAttribute().getZigBeeTypeId();
				attribute.setAttribute("type", String.format("0x%02X", zigBeeType));
				if(rARse.getAttributePropertyBitmask().isBitSet(0)) {
					attribute.setAttribute("readable", "true");
				} else {
					attribute.setAttribute("readable", "false");
				}
				if(rARse.getAttributePropertyBitmask().isBitSet(1)) {
					attribute.setAttribute("writeable", "true");
				} else {
					attribute.setAttribute("writeable", "false");
				}
				if(rARse.getAttributePropertyBitmask().isBitSet(2)) {
					attribute.setAttribute("reportable", "true");
				} else {
					attribute.setAttribute("reportable", "false");
				}
			}
		};
	}

	/**
	 * Immutable holder for one passthrough registration: endpoint, cluster, side and command ids.
	 * Both configuration paths turn it into an RHARegisterCommandsPassThru frame. The command list
	 * is stored as passed and getCommandList returns that same list, so later changes by the
	 * caller show through.
	 */
	public static class RegisterCommandPassthroughInformation {
		private final UInt8 endpointID;
		private final ClusterID clusterID;
		private final ClusterSideEnum clusterSide;
		private final List<UInt8> commandIDList;
		private final boolean registerAllCommands;

		public RegisterCommandPassthroughInformation(UInt8 endpointID,
													 ClusterID clusterID,
													 ClusterSideEnum clusterSide,
													 List<UInt8> commandIDList,
													 boolean registerAllCommands) {
			this.endpointID = endpointID;
			this.clusterID = clusterID;
			this.clusterSide = clusterSide;
			this.commandIDList = commandIDList;
			this.registerAllCommands = registerAllCommands;
		}

		public UInt8 getEndpointID() {
			return endpointID;
		}

		public ClusterID getClusterID() {
			return clusterID;
		}

		/**
		 * The code is masked to 0..255 before wrapping, so a code whose low byte is all ones gives
		 * 255.
		 */
		public UInt8 getClusterSide() {
			return new UInt8((short) (clusterSide.getCode() & 0xFF));
		}

		public List<UInt8> getCommandList() {
			return commandIDList;
		}

		/**
		 * Builds a new array on each call. With registerAllCommands set, the array is empty
		 * whatever commandIDList holds. A false flag with an empty commandIDList produces the same
		 * empty array.
		 */
		public ZigBeeArray<UInt8> getZigBeeCommandList() {
			ZigBeeArray<UInt8> zigBeeArray;

			if (registerAllCommands) {
				zigBeeArray = new ZigBeeArray<>(UInt8.class, 1, Collections.emptyList());
			} else {
				zigBeeArray = new ZigBeeArray<>(UInt8.class, 1, commandIDList);
			}

			return zigBeeArray;
		}

		public boolean registerAllCommands() {
			return registerAllCommands;
		}
	}
}
