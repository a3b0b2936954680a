/*
 * Runs the configuration builder against a scripted module and checks both what the builder sends
 * and what it reads back. Each test builds a ModuleEnd from a function that maps every outgoing
 * frame to an optional reply. ModuleEnd records the frames handed to transmit and feeds each reply
 * back through receiveMessage on its own thread. Startup dialogues are built from coordinator.xml
 * or from inline XML and run on this class's own DialogueManager, which is shut down once after
 * all tests. Malformed XML must fail while the dialogue is being built, before any frame goes out.
 */
package com.telnoren.rapidconnectdevice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.dialoguefactory.ConfigurationParseException;
import com.telnoren.dialoguefactory.ConfigurationRecord;
import com.telnoren.dialoguefactory.ReadConfigurationRecord;
import com.telnoren.dialogues.DialogueExecutorService;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord.DialogueStatusEnum;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.rapidconnectdevice.configuration.ConfigurationUtil;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.utility.RHAHostStartupReady;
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
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ConfigurationStateEnum;
import com.telnoren.serial.types.ConfigurationStateEnum.ConcreteConfigurationStateEnum;
import com.telnoren.serial.types.RunningStateEnum;
import com.telnoren.serial.types.RunningStateEnum.ConcreteRunningStateEnum;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class RapidConnectConfigurationBuilderTest {

    /**
     * This manager is separate from ModuleConnection.MANAGER, so stop() shuts down only this one
     * and leaves the shared manager running for other test classes.
     */
    private static final DialogueManager MANAGER = new DialogueManager("test", new DialogueExecutorService("test", 2));
    /**
     * By default JUnit creates a new test instance for each test method, so every test gets a
     * fresh builder.
     */
    private final RapidConnectConfigurationBuilder builder = new RapidConnectConfigurationBuilder();

    /**
     * The test's end of the connection: it answers each frame the builder sends as the module would.
     */
    static class ModuleEnd extends ModuleConnection {
        /**
         * Holds frames in the order transmit receives them. It is a copy-on-write list, so the
         * test can iterate it while dialogue threads append, and it is distinct from
         * ModuleConnection's private queue.
         */
        final List<ARHAFrame> sent = new CopyOnWriteArrayList<>();
        /**
         * Maps each sent frame to the module's reply, or to null when there is no reply.
         */
        final Function<ARHAFrame, ARHAFrame> module;
        /**
         * A single thread, so replies arrive one at a time in send order and never on the thread
         * that sent the frame.
         */
        final ExecutorService replies = Executors.newSingleThreadExecutor();

        ModuleEnd(Function<ARHAFrame, ARHAFrame> module) {
            this.module = module;
        }

        /**
         * The base send runs first, so the outgoing event always comes before any reply. The reply
         * is then stamped with the sent frame's sequence number so it pairs with the request, and
         * is delivered later from the replies thread. Example: a RHAHostStartupReady sent as
         * sequence 5 gets its RHAStartupSyncRequest back as sequence 5.
         */
        @Override
        public byte sendMessage(ARHAFrame frame, boolean ackRequired) {
            super.sendMessage(frame, ackRequired);
            ARHAFrame reply = module.apply(frame);
            if (reply != null) {
                reply.setFrameSequence(frame.getFrameSequence());
                replies.execute(() -> receiveMessage(reply));
            }
            return frame.getFrameSequence();
        }

        /**
         * Records the frame handed over for writing; nothing reaches a wire. The cast relies on
         * sendMessage always wrapping an ARHAFrame.
         */
        @Override
        protected void transmit(WriteObject wObj) {
            sent.add((ARHAFrame) wObj.frame);
        }

        List<Class<?>> sentClasses() {
            return sent.stream().map(Object::getClass).collect(Collectors.toList());
        }
    }

    @AfterAll
    static void stop() {
        MANAGER.shutdown();
    }

    private static Document parse(InputStream xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
    }

    private static Document parse(String xml) throws Exception {
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Scripts only the startup handshake. RHAHostStartupReady is answered with a
     * RHAStartupSyncRequest carrying the given running and configuration states,
     * RHAStartupSyncComplete is answered with a SUCCESS status, and every other frame gets no
     * reply.
     */
    private static Function<ARHAFrame, ARHAFrame> startingModule(ConcreteRunningStateEnum running, ConcreteConfigurationStateEnum configuration) {
        return frame -> {
            if (frame instanceof RHAHostStartupReady) {
                RHAStartupSyncRequest request = new RHAStartupSyncRequest();
                request.setRunningState(new RunningStateEnum(running.getCode()));
                request.setConfigurationState(new ConfigurationStateEnum(configuration.getCode()));
                return request;
            }
            if (frame instanceof RHAStartupSyncComplete) {
                RHAStatusResponse status = new RHAStatusResponse();
                status.setStatus(new StatusEnum(StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()));
                return status;
            }
            return null;
        };
    }

    /**
     * Builds the startup dialogue from the coordinator.xml resource with a no-op callback, runs
     * it, and waits at most 20 seconds. A dialogue that never finishes fails the test with a
     * TimeoutException instead of hanging.
     */
    private ConfigurationRecord startup(ModuleEnd module) throws Exception {
        Document coordinator = parse(getClass().getResourceAsStream("/device_configuration/coordinator.xml"));
        ConfigurationRecord record = builder.startupConfiguration(null, module, coordinator, r -> { });
        return MANAGER.submit(record).get(20, TimeUnit.SECONDS);
    }

    @Test
    void factoryDefaultModuleGetsDeviceTypeEndpointAndAttributesFromCoordinatorXml() throws Exception {
        // STARTING_UP together with FACTORY_DEFAULT makes the builder write the full
        // configuration.
        ModuleEnd module = new ModuleEnd(startingModule(ConcreteRunningStateEnum.STARTING_UP, ConcreteConfigurationStateEnum.FACTORY_DEFAULT));
        assertEquals(DialogueStatusEnum.SUCCESS, startup(module).status);

        List<Class<?>> sent = module.sentClasses();
        // The handshake comes first, then the device type, a clear of existing endpoints, and the
        // endpoint itself.
        assertEquals(List.of(RHAHostStartupReady.class, RHADeviceTypeWrite.class, RHAClearEndpointConfig.class, RHAAddEndpoint.class),
                sent.subList(0, 4));
        // one attribute frame per server and client cluster, then the passthrough and the sync complete
        assertEquals(Collections.nCopies(9, RHAAddAttributesToCluster.class), sent.subList(4, 13));
        // Taking the sublist up to sent.size() also proves that nothing follows the sync complete:
        // 4 + 9 + 2 gives exactly 15 frames.
        assertEquals(List.of(RHARegisterCommandsPassThru.class, RHAStartupSyncComplete.class), sent.subList(13, sent.size()));
        // Index 3 is the RHAAddEndpoint checked above, and its values come from coordinator.xml.
        RHAAddEndpoint endpoint = (RHAAddEndpoint) module.sent.get(3);
        assertEquals(0x0104, endpoint.getProfileID().getValue());
        assertEquals(0x0007, endpoint.getDeviceID().getValue());
        assertEquals(6, endpoint.getClientClusterList().getElementCount());
    }

    @Test
    void alreadyRunningModuleGetsOnlySyncComplete() throws Exception {
        // Even though FACTORY_DEFAULT is reported, an ALREADY_RUNNING module gets no configuration
        // frames, only the handshake.
        ModuleEnd module = new ModuleEnd(startingModule(ConcreteRunningStateEnum.ALREADY_RUNNING, ConcreteConfigurationStateEnum.FACTORY_DEFAULT));
        assertEquals(DialogueStatusEnum.SUCCESS, startup(module).status);
        assertEquals(List.of(RHAHostStartupReady.class, RHAStartupSyncComplete.class), module.sentClasses());
    }

    @Test
    void configurationReadBackIsPresentAndACombinedInterface() throws Exception {
        // Answers each read request the builder makes. The result describes endpoint 1 with one
        // server cluster 0x0000, which holds one attribute 0x0000.
        ModuleEnd module = new ModuleEnd(frame -> {
            if (frame instanceof RHADeviceTypeRequest) {
                // An unset response, which the read-back turns into reducedFunctionDevice=false.
                return new RHADeviceTypeResponse();
            } else if (frame instanceof RHAEndpointListRequest) {
                RHAEndpointListResponse response = new RHAEndpointListResponse();
                response.setEndpointIDList(new ZigBeeArray<>(UInt8.class, 1, List.of(new UInt8((short) 1))));
                return response;
            } else if (frame instanceof RHAEndpointDescriptorRequest) {
                RHAEndpointDescriptorResponse response = new RHAEndpointDescriptorResponse();
                response.setProfileID(new UInt16(0x0104));
                response.setDeviceID(new UInt16(0x0007));
                response.setServerClusterList(new ZigBeeArray<>(ClusterID.class, 1, List.of(new ClusterID(0x0000))));
                return response;
            } else if (frame instanceof RHAAttributeListRequest) {
                RHAAttributeListResponse response = new RHAAttributeListResponse();
                response.setAttributeList(new ZigBeeArray<>(AttributeID.class, 1, List.of(new AttributeID(0x0000))));
                return response;
            } else if (frame instanceof RHAAttributeRequest) {
                RHAAttributeResponse response = new RHAAttributeResponse();
                // A UInt8 value, which the read-back records under the standard ZCL type code 0x20
                // for an unsigned 8-bit integer.
                response.setAttribute(new AnyType(new UInt8((short) 3)));
                // Only bit 0 is set, and the read-back turns this into readable="true".
                response.setAttributePropertyBitmask(new Bitmap8(new byte[]{1}));
                return response;
            }
            return null;
        });
        // Unlike startupConfiguration, which takes the connection directly, readConfiguration
        // takes the connection wrapped in a DeviceConnectionInfo.
        ReadConfigurationRecord record = builder.readConfiguration(null, new DeviceConnectionInfo(module), r -> { });
        assertEquals(DialogueStatusEnum.SUCCESS, MANAGER.submit(record).get(20, TimeUnit.SECONDS).status);

        Document doc = record.configDoc;
        assertTrue(ConfigurationUtil.isConfigurationPresent(doc));
        assertTrue(ConfigurationUtil.isCombinedInterface(ConfigurationUtil.getDeviceConfigFromConfigDocument(doc)));
        Element deviceType = (Element) doc.getElementsByTagName("deviceType").item(0);
        assertEquals("false", deviceType.getElementsByTagName("reducedFunctionDevice").item(0).getTextContent());
        Element attribute = (Element) doc.getElementsByTagName("attribute").item(0);
        assertEquals("0x20", attribute.getAttribute("type"));
        assertEquals("true", attribute.getAttribute("readable"));
    }

    @Test
    void malformedConfigurationRaisesConfigurationParseException() throws Exception {
        ModuleEnd module = new ModuleEnd(frame -> null);
        Document noDeviceType = parse("<deviceConfig><endpoint id=\"1\" profileId=\"0x0104\" deviceId=\"7\" deviceVersion=\"0\"/></deviceConfig>");
        // The exception is thrown while the dialogue is being built, so nothing is ever submitted.
        assertThrows(ConfigurationParseException.class, () -> builder.startupConfiguration(null, module, noDeviceType, r -> { }));
        // Has a deviceType, but its passthrough uses clusterSide "both", which the builder
        // rejects.
        Document badPassthrough = parse("<deviceConfig><deviceType/>"
                + "<commandPassthrough endpointId=\"1\" clusterId=\"0x0500\" clusterSide=\"both\"/></deviceConfig>");
        assertThrows(ConfigurationParseException.class, () -> builder.startupConfiguration(null, module, badPassthrough, r -> { }));
        // Both failures happened before any frame reached transmit.
        assertTrue(module.sent.isEmpty());
    }
}
