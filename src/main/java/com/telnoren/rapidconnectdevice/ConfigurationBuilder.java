/*
 * Builds dialogue records that drive a module through RHA serial frames: configuring it from an
 * XML configuration document, reading its configuration back into a new XML document, or restoring
 * factory defaults. Each builder chains DialogueEntry objects on a record, attaches verdicts that
 * inspect the received frame, and returns the record. startupConfiguration branches on the running
 * and configuration states in the Startup Sync Request, while configure sends the full
 * configuration as one linear chain. readConfiguration grows its dialogue at run time: each
 * response handler appends XML elements and activates a new chain of requests for the next level
 * down.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueEntryMatch;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.DialogueVerdictAction;
import com.telnoren.dialogues.events.MMBEventSupplier;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectconnections.serial.RhaSerial;
import com.telnoren.rapidconnectdevice.configuration.ConfigurationUtil;
import com.telnoren.dialoguefactory.ConfigurationParseException;
import com.telnoren.serial.rha.ARHAFrame;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates and manages {@link DialogueRecord} for the configuration dialogues.
 *
 * Specifically, the ConfigurationBuilder class uses XML Configuration Files to generate the dialogues in the
 * following subclasses:
 * <ul>
 * <li>{@link ConfigurationBuilder.ConfigurationRecord }</li>
 * <li>{@link ConfigurationBuilder.ReadConfigurationRecord }</li>
 * </ul>
 *
 * Use the functions in the ConfigurationBuilder class to create these classes.
 */
public class ConfigurationBuilder extends DialogueBuilder {

    /**
     * Timeout argument passed with most entries created with transmit true; the first frame of a
     * dialogue and the read-side requests pass 0 instead.
     */
    private static final int DEFAULT_DELAY = 50;
    /**
     * Timeout argument for entries created with transmit false that await a response frame, such
     * as device type, endpoint, attribute and status responses; createSyncCompleteEntry passes the
     * same value, 1500, as a literal.
     */
    private static final int DEFAULT_TIMEOUT = 1500;
    /**
     * Longer wait for the Startup Sync Request entry, 6000 against 1500 for other responses;
     * restoreToDefaults passes the same 6000 as a literal.
     */
    private static final int SYNC_REQUEST_TIMEOUT = 6000;

    //Constants used to identify elements in the XML Configuration Files
    private static final String DEVICE_CONFIG = "deviceConfig";
    /**
     * These tag and attribute names serve both directions: the configure paths read them from the
     * supplied document, and the read handlers write the same names into the document they build.
     */
    private static final String DEVICE_TYPE = "deviceType";
    private static final String REDUCED_FUNCTION_DEVICE = "reducedFunctionDevice";
    private static final String SLEEPY_DEVICE = "sleepy";
    private static final String ENDPOINT = "endpoint";
    private static final String PROFILE_ID = "profileId";
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_VERSION = "deviceVersion";
    private static final String SERVER_CLUSTERS = "serverClusters";
    private static final String CLIENT_CLUSTERS = "clientClusters";
    private static final String CLUSTER = "cluster";
    private static final String ATTRIBUTE = "attribute";
    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String ATTRIBUTE_WRITEABLE = "writeable";
    private static final String ATTRIBUTE_READABLE = "readable";
    private static final String ATTRIBUTE_REPORTABLE = "reportable";
    /**
     * Literal texts written for the three attribute property flags by the attribute response
     * handler.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Written into the Device Type Write frame as the function type when reducedFunctionDevice is
     * true, otherwise 0 is written; the read handler maps a function type of exactly 1 back to
     * "true".
     */
    private static final int END_DEVICE = 1;
    /**
     * Written as the sleepy byte when the sleepy element is true, otherwise 0; on read-back only a
     * value of exactly 1 becomes "true".
     */
    private static final int SLEEPY = 1;

    /**
     * Convenience overload that takes the passthrough registrations from configDoc itself; a
     * ConfigurationParseException from that step propagates before any dialogue is built.
     */
    public ConfigurationRecord startupConfiguration(PropertyChangeListener propertyChangeHost, DeviceConnection connection, Document configDoc, DefaultRecordCallback<ConfigurationRecord> callBack) throws ConfigurationParseException {
        List<RegisterCommandPassthroughInformation> passthruList = ConfigurationUtil.getPassthroughInformation(configDoc);
        return startupConfiguration(propertyChangeHost, connection, configDoc, passthruList, callBack);
    }

    /**
     * Configure the module being connected to. Specifically, this function allows you to send the frames from the
     * configDoc XML Configuration File to the connection. This can be a serial connection, a thread
     * connection, or a model connection. It also accepts callbacks and can perform various UI-based tasks through the
     * PropertyChangeListener. The startup configuration checks the state reported in the Startup Sync Request and
     * then performs either no configuration, a full configuration or an endpoint configuration.
     *
     * @param propertyChangeHost:               Allows for various UI-based tasks.
     * @param connection:                       The Serial, Thread, or Model connection. This is where the frames are sent to.
     * @param configDoc:                        The configuration information. This can come from an XML Configuration File.
     * @param commandPassthroughInformationList: The commands to register for passthrough.
     * @param callBack:                         Allows UI-based methods to run through this parameter.
     * @return: The Configuration Record that was built.
     */
    public ConfigurationRecord startupConfiguration(@Nullable PropertyChangeListener propertyChangeHost, DeviceConnection connection, Document configDoc, List<RegisterCommandPassthroughInformation> commandPassthroughInformationList, DefaultRecordCallback<ConfigurationRecord> callBack) throws ConfigurationParseException {
        // Fails fast with NullPointerException before any entry is created; of the parameters,
        // only propertyChangeHost may be null.
        Objects.requireNonNull(connection);
        Objects.requireNonNull(configDoc);
        Objects.requireNonNull(commandPassthroughInformationList);
        Objects.requireNonNull(callBack);

        // Replacing a null host with a no-op listener lets the progress verdicts built below call
        // propertyChange without checking for null.
        if (propertyChangeHost == null) {
            /* No listener given, so progress events are ignored. */
            propertyChangeHost = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                }
            };
        }

        // The record id joins a fixed prefix, the first "name" node in configDoc and the
        // connection's source name; with no "name" element, item(0) returns null and the id
        // contains "null".
        String id = "Startup Configuration" + configDoc.getElementsByTagName("name").item(0) + connection.getSourceName();
        // One failure handler instance serves the whole record:
        // ConfigurationRecord.createNextEntry appends it to every entry chained through it.
        DialogueVerdict handleFailure = this._createConfigurationFailureHandler(callBack);
        ConfigurationRecord record = new ConfigurationRecord(id, connection, callBack, handleFailure, propertyChangeHost);
        DialogueEntry entry;
        // Serial connections start with a Serial ACK Config Write carrying value 1, created with
        // timeout 0, followed by Host Startup Ready; other connections start directly with Host
        // Startup Ready.
        if (connection instanceof RhaSerial) {
            //configure the Serial ACK if it is a serial connection
            RHASerialACKConfigWrite rSACW = new RHASerialACKConfigWrite();
            rSACW.setSerialConfig(new SerialAckConfigEnum((byte) 1));
            entry = record.createEntryAtStart(connection, true, 0, rSACW);
            entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
            //now add the frame required to exchange to start the configuration
            RHAHostStartupReady rHSR = new RHAHostStartupReady();
            entry = record.createNextEntry(entry, true, DEFAULT_DELAY, rHSR);
            entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        } else {
            //if it is not a Serial connection, begin the configuration
            RHAHostStartupReady rHSR = new RHAHostStartupReady();
            entry = record.createEntryAtStart(connection, true, DEFAULT_DELAY, rHSR);
            entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        }

        // Each branch has its own ProgressRecord, so the reported percentage is relative to the
        // steps of the branch actually taken; the maximum grows at build time as
        // addProgressRecordHandler attaches handlers. For a full configuration with one endpoint,
        // one server cluster, one client cluster and no passthrough, the maximum is 7: branch
        // choice, device type write, clear, add endpoint, two attribute frames and the status
        // response. After three steps the value is 300 / 7 = 42.
        ProgressRecord alreadyRunningProgressRecord = new ProgressRecord("already running");
        ProgressRecord fullConfigProgressRecord = new ProgressRecord("full config progress record");
        ProgressRecord endpointConfigProgressRecord = new ProgressRecord("endpoint config");

        // Add one step to each progress record for the step taken when its path is chosen.
        alreadyRunningProgressRecord.addMaxProgressStep();
        fullConfigProgressRecord.addMaxProgressStep();
        endpointConfigProgressRecord.addMaxProgressStep();

        RHAStartupSyncRequest rSSR = new RHAStartupSyncRequest();

        // Created with transmit false and the 6000 timeout; because it goes through the overridden
        // createNextEntry, it also carries the failure handler ahead of the three branch verdicts
        // added below.
        entry = record.createNextEntry(entry, record.connection, false, SYNC_REQUEST_TIMEOUT, rSSR);

        /*
         * The Startup Sync Request selects one of three alternative paths:
         *     a. The module is already running or fully configured: a Startup Sync Complete frame is sent and the
         *        dialogue ends.
         *     b. The module is starting up with the factory default configuration: a full configuration is sent.
         *     c. The module is starting up and needs endpoint configuration: the endpoint configuration is sent.
         */
        DialogueVerdict alreadyRunningVerdict = new DialogueVerdict("Already Running");
        // Each branch verdict acts only when the entry succeeded, and casts the received event to
        // RHAStartupSyncRequest. When its condition holds, it advances that branch's progress and
        // adds the alt queue it was handed to the active dialogue. A state combination that
        // matches none of the three conditions activates nothing further.
        alreadyRunningVerdict.verdictAction = (prev, next, alt) -> {
            if (prev.success) {
                RHAStartupSyncRequest request = (RHAStartupSyncRequest) prev.resultEventObject.eventObj;
                // Either condition is enough here: ALREADY_RUNNING with any configuration state,
                // or FULLY_CONFIGURED with any running state.
                if (request.getRunningState().getCode() == RunningStateEnum.ConcreteRunningStateEnum.ALREADY_RUNNING.getCode() || request.getConfigurationState().getCode() == ConfigurationStateEnum.ConcreteConfigurationStateEnum.FULLY_CONFIGURED.getCode()) {
                    // The progress action is invoked directly with the same arguments instead of
                    // being attached as a verdict, so this single step counts only when the branch
                    // is taken.
                    record.createProgressRecordVerdict(alreadyRunningProgressRecord).action(prev, next, alt);
                    /* If run stage is "already running", or, if config state is "fully configured" send a Startup Sync Complete frame to module and end the dialogue. */
                    prev.record.dialogue.addToActive(alt);
                }
            }
        };
        entry.verdictList.add(alreadyRunningVerdict);

        // Send Sync Complete Frame.
        RHAStartupSyncComplete rSSC = new RHAStartupSyncComplete();
        // Hung from alreadyRunningVerdict as an alt entry: on this path only Startup Sync Complete
        // is sent and the end verdict sits on it directly, with no status response awaited, unlike
        // the tail of the configuration chains.
        DialogueEntry completeEntry = record.createAltEntry(alreadyRunningVerdict, record.connection, true, DEFAULT_DELAY, rSSC);
        completeEntry.verdictList.add(this.createEndVerdict());

        /* Add "Full Config" alt verdict. */
        DialogueVerdict fullConfigVerdict = new DialogueVerdict("Full Config");
        // The verdict is added to the list before its action is assigned; the lambda is read only
        // when the verdict runs, so the order of these two statements does not matter.
        entry.verdictList.add(fullConfigVerdict);
        fullConfigVerdict.verdictAction = (prev, next, alt) -> {
            if (prev.success) {
                RHAStartupSyncRequest request = (RHAStartupSyncRequest) prev.resultEventObject.eventObj;
                // Both conditions are required: STARTING_UP together with FACTORY_DEFAULT selects
                // the full path.
                if (request.getRunningState().getCode() == RunningStateEnum.ConcreteRunningStateEnum.STARTING_UP.getCode() && request.getConfigurationState().getCode() == ConfigurationStateEnum.ConcreteConfigurationStateEnum.FACTORY_DEFAULT.getCode()) {
                    /* Create and append "Full Config Entry" to the dialogue. */
                    record.createProgressRecordVerdict(fullConfigProgressRecord).action(prev, next, alt);
                    prev.record.dialogue.addToActive(alt);
                }
            }
        };

        // The full-configuration chain hangs from fullConfigVerdict and throws
        // ConfigurationParseException here, at build time, when configDoc has no deviceType
        // element.
        this.createFullConfigurationEntry(fullConfigVerdict, configDoc, record, commandPassthroughInformationList, callBack, fullConfigProgressRecord);
        // The verdict object must exist before createSetEndpointConfigurationEntry runs, because
        // the Clear Endpoint Config entry is created as its alt entry; its action is assigned
        // afterwards.
        DialogueVerdict setEndpointVerdict = new DialogueVerdict("Set Endpoint");
        // Because prevVerdict is non-null, the clear entry becomes an alt entry of
        // setEndpointVerdict rather than a next entry of the sync request entry.
        this.createSetEndpointConfigurationEntry(entry, configDoc, record, commandPassthroughInformationList, callBack, setEndpointVerdict, endpointConfigProgressRecord);
        setEndpointVerdict.verdictAction = (prev, next, alt) -> {
            if (prev.success) {
                RHAStartupSyncRequest request = (RHAStartupSyncRequest) prev.resultEventObject.eventObj;
                // STARTING_UP with NEEDS_ENDPOINT_CONFIGURATION skips the device type write and
                // starts at Clear Endpoint Config.
                if (request.getRunningState().getCode() == RunningStateEnum.ConcreteRunningStateEnum.STARTING_UP.getCode() && request.getConfigurationState().getCode() == ConfigurationStateEnum.ConcreteConfigurationStateEnum.NEEDS_ENDPOINT_CONFIGURATION.getCode()) {
                    /* Create and append "Create Endpoint Entry" to the dialogue. */
                    record.createProgressRecordVerdict(endpointConfigProgressRecord).action(prev, next, alt);
                    prev.record.dialogue.addToActive(alt);
                }
            }
        };
        entry.verdictList.add(setEndpointVerdict);
        return record;
    }

    /**
     * Ends a configuration chain: sends Startup Sync Complete, then waits up to 1500 for an
     * RHAStatusResponse. A non-SUCCESS status only marks the record FAILED here; the dialogue
     * keeps going, so the end verdict the caller adds next sees FAILED and keeps it. Only the
     * status entry counts as a progress step.
     */
    private static DialogueEntry createSyncCompleteEntry(DialogueEntry entry, ConfigurationRecord record, ProgressRecord progressRecord) {
        RHAStartupSyncComplete rSSC = new RHAStartupSyncComplete();
        entry = record.createNextEntry(entry, record.connection, true, DEFAULT_DELAY, rSSC);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        RHAStatusResponse statusResponse = new RHAStatusResponse();
        // The four-argument createNextEntry routes through the overridden five-argument version,
        // so this entry also carries the failure handler, which acts whenever the entry ends
        // without success.
        entry = record.createNextEntry(entry, false, 1500, statusResponse);
        DialogueVerdict statusResponseHandler = new DialogueVerdict();
        statusResponseHandler.verdictAction = (prev, next, alt) -> {
            if (prev.success) {
                RHAStatusResponse response = (RHAStatusResponse) prev.resultEventObject.eventObj;
                if (response.getStatus().getCode() != StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()) {
                    record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                }
            }
        };
        // Added before the progress handler and before the caller's end verdict, so the FAILED
        // mark is already set when those run, provided verdicts run in list order.
        entry.verdictList.add(statusResponseHandler);
        record.addProgressRecordHandler(entry, progressRecord);
        return entry;
    }

    /**
     * Full path: the Device Type Write becomes the alt entry of prevVerdict, then the endpoint
     * chain is built with a null verdict, so Clear Endpoint Config becomes its next entry. Both
     * parts share the same progress record.
     */
    private DialogueEntry createFullConfigurationEntry(DialogueVerdict prevVerdict, Document configDoc, ConfigurationRecord record, List<RegisterCommandPassthroughInformation> commandPassthroughInformationList, DefaultRecordCallback<ConfigurationRecord> callBack, ProgressRecord progressRecord) throws ConfigurationParseException {
        DialogueEntry entry = this.createDeviceTypeWriteEntry(prevVerdict, configDoc, record);
        record.addProgressRecordHandler(entry, progressRecord);
        this.createSetEndpointConfigurationEntry(entry, configDoc, record, commandPassthroughInformationList, callBack, null, progressRecord);
        return entry;
    }

    private DialogueEntry createDeviceTypeWriteEntry(DialogueVerdict prevVerdict, Document configDoc, ConfigurationRecord record) throws ConfigurationParseException {
        /*
         * Set the Device Type from Config Doc
         */
        NodeList deviceTypeList = configDoc.getElementsByTagName(DEVICE_TYPE);
        // Only the first deviceType element is used; its absence is a parse error at build time
        // rather than a runtime failure of the dialogue.
        if (deviceTypeList.getLength() == 0) {
            throw new ConfigurationParseException("Configuration File missing \"" + DEVICE_TYPE + "\"");
        }
        RHADeviceTypeWrite deviceTypeWrite = new RHADeviceTypeWrite();
        Element deviceType = (Element) deviceTypeList.item(0);
        // The two flags map to 1 or 0 through END_DEVICE and SLEEPY; for example,
        // reducedFunctionDevice true and sleepy false give function type 1 and sleepy 0.
        boolean rfd = XmlUtil.getElementBooleanValue(deviceType, REDUCED_FUNCTION_DEVICE);
        boolean sleepy = XmlUtil.getElementBooleanValue(deviceType, SLEEPY_DEVICE);
        UInt8 deviceFunctionType = new UInt8((short) (rfd ? END_DEVICE : 0));
        UInt8 deviceTypeSleepy = new UInt8((short) (sleepy ? SLEEPY : 0));
        deviceTypeWrite.setDeviceFunctionType(deviceFunctionType);
        deviceTypeWrite.setSleepy(deviceTypeSleepy);
        // createAltEntry attaches the frame to prevVerdict, so it only runs when that verdict
        // activates its alt queue; no setup action is added to it here, unlike in configure.
        DialogueEntry entry = record.createAltEntry(prevVerdict, record.connection, true, DEFAULT_DELAY, deviceTypeWrite);
        return entry;
    }

    /**
     * Builds Clear Endpoint Config; then, for each endpoint element, one Add Endpoint frame and
     * the per-cluster attribute frames; then any passthrough registrations and the sync-complete
     * tail with its end verdict. prevVerdict chooses how the chain is attached: as an alt entry of
     * that verdict, or, when it is null, as the next entry after prevEntry.
     */
    private DialogueEntry createSetEndpointConfigurationEntry(DialogueEntry prevEntry, Document configDoc, ConfigurationRecord record, List<RegisterCommandPassthroughInformation> commandPassthroughInformationList, DefaultRecordCallback<ConfigurationRecord> callBack, @Nullable DialogueVerdict prevVerdict, ProgressRecord progressRecord) {
        /*
         * Now use the XML DOC and parse it to develop the zigbee configuration frames
         */
        /* Clear the Endpoint Configuration */
        RHAClearEndpointConfig clearEndpointConfig = new RHAClearEndpointConfig();

        DialogueEntry entry;
        if (prevVerdict != null) {
            entry = record.createAltEntry(prevVerdict, record.connection, true, DEFAULT_DELAY, clearEndpointConfig);
        } else {
            entry = record.createNextEntry(prevEntry, record.connection, true, DEFAULT_DELAY, clearEndpointConfig);
        }
        record.addProgressRecordHandler(entry, progressRecord);
        DialogueEntry firstEntry = entry;
        // getElementsByTagName searches all descendants of the document, so endpoint elements are
        // found at any depth, in document order; with none, the chain goes straight from the clear
        // entry to the tail.
        NodeList endpointList = configDoc.getElementsByTagName("endpoint");
        if (endpointList.getLength() == 0) {
            LOG.warn("Configuration file has no \"endpoint\" elements.");
        }
        for (int i = 0; i < endpointList.getLength(); i++) {
            /*
             * The XML endpoint corresponds to the application endpoint configuration for the MCU
             */
            Element endpoint = (Element) endpointList.item(i);
            // Ids that go into UInt8 fields are parsed with hexOrDecStringToShort, and those that
            // go into UInt16 fields with hexOrDecStringToInteger.
            UInt8 endpointId = new UInt8(XmlUtil.hexOrDecStringToShort(endpoint.getAttribute(ID)));
            UInt16 profileId = new UInt16(XmlUtil.hexOrDecStringToInteger(endpoint.getAttribute(PROFILE_ID)));
            UInt16 deviceId = new UInt16(XmlUtil.hexOrDecStringToInteger(endpoint.getAttribute(DEVICE_ID)));
            UInt8 deviceVersion = new UInt8(XmlUtil.hexOrDecStringToShort(endpoint.getAttribute(DEVICE_VERSION)));
            /*
             * Each endpoint has Server Clusters, so add them here
             */
            List<ClusterID> serverClusterIDList = new LinkedList<>();
            HashMap<ClusterID, Element> serverClusterMap = new HashMap<>();
            NodeList serverClusterElement = endpoint.getElementsByTagName(SERVER_CLUSTERS);
            ZigBeeArray<ClusterID> serverClusterArray;
            // Only the first serverClusters element of the endpoint is read; without one, the
            // frame gets an array built with no list, and no attribute frames follow for the
            // server side.
            if (serverClusterElement.getLength() == 0) {
                LOG.warn("Configuration file has no \"" + SERVER_CLUSTERS + "\" element.");
                serverClusterArray = new ZigBeeArray<>(ClusterID.class, 1);
            } else {
                Element serverClusters = (Element) serverClusterElement.item(0);
                // cluster elements are collected from any depth under serverClusters.
                NodeList clusterElementList = serverClusters.getElementsByTagName(CLUSTER);
                for (int j = 0; j < clusterElementList.getLength(); j++) {
                    Element cluster = (Element) clusterElementList.item(j);
                    ClusterID clusterId = new ClusterID(XmlUtil.hexOrDecStringToInteger(cluster.getAttribute(ID)));
                    serverClusterIDList.add(clusterId);
                    serverClusterMap.put(clusterId, cluster);
                }
                serverClusterArray = new ZigBeeArray<>(ClusterID.class, 1, serverClusterIDList);
            }
            /*
             * Each endpoint has client clusters, so add them here
             */
            List<ClusterID> clientClusterIDList = new LinkedList<>();
            HashMap<ClusterID, Element> clientClusterMap = new HashMap<>();
            NodeList clientClusterElement = endpoint.getElementsByTagName(CLIENT_CLUSTERS);
            ZigBeeArray<ClusterID> clientClusterArray;
            // The client block mirrors the server block; a cluster id may appear on both sides,
            // because each side has its own list and map.
            if (clientClusterElement.getLength() == 0) {
                LOG.warn("Configuration file has no \"" + CLIENT_CLUSTERS + "\" element.");
                clientClusterArray = new ZigBeeArray<>(ClusterID.class, 1);
            } else {
                Element clientClusters = (Element) clientClusterElement.item(0);
                NodeList clusterElementList = clientClusters.getElementsByTagName(CLUSTER);
                for (int j = 0; j < clusterElementList.getLength(); j++) {
                    Element cluster = (Element) clusterElementList.item(j);
                    ClusterID clusterId = new ClusterID(XmlUtil.hexOrDecStringToInteger(cluster.getAttribute(ID)));
                    clientClusterIDList.add(clusterId);
                    clientClusterMap.put(clusterId, cluster);
                }
                clientClusterArray = new ZigBeeArray<>(ClusterID.class, 1, clientClusterIDList);
            }
            // Build up the endpoint addition frame to send to the module.
            RHAAddEndpoint rAE = new RHAAddEndpoint();
            rAE.setEndpointID(endpointId);
            rAE.setProfileID(profileId);
            rAE.setDeviceID(deviceId);
            rAE.setDeviceVersion(deviceVersion);
            rAE.setServerClusterList(serverClusterArray);
            rAE.setClientClusterList(clientClusterArray);
            // Going through _createNextEntry attaches the failure handler via
            // ConfigurationRecord.createNextEntry.
            entry = this._createNextEntry(record, entry, true, DEFAULT_DELAY, rAE);
            entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
            record.addProgressRecordHandler(entry, progressRecord);
            /*
             * Add attributes to server clusters
             */
            entry = this._addEntryAddAttributesToCluster(record, entry, endpointId, new UInt8((short) 1), serverClusterMap, progressRecord);
            /*
             * Add attributes to client clusters
             */
            entry = this._addEntryAddAttributesToCluster(record, entry, endpointId, new UInt8((short) 0), clientClusterMap, progressRecord);
        }
        // Passthrough frames are chained only when registrations exist; with an empty list, the
        // sync-complete tail follows the last attribute frame directly.
        if (!commandPassthroughInformationList.isEmpty()) {
            entry = this.createRegisterPassthroughInformation(entry, commandPassthroughInformationList, record, progressRecord, callBack);
        }

        // createSyncCompleteEntry returns the status response entry, which is the one that
        // receives the end verdict.
        entry = this.createSyncCompleteEntry(entry, record, progressRecord);
        entry.verdictList.add(this.createEndVerdict());
        // Returns the clear entry at the head of the chain rather than the tail.
        return firstEntry;
    }

    /**
     * Chains one Register Commands PassThru frame per registration, in list order, and counts each
     * as a progress step; unlike configure, no status response entry follows each frame.
     */
    private DialogueEntry createRegisterPassthroughInformation(DialogueEntry prevEntry, List<RegisterCommandPassthroughInformation> commandPassthroughInformationList,
                                                               ConfigurationRecord record, ProgressRecord progressRecord, DefaultRecordCallback<ConfigurationRecord> callBack) {
        DialogueEntry entry = prevEntry;
        for (RegisterCommandPassthroughInformation info : commandPassthroughInformationList) {
            RHARegisterCommandsPassThru frame = new RHARegisterCommandsPassThru();
            frame.setEndpointID(info.getEndpointID());
            frame.setClusterID(info.getClusterID());
            frame.setClusterServerClient(info.getClusterSide());
            // getZigBeeCommandList yields an empty array when all commands are to be registered.
            frame.setCommandIDsList(info.getZigBeeCommandList());

            entry = this._createNextEntry(record, entry, true, DEFAULT_DELAY, frame);
            record.addProgressRecordHandler(entry, progressRecord);
        }
        return entry;
    }

    /**
     * End verdict for configuration records: it sets SUCCESS only when the entry succeeded and
     * nothing earlier, such as a bad status response, marked the record FAILED. It then finishes
     * the dialogue and calls record.callback, the callback stored when the record was constructed.
     */
    private DialogueVerdict createEndVerdict() {
        DialogueVerdict verdict = new DialogueVerdict("End Verdict");
        verdict.verdictAction = (prev, next, alt) -> {
            // The record is taken from the entry rather than captured, so one verdict factory
            // serves any ConfigurationRecord.
            ConfigurationRecord record = (ConfigurationRecord) prev.record;
            if (prev.success && record.status != DialogueRecord.DialogueStatusEnum.FAILED) {
                record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
            } else {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
            }

            // Close the dialogue
            record.dialogue.finish();
            record.callback.apply(record);
        };
        return verdict;
    }

    /**
     * Configure the module being connected to. Specifically, this function allows you to send the frames from the
     * configDoc XML Configuration File to the connection. This can be a serial connection, a thread
     * connection, or a model connection. It also accepts callbacks and can perform various UI-based tasks through the
     * PropertyChangeListener.
     *
     * @param propertyChangeHost: Allows for various UI-based tasks.
     * @param connection:         The Serial, Thread, or Model connection. This is where the frames are sent to.
     * @param configDoc:          The configuration information. This can come from an XML Configuration File.
     * @param callBack:           Allows UI-based methods to run through this parameter.
     * @return: The Configuration Record that was built.
     */
    public ConfigurationRecord configure(PropertyChangeListener propertyChangeHost, DeviceConnection connection, Document configDoc,
                                         DefaultRecordCallback<ConfigurationRecord> callBack) {

        // Parse errors while reading the passthrough information are logged with the connection's
        // source name and turned into a null return, so callers must check for null.
        try {
            List<RegisterCommandPassthroughInformation> passthroughList = ConfigurationUtil.getPassthroughInformation(configDoc);
            return this.configure(propertyChangeHost, connection, configDoc, passthroughList, callBack);
        } catch (ConfigurationParseException e) {
            LOG.error("Error While Configuring Device Connection '{}'", connection.getSourceName(), e);
            return null;
        }
    }

    /**
     * Configure the module being connected to. Specifically, this function allows you to send the frames from the
     * configDoc XML Configuration File to the connection. This can be a serial connection, a thread
     * connection, or a model connection. It also accepts callbacks and can perform various UI-based tasks through the
     * PropertyChangeListener.
     *
     * @param propertyChangeHost:               Allows for various UI-based tasks.
     * @param connection:                       The Serial, Thread, or Model connection. This is where the frames are sent to.
     * @param configDoc:                        The configuration information. This can come from an XML Configuration File.
     * @param commandPassthroughInformationList: The commands to register for passthrough.
     * @param callBack:                         Allows UI-based methods to run through this parameter.
     * @return: The Configuration Record that was built.
     */
    public ConfigurationRecord configure(PropertyChangeListener propertyChangeHost, DeviceConnection connection,
                                         Document configDoc,
                                         List<RegisterCommandPassthroughInformation> commandPassthroughInformationList,
                                         DefaultRecordCallback<ConfigurationRecord> callBack) {

        // Unlike startupConfiguration, no argument is null-checked, and a null propertyChangeHost
        // reaches the record unchanged.
        String id = "Configuration " + configDoc.getElementsByTagName("name").item(0) + connection.getSourceName();
        DialogueVerdict handleFailure = this._createConfigurationFailureHandler(callBack);
        ConfigurationRecord record = new ConfigurationRecord(id, connection, callBack, handleFailure, propertyChangeHost);
        DialogueEntry entry;
        // Same opening as startupConfiguration: a Serial ACK Config Write first on serial
        // connections, then Host Startup Ready.
        if (connection instanceof RhaSerial) {
            RHASerialACKConfigWrite rSACW = new RHASerialACKConfigWrite();
            rSACW.setSerialConfig(new SerialAckConfigEnum((byte) 1));
            entry = record.createEntryAtStart(connection, true, 0, rSACW);
            entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

            RHAHostStartupReady rHSR = new RHAHostStartupReady();
            entry = record.createNextEntry(entry, true, DEFAULT_DELAY, rHSR);
            entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        } else {
            RHAHostStartupReady rHSR = new RHAHostStartupReady();
            entry = record.createEntryAtStart(connection, true, DEFAULT_DELAY, rHSR);
            entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        }
        RHAStartupSyncRequest rSSR = new RHAStartupSyncRequest();
        // Here the sync request does not branch: the match action accepts only a frame whose
        // running state is STARTING_UP, and the full configuration always follows.
        entry = record.createNextEntry(entry, false, SYNC_REQUEST_TIMEOUT, rSSR);
        entry.matchActions.add(_createStartupSyncRequestMatch());
        record.addProgressUpdateVerdict(entry);
        /*
         * Set the Device Type from Config Doc
         */
        RHADeviceTypeWrite rDTW = new RHADeviceTypeWrite();
        NodeList deviceTypeList = configDoc.getElementsByTagName(DEVICE_TYPE);
        // A missing deviceType is logged and null is returned; the partly built record is dropped.
        if (deviceTypeList.getLength() == 0) {
            LOG.error("Configuration file missing \"" + DEVICE_TYPE + "\".");
            return null;
        }
        Element deviceType = (Element) deviceTypeList.item(0);
        boolean rfd = XmlUtil.getElementBooleanValue(deviceType, REDUCED_FUNCTION_DEVICE);
        boolean sleepy = XmlUtil.getElementBooleanValue(deviceType, SLEEPY_DEVICE);
        UInt8 deviceFunctionType = new UInt8((short) (rfd ? END_DEVICE : 0));
        UInt8 deviceTypeSleepy = new UInt8((short) (sleepy ? SLEEPY : 0));
        rDTW.setDeviceFunctionType(deviceFunctionType);
        rDTW.setSleepy(deviceTypeSleepy);
        // Unlike the startup path, the device type write is a plain next entry with a setup
        // action.
        entry = record.createNextEntry(entry, true, DEFAULT_DELAY, rDTW);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        record.addProgressUpdateVerdict(entry);
        /*
         * Now use the XML DOC and parse it to develop the zigbee configuration frames
         */
        /* Clear the Endpoint Configuration */
        RHAClearEndpointConfig rCEC = new RHAClearEndpointConfig();
        // From here the endpoint parsing matches createSetEndpointConfigurationEntry, except that
        // progress is tracked with addProgressUpdateVerdict and the attribute helper receives a
        // null ProgressRecord.
        entry = this._createNextEntry(record, entry, true, DEFAULT_DELAY, rCEC);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        NodeList endpointList = configDoc.getElementsByTagName("endpoint");
        if (endpointList.getLength() == 0) {
            LOG.warn("Configuration file has no \"endpoint\" elements.");
        }
        for (int i = 0; i < endpointList.getLength(); i++) {
            /*
             * The XML endpoint corresponds to the application endpoint configuration for the MCU
             */
            Element endpoint = (Element) endpointList.item(i);
            UInt8 endpointId = new UInt8(XmlUtil.hexOrDecStringToShort(endpoint.getAttribute(ID)));
            UInt16 profileId = new UInt16(XmlUtil.hexOrDecStringToInteger(endpoint.getAttribute(PROFILE_ID)));
            UInt16 deviceId = new UInt16(XmlUtil.hexOrDecStringToInteger(endpoint.getAttribute(DEVICE_ID)));
            UInt8 deviceVersion = new UInt8(XmlUtil.hexOrDecStringToShort(endpoint.getAttribute(DEVICE_VERSION)));
            /*
             * Each endpoint has Server Clusters, so add them here
             */
            List<ClusterID> serverClusterIDList = new LinkedList<>();
            HashMap<ClusterID, Element> serverClusterMap = new HashMap<>();
            NodeList serverClusterElement = endpoint.getElementsByTagName(SERVER_CLUSTERS);
            ZigBeeArray<ClusterID> serverClusterArray;
            if (serverClusterElement.getLength() == 0) {
                LOG.warn("Configuration file has no \"" + SERVER_CLUSTERS + "\" element.");
                serverClusterArray = new ZigBeeArray<>(ClusterID.class, 1);
            } else {
                Element serverClusters = (Element) serverClusterElement.item(0);
                NodeList clusterElementList = serverClusters.getElementsByTagName(CLUSTER);
                for (int j = 0; j < clusterElementList.getLength(); j++) {
                    Element cluster = (Element) clusterElementList.item(j);
                    ClusterID clusterId = new ClusterID(XmlUtil.hexOrDecStringToInteger(cluster.getAttribute(ID)));
                    serverClusterIDList.add(clusterId);
                    serverClusterMap.put(clusterId, cluster);
                }
                serverClusterArray = new ZigBeeArray<>(ClusterID.class, 1, serverClusterIDList);
            }
            /*
             * Each endpoint has client clusters, so add them here
             */
            List<ClusterID> clientClusterIDList = new LinkedList<>();
            HashMap<ClusterID, Element> clientClusterMap = new HashMap<>();
            NodeList clientClusterElement = endpoint.getElementsByTagName(CLIENT_CLUSTERS);
            ZigBeeArray<ClusterID> clientClusterArray;
            if (clientClusterElement.getLength() == 0) {
                LOG.warn("Configuration file has no \"" + CLIENT_CLUSTERS + "\" element.");
                clientClusterArray = new ZigBeeArray<>(ClusterID.class, 1);
            } else {
                Element clientClusters = (Element) clientClusterElement.item(0);
                NodeList clusterElementList = clientClusters.getElementsByTagName(CLUSTER);
                for (int j = 0; j < clusterElementList.getLength(); j++) {
                    Element cluster = (Element) clusterElementList.item(j);
                    ClusterID clusterId = new ClusterID(XmlUtil.hexOrDecStringToInteger(cluster.getAttribute(ID)));
                    clientClusterIDList.add(clusterId);
                    clientClusterMap.put(clusterId, cluster);
                }
                clientClusterArray = new ZigBeeArray<>(ClusterID.class, 1, clientClusterIDList);
            }
            RHAAddEndpoint rAE = new RHAAddEndpoint();
            rAE.setEndpointID(endpointId);
            rAE.setProfileID(profileId);
            rAE.setDeviceID(deviceId);
            rAE.setDeviceVersion(deviceVersion);
            rAE.setServerClusterList(serverClusterArray);
            rAE.setClientClusterList(clientClusterArray);
            entry = this._createNextEntry(record, entry, true, DEFAULT_DELAY, rAE);
            entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
            record.addProgressUpdateVerdict(entry);
            /*
             * Add attributes to server clusters
             */
            entry = this._addEntryAddAttributesToCluster(record, entry, endpointId, new UInt8((short) 1), serverClusterMap, null);
            /*
             * Add attributes to client clusters
             */
            entry = this._addEntryAddAttributesToCluster(record, entry, endpointId, new UInt8((short) 0), clientClusterMap, null);
        }
        // Each registration is followed by a status response entry awaited for DEFAULT_TIMEOUT;
        // these frames are sent whether or not the list is empty, since the loop simply does
        // nothing for zero entries.
        for (RegisterCommandPassthroughInformation info : commandPassthroughInformationList) {
            RHARegisterCommandsPassThru frame = new RHARegisterCommandsPassThru();
            frame.setEndpointID(info.getEndpointID());
            frame.setClusterID(info.getClusterID());
            frame.setClusterServerClient(info.getClusterSide());
            frame.setCommandIDsList(info.getZigBeeCommandList());

            entry = this._createNextEntry(record, entry, true, DEFAULT_DELAY, frame);
            record.addProgressUpdateVerdict(entry);

            RHAStatusResponse statusResponse = new RHAStatusResponse();
            entry = this._createNextEntry(record, entry, false, DEFAULT_TIMEOUT, statusResponse);
            DialogueVerdict statusResponseHandler = new DialogueVerdict();
            // A non-SUCCESS status marks the record FAILED, finishes the dialogue and calls this
            // call's callBack directly, without sending Startup Sync Complete; a SUCCESS status
            // lets the chain continue.
            statusResponseHandler.verdictAction = (prev, next, alt) -> {
                if (prev.success) {
                    RHAStatusResponse response = (RHAStatusResponse) prev.resultEventObject.eventObj;
                    if (response.getStatus().getCode() != StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()) {
                        record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                        record.dialogue.finish();
                        callBack.apply(record);
                    }
                }
            };
            entry.verdictList.add(statusResponseHandler);
        }
        // The chain ends with Startup Sync Complete carrying the record's ending verdict; no
        // status response is awaited after it on this path.
        RHAStartupSyncComplete rSSC = new RHAStartupSyncComplete();
        entry = this._createNextEntry(record, entry, true, DEFAULT_DELAY, rSSC);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);

        record.addProgressUpdateVerdict(entry);
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * Read the configuration from the connected module and construct the Read Configuration Record
     *
     * @return The Read Configuration Record that was built.
     */
    public ReadConfigurationRecord readConfiguration(PropertyChangeListener propertyChangeHost,
                                                     DeviceConnectionInfo connectionInfo,
                                                     DefaultRecordCallback<ReadConfigurationRecord> callBack) throws ParserConfigurationException {

        // The connection is taken from connectionInfo.eventSupplier by cast; isThread decides
        // whether a Device Type Response is awaited.
        DeviceConnection connection = (DeviceConnection) connectionInfo.eventSupplier;
        boolean isThread = connectionInfo.isThread();

        String id = "ReadConfiguration " + connection.getSourceName();
        DialogueVerdict handleFailure = this._createReadConfigFailureHandler(callBack);
        // Created with a null property change listener; this failure handler, unlike the
        // configuration one, sends no frame to the module.
        ReadConfigurationRecord record = new ReadConfigurationRecord(id, connection, callBack, handleFailure, null);

        /*
         * Read and store the device type
         */
        RHADeviceTypeRequest rDTRst = new RHADeviceTypeRequest();
        DialogueEntry nextEntry, firstEntry = record.createEntryAtStart(connection, true, 0, rDTRst);
        // Request and response pairs on the read path are wired alike: the request carries a
        // forward-frame-sequence verdict whose next list gets the response entry, and the response
        // entry uses matchFrameSequence as its match action.
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        firstEntry.verdictList.add(frameSequenceVerdict);
        // On thread connections no response entry is built, so no deviceType element is written to
        // the document, and the endpoint list request follows the device type request directly;
        // the forward-frame-sequence verdict is then left with an empty next list.
        if (isThread) {
            nextEntry = firstEntry;
        } else {
            RHADeviceTypeResponse rDTRse = new RHADeviceTypeResponse();
            nextEntry = this._createNextEntry(record, firstEntry, false, DEFAULT_TIMEOUT, rDTRse);
            frameSequenceVerdict.next.add(nextEntry);
            nextEntry.matchActions.add(DialogueUtils.matchFrameSequence);
            DialogueVerdict deviceTypeResponseVerdict = new DialogueVerdict();
            // A static handler: it reads the record from the entry, so it needs no captured state.
            deviceTypeResponseVerdict.verdictAction = ConfigurationBuilder::_deviceTypeResponseHandler;
            nextEntry.verdictList.add(deviceTypeResponseVerdict);
            record.addProgressUpdateVerdict(nextEntry);
        }

        /*
         * Read and store the endpoint list
         */
        RHAEndpointListRequest rELRst = new RHAEndpointListRequest();
        // Built with _createNextEntry, so unlike the first entry it carries the failure handler.
        DialogueEntry entry = this._createNextEntry(record, nextEntry, true, 0, rELRst);
        frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        entry.verdictList.add(frameSequenceVerdict);
        RHAEndpointListResponse rELRse = new RHAEndpointListResponse();
        entry = this._createNextEntry(record, entry, false, DEFAULT_TIMEOUT, rELRse);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);
        DialogueVerdict endpointListResponseVerdict = new DialogueVerdict();
        // On success, the handler appends endpoint elements and activates a further chain of
        // descriptor requests built at run time.
        endpointListResponseVerdict.verdictAction = this._createEndpointListResponseHandler();
        entry.verdictList.add(endpointListResponseVerdict);
        record.addProgressUpdateVerdict(entry);
        // The ending verdict sits after the list handler on the same entry.
        DialogueVerdict endVerdict = record.useEndingVerdict();
        entry.verdictList.add(endVerdict);
        return record;
    }

    /**
     * Restore the Configuration to the factory default.
     *
     * @return The record of the restore dialogue.
     */
    public DefaultRecord restoreToDefaults(DeviceConnection connection, DefaultRecordCallback<DefaultRecord> callback) throws ParserConfigurationException {
        // A bare DefaultRecord, so the ConfigurationRecord override that attaches this class's
        // failure handler does not apply. The sync request entry uses transmit false and 6000, the
        // same wait as SYNC_REQUEST_TIMEOUT.
        DefaultRecord record = new DefaultRecord("RestoreToDefault", callback);
        RHARestoreDefaults frame = new RHARestoreDefaults();
        DialogueEntry firstEntry = record.createEntryAtStart(connection, true, 0, frame);
        RHAStartupSyncRequest startupSyncRequest = new RHAStartupSyncRequest();
        DialogueEntry entry = record.createNextEntry(firstEntry, connection, false, 6000, startupSyncRequest);
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * The failure handler comes from ConfigurationRecord's createNextEntry override, so nothing
     * else is added here.
     */
    private DialogueEntry _createNextEntry(ConfigurationRecord record, DialogueEntry previous, boolean transmit, int timeout, ARHAFrame frame) {
        DialogueEntry nextDE = record.createNextEntry(previous, record.connection, transmit, timeout, frame);
        return nextDE;
    }

    /**
     * ReadConfigurationRecord has no createNextEntry override, so the failure verdict is added
     * here to each chained entry; first entries built with the DialogueEntry constructor in the
     * handlers do not get one.
     */
    private DialogueEntry _createNextEntry(ReadConfigurationRecord record, DialogueEntry previous, boolean transmit, int timeout, ARHAFrame frame) {
        DialogueEntry nextDE = record.createNextEntry(previous, record.connection, transmit, timeout, frame);
        nextDE.verdictList.add(record.onFailure);
        return nextDE;
    }

    /**
     * This runs on every entry it is attached to, but acts only on failure. It marks the record
     * FAILED, finishes the dialogue so that no ending verdict on the same entry calls back again,
     * and sends a Startup Sync Complete straight to the connection before the callback is called.
     */
    private DialogueVerdict _createConfigurationFailureHandler(DefaultRecordCallback<ConfigurationRecord> callBack) {
        DialogueVerdict verdict = new DialogueVerdict("Configuration Failure Handler");
        verdict.verdictAction = (prev, next, alt) -> {
            if (!prev.success) {
                ConfigurationRecord record = (ConfigurationRecord) prev.record;
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.dialogue.finish();
                // The frame goes out through sourceAction on the connection rather than as a
                // dialogue entry, after finish() has already been called on the dialogue.
                record.connection.sourceAction(new RHAStartupSyncComplete());
                // prev.operand is the frame the failing entry was built with; its simple class
                // name identifies the failed step in the log.
                record.LOG.error("Configuration error in {} failed on {} frame.", record.id, prev.operand.getClass().getSimpleName());

                // Issue failure callback
                callBack.apply(record);
            }
        };
        return verdict;
    }

    /**
     * Read-side counterpart: marks the record FAILED, finishes the dialogue, logs the failing
     * frame's class name and calls back, without sending any frame to the module.
     */
    private DialogueVerdict _createReadConfigFailureHandler(DefaultRecordCallback<ReadConfigurationRecord> callBack) {
        DialogueVerdict verdict = new DialogueVerdict();
        verdict.verdictAction = (prev, next, alt) -> {
            if (!prev.success) {
                ReadConfigurationRecord record = (ReadConfigurationRecord) prev.record;
                prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.dialogue.finish();
                record.LOG.error("Read Configuration error in {} failed on {} frame.", prev.record.id, prev.operand.getClass().getSimpleName());

                // Issue failure callback
                callBack.apply(record);
            }
        };
        return verdict;
    }

    /**
     * Builds one Add Attributes To Cluster frame per map entry, so frames follow HashMap iteration
     * order, not XML order. A cluster with no attribute elements still gets a frame with an empty
     * definition list. serverOrClient is 1 for server and 0 for client at every call site.
     * Progress uses progressRecord when it is given, otherwise addProgressUpdateVerdict.
     */
    private DialogueEntry _addEntryAddAttributesToCluster(ConfigurationRecord record, DialogueEntry previous, UInt8 endpointId, UInt8 serverOrClient, HashMap<ClusterID, Element> clusterIDMap, @Nullable ProgressRecord progressRecord) {
        DialogueEntry dE = previous;
        for (Map.Entry<ClusterID, Element> mapEntry : clusterIDMap.entrySet()) {
            RHAAddAttributesToCluster rAATC = new RHAAddAttributesToCluster();
            rAATC.setEndpointID(endpointId);
            rAATC.setClusterID(mapEntry.getKey());
            rAATC.setClusterServerClient(serverOrClient);
            List<AttributeDefinition> aDL = new LinkedList<>();
            NodeList attributeNodeList = mapEntry.getValue().getElementsByTagName(ATTRIBUTE);
            for (int k = 0; k < attributeNodeList.getLength(); k++) {
                Element attributeElement = (Element) attributeNodeList.item(k);
                // The mask widens the parsed short to an unsigned value; for example, a short of
                // -3 becomes 65533 before it goes into AttributeID.
                int attributeId = XmlUtil.hexOrDecStringToShort(attributeElement.getAttribute(ID)) & 0xffff; // just make sure it's unsigned
                short attributeType = XmlUtil.hexOrDecStringToShort(attributeElement.getAttribute(TYPE));
                //if writable, readable and reportable are all absent
                //set them all to the default values
                boolean readable = true, writable = false, reportable = false;
                // getAttribute returns an empty string for a missing attribute, so an empty value
                // counts as absent and the default stands: readable defaults to true, the other
                // two to false.
                if (!attributeElement.getAttribute(ATTRIBUTE_READABLE).isEmpty()) {
                    //only use the value if it is present in the xml
                    readable = XmlUtil.stringToBoolean(attributeElement.getAttribute(ATTRIBUTE_READABLE));
                }
                if (!attributeElement.getAttribute(ATTRIBUTE_WRITEABLE).isEmpty()) {
                    writable = XmlUtil.stringToBoolean(attributeElement.getAttribute(ATTRIBUTE_WRITEABLE));
                }
                if (!attributeElement.getAttribute(ATTRIBUTE_REPORTABLE).isEmpty()) {
                    reportable = XmlUtil.stringToBoolean(attributeElement.getAttribute(ATTRIBUTE_REPORTABLE));
                }
                AttributeDefinition attrDef = new AttributeDefinition();
                attrDef.setAttributeId(new AttributeID(attributeId));
                attrDef.setAttributeType(new UInt8(attributeType));
                // Property bits are bit 0 readable, bit 1 writable and bit 2 reportable;
                // writeable="true" alone, with the defaults, gives bits 0 and 1, value 3. The
                // attribute response handler reads the same bits back.
                Bitmap8 propertyBitfield = new Bitmap8();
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
            // The definition list keeps the order of the attribute elements under the cluster.
            SerialList<AttributeDefinition> attributeDefinitionList = new SerialList<>(AttributeDefinition.class, 1, aDL);
            rAATC.setAttributeDefinitionList(attributeDefinitionList);
            dE = this._createNextEntry(record, dE, true, DEFAULT_DELAY, rAATC);
            if (progressRecord != null) {
                record.addProgressRecordHandler(dE, progressRecord);
            } else {
                record.addProgressUpdateVerdict(dE);
            }
            dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        }
        return dE;
    }

    /**
     * Compares the received frame's running state by equals against a new RunningStateEnum built
     * from the STARTING_UP code; any other running state makes the match fail.
     */
    private DialogueEntryMatch _createStartupSyncRequestMatch() {
        DialogueEntryMatch match = (exp /* event expected */, res /* event received */) -> {
            RHAStartupSyncRequest frame = (RHAStartupSyncRequest) res.eventObj;
            return frame.getRunningState().equals(new RunningStateEnum(RunningStateEnum.ConcreteRunningStateEnum.STARTING_UP.getCode()));
        };
        return match;
    }

    /**
     * Writes a deviceType element with reducedFunctionDevice and sleepy children under
     * deviceConfig, using the same names createDeviceTypeWriteEntry reads. Only a value of exactly
     * 1 becomes "true"; 0, 2 or any other value becomes "false". Nothing is written when the entry
     * failed.
     */
    private static void _deviceTypeResponseHandler(DialogueEntry previous, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {

        if (previous.success) {
            ReadConfigurationRecord rec = (ReadConfigurationRecord) previous.record;
            Element deviceType = rec.configDoc.createElement(DEVICE_TYPE);
            rec.deviceConfig.appendChild(deviceType);
            RHADeviceTypeResponse rDTR = (RHADeviceTypeResponse) previous.resultEventObject.eventObj;
            String reducedFunctionDevice = rDTR.getDeviceFunctionType().getValue() == 1 ? "true" : "false";
            Element rFD = rec.configDoc.createElement(REDUCED_FUNCTION_DEVICE);
            rFD.setTextContent(reducedFunctionDevice);
            deviceType.appendChild(rFD);
            String sleepy = rDTR.getSleepy().getValue() == 1 ? "true" : "false";
            Element sD = rec.configDoc.createElement(SLEEPY_DEVICE);
            sD.setTextContent(sleepy);
            deviceType.appendChild(sD);
        }
    }

    /**
     * On success, for each endpoint id in the response, appends an endpoint element holding only
     * its id and chains an Endpoint Descriptor Request and Response pair, one pair per id in
     * response order. The chain's first entry is built with the DialogueEntry constructor and
     * activated explicitly, and the last response entry gets an ending verdict. An empty id list
     * adds no elements and activates nothing.
     */
    private DialogueVerdictAction _createEndpointListResponseHandler() {

        return (previous, next, alt) -> {
            if (previous.success) {
                ReadConfigurationRecord rec = (ReadConfigurationRecord) previous.record;
                DialogueEntry firstEntry = null, dE = null;
                RHAEndpointListResponse rELR = (RHAEndpointListResponse) previous.resultEventObject.eventObj;
                for (UInt8 val : rELR.getEndpointIDList().getValue()) {
                    Element endpoint = rec.configDoc.createElement(ENDPOINT);
                    endpoint.setAttribute(ID, val.toString());
                    rec.deviceConfig.appendChild(endpoint);
                    RHAEndpointDescriptorRequest rEDR = new RHAEndpointDescriptorRequest();
                    rEDR.setEndpointID(val);
                    if (firstEntry == null) {
                        firstEntry = new DialogueEntry(rec, previous.connection, true, 0, rEDR);
                        dE = firstEntry;
                    } else {
                        dE = this._createNextEntry(rec, dE, true, 0, rEDR);
                    }
                    dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
                    DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
                    dE.verdictList.add(frameSequenceVerdict);
                    RHAEndpointDescriptorResponse rEDRse = new RHAEndpointDescriptorResponse();
                    dE = this._createNextEntry(rec, dE, false, DEFAULT_TIMEOUT, rEDRse);
                    frameSequenceVerdict.next.add(dE);
                    dE.matchActions.add(DialogueUtils.matchFrameSequence);
                    // The descriptor handler captures this endpoint's id and element, so it can
                    // fill in the profile, device and clusters when the response arrives.
                    dE.verdictList.add(this._createEndpointDescriptorResponseHandler(rec, val, endpoint));
                    rec.addProgressUpdateVerdict(dE);
                }
                if (dE != null) {
                    DialogueVerdict endVerdict = rec.useEndingVerdict();
                    dE.verdictList.add(endVerdict);
                    rec.dialogue.addToActive(firstEntry);
                }
            }
        };
    }

    /**
     * Fills the endpoint element from the descriptor response, then builds one chain of attribute
     * list requests: server clusters first, then client clusters. Both loops share firstEntry and
     * dE, so the client pairs continue the server chain. A serverClusters or clientClusters
     * element is created only when the response lists at least one cluster for that side, and with
     * no clusters at all no chain is activated.
     */
    private DialogueVerdict _createEndpointDescriptorResponseHandler(ReadConfigurationRecord configurationRecord, UInt8 endpointId, Element endpointElement) {
        DialogueVerdict verdict = new DialogueVerdict();
        verdict.verdictAction = (prev, next, alt) -> {
            if (prev.success) {
                ReadConfigurationRecord rec = (ReadConfigurationRecord) prev.record;
                DialogueEntry firstEntry = null;
                DialogueEntry dE = null;
                RHAEndpointDescriptorResponse rEDRse = (RHAEndpointDescriptorResponse) prev.resultEventObject.eventObj;
                // Profile and device ids are written as 0x followed by the hex of their bytes; the
                // device version uses toString.
                endpointElement.setAttribute(PROFILE_ID, "0x" + SerialUtil.toHexString(rEDRse.getProfileID().getBytes(), false, true));
                endpointElement.setAttribute(DEVICE_ID, "0x" + SerialUtil.toHexString(rEDRse.getDeviceID().getBytes(), false, true));
                endpointElement.setAttribute(DEVICE_VERSION, rEDRse.getDeviceVersion().toString());
                if (rEDRse.getServerClusterList().getElementCount() > 0) {
                    Element serverClusters = rec.configDoc.createElement(SERVER_CLUSTERS);
                    endpointElement.appendChild(serverClusters);
                    List<ClusterID> serverClusterList = rEDRse.getServerClusterList().getValue();
                    for (ClusterID clusterId : serverClusterList) {
                        Element cluster = rec.configDoc.createElement(CLUSTER);
                        cluster.setAttribute(ID, clusterId.toString());
                        serverClusters.appendChild(cluster);
                        RHAAttributeListRequest rALR = new RHAAttributeListRequest();
                        rALR.setEndpointID(endpointId);
                        rALR.setClusterID(clusterId);
                        // 1 marks the server side, the same value the configure paths send for
                        // server clusters.
                        UInt8 clusterOrServer = new UInt8((short) 1);
                        rALR.setClusterServerClient(clusterOrServer);
                        if (firstEntry == null) {
                            firstEntry = new DialogueEntry(rec, prev.connection, true, 0, rALR);
                            dE = firstEntry;
                        } else {
                            dE = this._createNextEntry(rec, dE, true, 0, rALR);
                        }
                        dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
                        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
                        dE.verdictList.add(frameSequenceVerdict);
                        RHAAttributeListResponse rALRse = new RHAAttributeListResponse();
                        dE = this._createNextEntry(rec, dE, false, DEFAULT_TIMEOUT, rALRse);
                        dE.matchActions.add(DialogueUtils.matchFrameSequence);
                        frameSequenceVerdict.next.add(dE);
                        DialogueVerdict endpointDescriptorHandler = new DialogueVerdict();
                        endpointDescriptorHandler.verdictAction = this._createAttributeListResponseHandler(rec, endpointId, clusterId, clusterOrServer, cluster);
                        dE.verdictList.add(endpointDescriptorHandler);
                        rec.addProgressUpdateVerdict(dE);
                    }
                }
                if (rEDRse.getClientClusterList().getElementCount() > 0) {
                    Element clientClusters = rec.configDoc.createElement(CLIENT_CLUSTERS);
                    endpointElement.appendChild(clientClusters);
                    List<ClusterID> clientClusterList = rEDRse.getClientClusterList().getValue();
                    for (ClusterID clusterId : clientClusterList) {
                        Element cluster = rec.configDoc.createElement(CLUSTER);
                        cluster.setAttribute(ID, clusterId.toString());
                        clientClusters.appendChild(cluster);
                        RHAAttributeListRequest rALR = new RHAAttributeListRequest();
                        rALR.setEndpointID(endpointId);
                        rALR.setClusterID(clusterId);
                        // 0 marks the client side, the same value the configure paths send for
                        // client clusters.
                        UInt8 clusterOrServer = new UInt8((short) 0);
                        rALR.setClusterServerClient(clusterOrServer);
                        if (firstEntry == null) {
                            firstEntry = new DialogueEntry(rec, prev.connection, true, 0, rALR);
                            dE = firstEntry;
                        } else {
                            dE = this._createNextEntry(rec, dE, true, 0, rALR);
                        }
                        dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
                        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
                        dE.verdictList.add(frameSequenceVerdict);
                        RHAAttributeListResponse rALRse = new RHAAttributeListResponse();
                        dE = this._createNextEntry(rec, dE, false, DEFAULT_TIMEOUT, rALRse);
                        dE.matchActions.add(DialogueUtils.matchFrameSequence);
                        frameSequenceVerdict.next.add(dE);
                        DialogueVerdict endpointDescriptorHandler = new DialogueVerdict();
                        endpointDescriptorHandler.verdictAction = this._createAttributeListResponseHandler(rec, endpointId, clusterId, clusterOrServer, cluster);
                        dE.verdictList.add(endpointDescriptorHandler);
                        rec.addProgressUpdateVerdict(dE);
                    }
                }
                // The last response entry gets an ending verdict, and the chain starts only when
                // firstEntry is activated here.
                if (dE != null) {
                    DialogueVerdict endVerdict = rec.useEndingVerdict();
                    dE.verdictList.add(endVerdict);
                    rec.dialogue.addToActive(firstEntry);
                }
            }
        };
        return verdict;
    }

    /**
     * For each attribute id in the list response, appends an attribute element with that id under
     * the cluster element and chains an Attribute Request and Response pair for it. endpointId,
     * clusterId and the side are captured from the cluster that requested the list. An empty list
     * adds nothing and activates no chain.
     */
    private DialogueVerdictAction _createAttributeListResponseHandler(ReadConfigurationRecord configurationRecord, UInt8 endpointId, ClusterID clusterId, UInt8 clientOrServer, Element clusterElement) {

        return (previous, next, alt) -> {
            if (previous.success) {
                ReadConfigurationRecord rec = (ReadConfigurationRecord) previous.record;
                DialogueEntry firstEntry = null, dE = null;
                RHAAttributeListResponse rALRse = (RHAAttributeListResponse) previous.resultEventObject.eventObj;
                if (rALRse.getAttributeList().getElementCount() > 0) {
                    List<AttributeID> attributeList = rALRse.getAttributeList().getValue();
                    for (AttributeID attributeId : attributeList) {
                        Element attributeElement = rec.configDoc.createElement(ATTRIBUTE);
                        attributeElement.setAttribute(ID, attributeId.toString());
                        clusterElement.appendChild(attributeElement);
                        RHAAttributeRequest rARst = new RHAAttributeRequest();
                        rARst.setEndpointID(endpointId);
                        rARst.setClusterID(clusterId);
                        rARst.setClusterServerClient(clientOrServer);
                        rARst.setAttributeID(attributeId);
                        if (firstEntry == null) {
                            firstEntry = new DialogueEntry(rec, previous.connection, true, 0, rARst);
                            dE = firstEntry;
                        } else {
                            dE = this._createNextEntry(rec, dE, true, 0, rARst);
                        }
                        dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
                        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
                        dE.verdictList.add(frameSequenceVerdict);
                        RHAAttributeResponse rARse = new RHAAttributeResponse();
                        dE = this._createNextEntry(rec, dE, false, DEFAULT_TIMEOUT, rARse);
                        dE.matchActions.add(DialogueUtils.matchFrameSequence);
                        frameSequenceVerdict.next.add(dE);
                        DialogueVerdict endpointDescriptorHandler = new DialogueVerdict();
                        // The response handler receives the attribute element, so it can add the
                        // type and property flags to it later.
                        endpointDescriptorHandler.verdictAction = this._createAttributeResponseHandler(rec, attributeId, attributeElement);
                        dE.verdictList.add(endpointDescriptorHandler);
                        rec.addProgressUpdateVerdict(dE);
                    }
                }
                if (dE != null) {
                    DialogueVerdict endVerdict = rec.useEndingVerdict();
                    dE.verdictList.add(endVerdict);
                    rec.dialogue.addToActive(firstEntry);
                }
            }
        };
    }

    /**
     * Completes an attribute element from the Attribute Response: the type as 0x followed by two
     * uppercase hex digits, and all three property flags written as "true" or "false". The bit
     * layout is the one _addEntryAddAttributesToCluster uses to build the bitmask.
     */
    private DialogueVerdictAction _createAttributeResponseHandler(ReadConfigurationRecord readConfigRecord, AttributeID attributeId, Element attribute) {

        return (previous, next, alt) -> {
            if (previous.success) {
                RHAAttributeResponse rARse = (RHAAttributeResponse) previous.resultEventObject.eventObj;
                byte zigBeeType = rARse.getAttribute().getZigBeeTypeId();
                // %02X on a byte prints its unsigned value, so a type id of -16 prints as 0xF0 and
                // 8 prints as 0x08.
                attribute.setAttribute(TYPE, String.format("0x%02X", zigBeeType));
                if (rARse.getAttributePropertyBitmask().isBitSet(0)) {
                    attribute.setAttribute(ATTRIBUTE_READABLE, TRUE);
                } else {
                    attribute.setAttribute(ATTRIBUTE_READABLE, FALSE);
                }
                if (rARse.getAttributePropertyBitmask().isBitSet(1)) {
                    attribute.setAttribute(ATTRIBUTE_WRITEABLE, TRUE);
                } else {
                    attribute.setAttribute(ATTRIBUTE_WRITEABLE, FALSE);
                }
                if (rARse.getAttributePropertyBitmask().isBitSet(2)) {
                    attribute.setAttribute(ATTRIBUTE_REPORTABLE, TRUE);
                } else {
                    attribute.setAttribute(ATTRIBUTE_REPORTABLE, FALSE);
                }
            }
        };
    }

    /**
     * Tracks one branch's progress as a percentage: maxProgressSteps is counted while the dialogue
     * is built, and currentProgressStep as the steps run.
     */
    private static class ProgressRecord {

        private String id;
        private int maxProgressSteps;
        private int currentProgressStep;

        public ProgressRecord(String id) {
            this.id = id;
            maxProgressSteps = 0;
            currentProgressStep = 0;
        }

        public String getID() {
            return this.id;
        }

        public void addMaxProgressStep() {
            maxProgressSteps++;
        }

        public void incrementProgress() {
            currentProgressStep++;
        }

        /**
         * Returns the whole-number percentage of steps done, and returns 0 when the maximum is 0
         * instead of dividing by zero; with 2 of 7 steps done it returns 200 / 7 = 28.
         */
        public int getValue() {
            if (maxProgressSteps == 0) {
                return 0;
            } else {
                return (currentProgressStep * 100) / maxProgressSteps;
            }
        }

        @Override
        public String toString() {
            return "ID: " + this.id + " currentStep: " + currentProgressStep + " " + "maxProgressSteps: " + maxProgressSteps + " value: " + getValue();
        }
    }

    /**
     * Record for configuration dialogues: it keeps the connection that chained entries use and the
     * callback that the end verdict calls, and attaches the failure handler to every entry chained
     * through createNextEntry.
     */
    public static class ConfigurationRecord extends DefaultRecord<ConfigurationRecord> {
        public final DeviceConnection connection;
        protected final transient DefaultRecordCallback<ConfigurationRecord> callback;

        public ConfigurationRecord(String name, DeviceConnection connection, DefaultRecordCallback<ConfigurationRecord> callBack, DialogueVerdict onFailure, PropertyChangeListener propertyChangeHost) {
            super(name, callBack, onFailure, propertyChangeHost);
            this.connection = connection;
            this.callback = callBack;
        }

        /**
         * Same as the main constructor, but replaces the initial status with state.
         */
        public ConfigurationRecord(String name, DeviceConnection connection, DefaultRecordCallback<ConfigurationRecord> callBack, DialogueVerdict onFailure, PropertyChangeListener propertyChangeHost, DialogueStatusEnum state) {
            this(name, connection, callBack, onFailure, propertyChangeHost);
            this.status = state;
        }

        /**
         * Shortcut that targets this record's own connection; it still goes through the override
         * below, so the failure handler is attached.
         */
        public DialogueEntry createNextEntry(DialogueEntry previous, boolean transmit, int timeout, ARHAFrame frame) {
            DialogueEntry nextDE = createNextEntry(previous, this.connection, transmit, timeout, frame);
            return nextDE;
        }

        /**
         * Every entry chained through either createNextEntry overload gets onFailure appended to
         * its verdict list.
         */
        @Override
        public DialogueEntry createNextEntry(DialogueEntry previous, MMBEventSupplier connection, boolean transmit, int timeout, Object operand) {

            DialogueEntry nextDE = super.createNextEntry(previous, connection, transmit, timeout, operand);
            nextDE.verdictList.add(this.onFailure);
            return nextDE;
        }

        /**
         * Adds one step to the progress record's maximum at build time and attaches a verdict that
         * advances the record when the entry's verdicts run.
         */
        public void addProgressRecordHandler(DialogueEntry entry, ProgressRecord prevRecord) {
            DialogueVerdict dialogueVerdict = new DialogueVerdict("Progress Record");
            prevRecord.addMaxProgressStep();
            dialogueVerdict.verdictAction = this.createProgressRecordVerdict(prevRecord);
            entry.verdictList.add(dialogueVerdict);
        }

        /**
         * The action runs whether or not the entry succeeded; it fires a "progress"
         * PropertyChangeEvent with the percentage before and after the increment, for example 28
         * to 42 when the third of 7 steps completes.
         */
        public DialogueVerdictAction createProgressRecordVerdict(ProgressRecord progressRecord) {
            return (prev, next, alt) -> {
                DialogueRecord record = prev.record;
                int oldValue = progressRecord.getValue();
                progressRecord.incrementProgress();
                int newValue = progressRecord.getValue();
                PropertyChangeEvent event = new PropertyChangeEvent(record, "progress", oldValue, newValue);
                record.propertyChangeListener.propertyChange(event);
            };
        }
    }

    /**
     * Holds the DOM document that the read handlers fill in: a new, empty document whose root
     * deviceConfig element is created in the constructor.
     */
    public static class ReadConfigurationRecord extends DefaultRecord {
        public final DeviceConnection connection;
        public final Document configDoc;
        public final Element deviceConfig;

        public ReadConfigurationRecord(String name, DeviceConnection connection, DefaultRecordCallback<ReadConfigurationRecord> callBack, DialogueVerdict onFailure, PropertyChangeListener propertyChangeListener) throws ParserConfigurationException {
            super(name, callBack, onFailure, propertyChangeListener);
            this.connection = connection;
            // newDocumentBuilder can throw ParserConfigurationException, which the constructor and
            // readConfiguration pass on to their callers.
            this.configDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            this.deviceConfig = this.configDoc.createElement(DEVICE_CONFIG);
            this.configDoc.appendChild(deviceConfig);
        }
    }

    /**
     * One passthrough registration: the endpoint, the cluster, the side, and either the commands
     * to register or all commands when registerAllCommands is set.
     */
    public static class RegisterCommandPassthroughInformation {
        private final UInt8 endpointID;
        private final ClusterID clusterID;
        private final ClusterSideEnum clusterSide;
        private final List<UInt8> commandIDList;
        private final boolean registerAllCommands;

        public RegisterCommandPassthroughInformation(UInt8 endpointID, ClusterID clusterID, ClusterSideEnum clusterSide, List<UInt8> commandIDList, boolean registerAllCommands) {
            this.endpointID = endpointID;
            this.clusterID = clusterID;
            this.clusterSide = clusterSide;
            // The list is stored as passed, and getCommandList returns that same reference.
            this.commandIDList = commandIDList;
            this.registerAllCommands = registerAllCommands;
        }

        public UInt8 getEndpointID() {
            return this.endpointID;
        }

        public ClusterID getClusterID() {
            return this.clusterID;
        }

        /**
         * The side enum's code is masked to its low eight bits and wrapped in a new UInt8 on each
         * call.
         */
        public UInt8 getClusterSide() {
            return new UInt8((short) (this.clusterSide.getCode() & 0xFF));
        }

        public List<UInt8> getCommandList() {
            return this.commandIDList;
        }

        /**
         * A new array is built on each call; when registerAllCommands is false, the stored command
         * list is wrapped as it is.
         */
        public ZigBeeArray<UInt8> getZigBeeCommandList() {
            ZigBeeArray<UInt8> zigBeeArray;
            if (this.registerAllCommands) {
                // An empty command list is sent to register all commands.
                zigBeeArray = new ZigBeeArray<>(UInt8.class, 1, Collections.emptyList());
            } else {
                zigBeeArray = new ZigBeeArray<>(UInt8.class, 1, this.commandIDList);
            }
            return zigBeeArray;
        }

        public boolean registerAllCommands() {
            return this.registerAllCommands;
        }
    }
}
