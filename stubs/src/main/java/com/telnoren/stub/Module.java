/*
 * Answers host frames from ZigBee module state kept in this object. receive looks up the handler
 * that on registered for the frame's exact class, or answers UNSUPPORTED. Handlers answer through
 * reply, status and error, which copy the host frame's sequence number, while send numbers frames
 * from the module's own counter; all of them hand frames to out. Delayed work such as start-up,
 * forming, leaving and scans runs on one daemon timer thread through later, holding this object's
 * lock, so it does not overlap the synchronized handlers. The constructor resets network state
 * with leave, registers the handlers, then creates the LocalBootloader.
 */
package com.telnoren.stub;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.diagnostics.RHALatencyRequest;
import com.telnoren.serial.rha.diagnostics.RHALatencyResponse;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanComplete;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanRequest;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanResponse;
import com.telnoren.serial.rha.networkcomissioning.RHAFormNetwork;
import com.telnoren.serial.rha.networkcomissioning.RHALeaveNetwork;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkFormation;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusRequest;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkSteering;
import com.telnoren.serial.rha.networkcomissioning.RHAPermitJoin;
import com.telnoren.serial.rha.securityconfig.RHAAddDeviceByInstallCode;
import com.telnoren.serial.rha.securityconfig.RHAClearTrustCenterInstallCodes;
import com.telnoren.serial.rha.securityconfig.RHATrustCenterSecurityPolicyRequest;
import com.telnoren.serial.rha.securityconfig.RHATrustCenterSecurityPolicyResponse;
import com.telnoren.serial.rha.securityconfig.RHATrustCenterSecurityPolicyWrite;
import com.telnoren.serial.rha.utility.RHAError;
import com.telnoren.serial.rha.utility.RHAHostStartupReady;
import com.telnoren.serial.rha.utility.RHAModuleInfoRequest;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;
import com.telnoren.serial.rha.utility.RHAReset;
import com.telnoren.serial.rha.utility.RHARestoreDefaults;
import com.telnoren.serial.rha.utility.RHASerialACKConfigRequest;
import com.telnoren.serial.rha.utility.RHASerialACKConfigResponse;
import com.telnoren.serial.rha.utility.RHASerialACKConfigWrite;
import com.telnoren.serial.rha.utility.RHAStartupSyncComplete;
import com.telnoren.serial.rha.utility.RHAStartupSyncRequest;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAddAttributesToCluster;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAddEndpoint;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeReportPassthroughControl;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeWrite;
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
import com.telnoren.serial.types.ConfigurationStateEnum.ConcreteConfigurationStateEnum;
import com.telnoren.serial.types.ConfigurationStateEnum;
import com.telnoren.serial.types.DeviceTypeEnum.ConcreteDeviceTypeEnum;
import com.telnoren.serial.types.DeviceTypeEnum;
import com.telnoren.serial.types.DirectOrIndirectEnum.ConcreteDirectOrIndirectEnum;
import com.telnoren.serial.types.DirectOrIndirectEnum;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.Int8;
import com.telnoren.serial.types.LatencyResponseRecord;
import com.telnoren.serial.types.LatencyStatusEnum.ConcreteLatencyStatusEnum;
import com.telnoren.serial.types.LatencyStatusEnum;
import com.telnoren.serial.types.NetworkStateEnum.ConcreteNetworkStateEnum;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.RunningStateEnum.ConcreteRunningStateEnum;
import com.telnoren.serial.types.RunningStateEnum;
import com.telnoren.serial.types.ScanStatusEnum.ConcreteScanStatusEnum;
import com.telnoren.serial.types.ScanStatusEnum;
import com.telnoren.serial.types.SerialAckConfigEnum.ConcreteSerialAckConfigEnum;
import com.telnoren.serial.types.SerialAckConfigEnum;
import com.telnoren.serial.types.StatusEnum.ConcreteStatusEnum;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of the module stand-in (not shipped): the state of one ZigBee module and its answers to
 * the host's frames, computed from what the host sent and what the module holds.
 * <p>
 * A host frame that has its own response frame gets that response under the host frame's
 * sequence number, preceded by a SUCCESS {@link RHAStatusResponse} while serial ACK is on. A host
 * frame that is a command gets one {@link RHAStatusResponse} with its outcome. Frames the module
 * sends of its own accord carry the module's own sequence numbers. Handlers are registered per
 * frame class with {@link #on}, so more of them can be added.
 */
public class Module {

    private static final Logger LOG = LoggerFactory.getLogger(Module.class);
    /** The time the module takes to start up, and to form or leave a network or scan. */
    static final int STARTUP_MS = 200;
    static final int NETWORK_MS = 500;
    /** The permit-join time that network steering opens. */
    static final int STEERING_SECONDS = 180;

    private final Consumer<ARHAFrame> out;
    private final Map<Class<?>, Consumer<ARHAFrame>> handlers = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "module-stand-in-timer");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();
    private byte sequence;

    private boolean serialAck;
    private boolean running;
    /** The module's own node: its endpoints, clusters, attributes and command passthrough. */
    public final Node local;
    private boolean deviceTypeWritten;
    private int deviceFunctionType;
    private int sleepy;
    private int attributePassthroughControl;

    private byte networkState;
    private int channel;
    private int panId;
    private byte[] extendedPanId;
    private long permitJoinUntil;
    private boolean requireJoinByInstallCode;
    private boolean requireKeyExchange;
    private final Map<String, byte[]> installCodes = new LinkedHashMap<>();
    /** The other nodes on the module's network, by node id. */
    public final Map<Integer, Node> nodes = new ConcurrentHashMap<>();
    /** Takes a new image for the module from the host. */
    public final LocalBootloader bootloader;

    public Module(byte[] eui64, Consumer<ARHAFrame> out) {
        this.out = out;
        local = new Node(eui64);
        leave();

        on(RHAStatusResponse.class, f -> { });
        on(RHASerialACKConfigRequest.class, f -> {
            RHASerialACKConfigResponse r = new RHASerialACKConfigResponse();
            r.setSerialConfig(new SerialAckConfigEnum((byte) (serialAck ? 1 : 0)));
            reply(f, r);
        });
        on(RHASerialACKConfigWrite.class, f -> {
            serialAck = f.getSerialConfig().getValue() == ConcreteSerialAckConfigEnum.SERIAL_ACK_ENABLED.getCode();
            status(f, ConcreteStatusEnum.SUCCESS);
        });
        on(RHAHostStartupReady.class, f -> startUp());
        on(RHAReset.class, f -> {
            running = false;
            startUp();
        });
        on(RHARestoreDefaults.class, f -> {
            running = false;
            deviceTypeWritten = false;
            deviceFunctionType = 0;
            sleepy = 0;
            local.endpoints.clear();
            attributePassthroughControl = 0;
            leave();
            requireJoinByInstallCode = false;
            requireKeyExchange = false;
            installCodes.clear();
            startUp();
        });
        on(RHAStartupSyncComplete.class, f -> {
            running = true;
            status(f, ConcreteStatusEnum.SUCCESS);
        });
        on(RHAModuleInfoRequest.class, f -> {
            RHAModuleInfoResponse r = new RHAModuleInfoResponse();
            r.setEUI64(new IEEEAddress(local.eui64.clone()));
            reply(f, r);
        });

        on(RHADeviceTypeWrite.class, f -> {
            if (!locked(f)) {
                deviceTypeWritten = true;
                deviceFunctionType = f.getDeviceFunctionType().getValue();
                sleepy = f.getSleepy().getValue();
                status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        on(RHADeviceTypeRequest.class, f -> {
            RHADeviceTypeResponse r = new RHADeviceTypeResponse();
            r.setDeviceFunctionType(new UInt8((short) deviceFunctionType));
            r.setSleepy(new UInt8((short) sleepy));
            reply(f, r);
        });
        on(RHAClearEndpointConfig.class, f -> {
            if (!locked(f)) {
                local.endpoints.clear();
                status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        on(RHAAddEndpoint.class, f -> {
            if (!locked(f)) {
                int id = f.getEndpointID().getValue();
                local.endpoints.put(id, new Node.Endpoint(id, f.getProfileID().getValue(), f.getDeviceID().getValue(),
                        f.getDeviceVersion().getValue(), clusterIds(f.getServerClusterList()), clusterIds(f.getClientClusterList())));
                status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        on(RHAAddAttributesToCluster.class, f -> {
            Map<Integer, Node.Attribute> attributes = locked(f) ? null : attributes(f, f.getEndpointID(), f.getClusterID(), f.getClusterServerClient());
            if (attributes != null) {
                for (AttributeDefinition d : f.getAttributeDefinitionList().getValue()) {
                    attributes.put(d.getAttributeId().getValue(),
                            new Node.Attribute((byte) d.getAttributeType().getValue(), d.getAttributePropertyBitmask().getValue()[0]));
                }
                status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        on(RHARegisterCommandsPassThru.class, f -> {
            if (!locked(f) && attributes(f, f.getEndpointID(), f.getClusterID(), f.getClusterServerClient()) != null) {
                List<Integer> commands = new ArrayList<>();
                f.getCommandIDsList().getValue().forEach(c -> commands.add((int) c.getValue()));
                local.endpoints.get((int) f.getEndpointID().getValue()).passthrough
                        .put(Node.Endpoint.key(f.getClusterID().getValue(), f.getClusterServerClient().getValue()), commands);
                status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        on(RHAAttributeWrite.class, f -> {
            Node.Attribute a = attribute(f, f.getEndpointID(), f.getClusterID(), f.getClusterServerClient(), f.getAttributeID());
            if (a != null && a.type != f.getAttribute().getBytes()[0]) {
                status(f, ConcreteStatusEnum.INVALID_DATA_TYPE);
            } else if (a != null) {
                a.value = f.getAttribute();
                status(f, ConcreteStatusEnum.SUCCESS);
            }
        });
        on(RHAAttributeReportPassthroughControl.class, f -> attributePassthroughControl = f.getAttributePassthroughControl().getValue());
        on(RHAEndpointListRequest.class, f -> {
            List<UInt8> ids = new ArrayList<>();
            local.endpoints.keySet().forEach(id -> ids.add(new UInt8(id.shortValue())));
            RHAEndpointListResponse r = new RHAEndpointListResponse();
            r.setEndpointIDList(new ZigBeeArray<>(UInt8.class, 1, ids));
            reply(f, r);
        });
        on(RHAEndpointDescriptorRequest.class, f -> {
            Node.Endpoint e = local.endpoints.get((int) f.getEndpointID().getValue());
            if (e == null) {
                status(f, ConcreteStatusEnum.ENDPOINT_NOT_FOUND);
                return;
            }
            RHAEndpointDescriptorResponse r = new RHAEndpointDescriptorResponse();
            r.setProfileID(new UInt16(e.profileId));
            r.setDeviceID(new UInt16(e.deviceId));
            r.setDeviceVersion(new UInt8((short) e.deviceVersion));
            r.setServerClusterList(clusterList(e.serverClusters));
            r.setClientClusterList(clusterList(e.clientClusters));
            reply(f, r);
        });
        on(RHAAttributeListRequest.class, f -> {
            Map<Integer, Node.Attribute> attributes = attributes(f, f.getEndpointID(), f.getClusterID(), f.getClusterServerClient());
            if (attributes != null) {
                List<AttributeID> ids = new ArrayList<>();
                attributes.keySet().forEach(id -> ids.add(new AttributeID(id)));
                RHAAttributeListResponse r = new RHAAttributeListResponse();
                r.setAttributeList(new ZigBeeArray<>(AttributeID.class, 1, ids));
                reply(f, r);
            }
        });
        on(RHAAttributeRequest.class, f -> {
            Node.Attribute a = attribute(f, f.getEndpointID(), f.getClusterID(), f.getClusterServerClient(), f.getAttributeID());
            if (a != null) {
                RHAAttributeResponse r = new RHAAttributeResponse();
                r.setAttribute(a.value);
                r.setAttributePropertyBitmask(new Bitmap8(new byte[] {a.properties}));
                reply(f, r);
            }
        });

        on(RHANetworkStatusRequest.class, f -> reply(f, networkStatus()));
        on(RHAFormNetwork.class, f -> form(f, f.getChannelMask().getValue(), f.getAutoOptions().isBitSet(0) ? null : f.getShortPANID().getValue(),
                f.getAutoOptions().isBitSet(1) ? null : f.getExtendedPANID().getValue()));
        on(RHANetworkFormation.class, f -> form(f, new byte[] {0, (byte) 0xF8, (byte) 0xFF, 0x07}, null, null));
        on(RHALeaveNetwork.class, f -> {
            status(f, networkUp() ? ConcreteStatusEnum.SUCCESS : ConcreteStatusEnum.INVALID_CALL);
            if (networkUp()) {
                later(NETWORK_MS, () -> {
                    leave();
                    send(networkStatus());
                });
            }
        });
        on(RHAPermitJoin.class, f -> permitJoin(f, f.getJoinDuration().getValue()));
        on(RHANetworkSteering.class, f -> permitJoin(f, STEERING_SECONDS));
        on(RHANetworkScanRequest.class, f -> {
            status(f, ConcreteStatusEnum.SUCCESS);
            // The module hears its own network, when there is one on a channel asked for.
            boolean heard = networkUp() && f.getChannelMask().isBitSet(channel);
            later(NETWORK_MS, () -> {
                if (heard) {
                    RHANetworkScanResponse r = new RHANetworkScanResponse();
                    r.setChannel(new UInt8((short) channel));
                    r.setShortPANID(new PanId(le16(panId)));
                    r.setExtendedPANID(new ExtendedPanId(extendedPanId.clone()));
                    r.setPermittingJoining(bool(permitJoinTime() > 0));
                    r.setLQI(new UInt8((short) 255));
                    r.setRSSI(new Int8((short) 0));
                    send(r);
                }
                RHANetworkScanComplete done = new RHANetworkScanComplete();
                done.setScanStatus(new ScanStatusEnum(ConcreteScanStatusEnum.SCAN_COMPLETED_SUCCESSFULLY.getCode()));
                send(done);
            });
        });
        on(RHALatencyRequest.class, f -> {
            Node node = nodes.get(toInt(f.getDestinationNodeID().getValue()));
            LatencyResponseRecord record = new LatencyResponseRecord();
            record.setLatencyStatus(new LatencyStatusEnum((node == null ? ConcreteLatencyStatusEnum.TIMED_OUT : ConcreteLatencyStatusEnum.SUCCESS).getCode()));
            if (node != null) {
                // About 10 ms a hop, each way.
                record.setLatency(new UInt16(20 * node.hops));
                record.setDirectorIndirect(new DirectOrIndirectEnum((node.hops == 1 ? ConcreteDirectOrIndirectEnum.DIRECT : ConcreteDirectOrIndirectEnum.INDIRECT).getCode()));
                record.setLastHopLQI(new UInt8((short) node.lqi));
                record.setLastHopRSSI(new Int8((short) node.rssi));
            }
            RHALatencyResponse r = new RHALatencyResponse();
            r.setTargetNodeID(new NodeId(f.getDestinationNodeID().getValue().clone()));
            r.setLatencyRecord(record);
            reply(f, r);
        });

        on(RHATrustCenterSecurityPolicyRequest.class, f -> {
            RHATrustCenterSecurityPolicyResponse r = new RHATrustCenterSecurityPolicyResponse();
            r.setRequireJoinByInstallCode(bool(requireJoinByInstallCode));
            r.setRequireKeyExchange(bool(requireKeyExchange));
            reply(f, r);
        });
        on(RHATrustCenterSecurityPolicyWrite.class, f -> {
            requireJoinByInstallCode = f.getRequireJoinByInstallCode().getValue();
            requireKeyExchange = f.getRequireKeyExchange().getValue();
            status(f, ConcreteStatusEnum.SUCCESS);
        });
        on(RHAAddDeviceByInstallCode.class, f -> {
            byte[] code = f.getInstallCode().getValue();
            // An install code is 6, 8, 12 or 16 bytes followed by its 2-byte CRC.
            if (Arrays.asList(8, 10, 14, 18).contains(code.length)) {
                installCodes.put(f.getEUI64().toString(), code);
                status(f, ConcreteStatusEnum.SUCCESS);
            } else {
                status(f, ConcreteStatusEnum.INVALID_DATA);
            }
        });
        on(RHAClearTrustCenterInstallCodes.class, f -> {
            installCodes.clear();
            status(f, ConcreteStatusEnum.SUCCESS);
        });
        bootloader = new LocalBootloader(this);
    }

    /**
     * Makes the handler answer frames of this class in place of the one before, which is
     * returned.
     */
    public synchronized <T extends ARHAFrame> Consumer<ARHAFrame> on(Class<T> type, Consumer<T> handler) {
        return handlers.put(type, f -> handler.accept(type.cast(f)));
    }

    /** Answers a frame from the host; a frame the module does not know gets UNSUPPORTED. */
    public synchronized void receive(ARHAFrame frame) {
        LOG.debug("Module received {}", frame.getClass().getSimpleName());
        Consumer<ARHAFrame> handler = handlers.get(frame.getClass());
        if (handler != null) {
            handler.accept(frame);
        } else {
            status(frame, ConcreteStatusEnum.UNSUPPORTED);
        }
    }

    /** Sends a frame of the module's own accord, under the module's next frame sequence number. */
    public synchronized void send(ARHAFrame frame) {
        frame.setFrameSequence(sequence++);
        out.accept(frame);
    }

    /** Answers a host frame with its response frame. */
    public synchronized void reply(ARHAFrame request, ARHAFrame response) {
        if (serialAck) {
            status(request, ConcreteStatusEnum.SUCCESS);
        }
        response.setFrameSequence(request.getFrameSequence());
        out.accept(response);
    }

    /** Answers a host frame with an error, in place of its status. */
    public synchronized void error(ARHAFrame request, RHAError error) {
        error.setFrameSequence(request.getFrameSequence());
        out.accept(error);
    }

    /** Answers a host frame with a status. */
    public synchronized void status(ARHAFrame request, ConcreteStatusEnum status) {
        RHAStatusResponse response = new RHAStatusResponse();
        response.setStatus(new StatusEnum(status.getCode()));
        response.setFrameSequence(request.getFrameSequence());
        out.accept(response);
    }

    /** Runs a task on the module after a delay. */
    public void later(int ms, Runnable task) {
        timer.schedule(() -> {
            synchronized (this) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOG.error("Module task failed", e);
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    /** Sends the start-up sync request once the module is up, as at power-up or after a reset. */
    public void startUp() {
        later(STARTUP_MS, () -> {
            RHAStartupSyncRequest r = new RHAStartupSyncRequest();
            r.setRunningState(new RunningStateEnum((running ? ConcreteRunningStateEnum.ALREADY_RUNNING : ConcreteRunningStateEnum.STARTING_UP).getCode()));
            ConcreteConfigurationStateEnum state = !local.endpoints.isEmpty() ? ConcreteConfigurationStateEnum.FULLY_CONFIGURED
                    : deviceTypeWritten ? ConcreteConfigurationStateEnum.NEEDS_ENDPOINT_CONFIGURATION : ConcreteConfigurationStateEnum.FACTORY_DEFAULT;
            r.setConfigurationState(new ConfigurationStateEnum(state.getCode()));
            send(r);
        });
    }

    public void stop() {
        timer.shutdownNow();
    }

    public synchronized boolean networkUp() {
        return networkState == ConcreteNetworkStateEnum.NETWORK_UP.getCode();
    }

    /** The seconds permit join stays open. */
    public synchronized int permitJoinTime() {
        return (int) Math.max(0, (permitJoinUntil - System.currentTimeMillis() + 999) / 1000);
    }

    public synchronized RHANetworkStatusResponse networkStatus() {
        RHANetworkStatusResponse r = new RHANetworkStatusResponse();
        r.setNetworkState(new NetworkStateEnum(networkState));
        r.setZigBeeDeviceType(new DeviceTypeEnum((networkUp() ? ConcreteDeviceTypeEnum.COORDINATOR : ConcreteDeviceTypeEnum.UNKNOWN).getCode()));
        r.setChannel(new UInt8((short) channel));
        r.setNodeID(new NodeId(le16(local.nodeId)));
        r.setShortPANID(new PanId(le16(panId)));
        r.setExtendedPANID(new ExtendedPanId(extendedPanId.clone()));
        r.setPermitJoinTime(new UInt8((short) permitJoinTime()));
        return r;
    }

    /**
     * Forms a network as the coordinator on the first channel of the mask, with the PAN ids given,
     * or chosen ones where they are null: a random PAN id and the module's EUI64.
     */
    private void form(ARHAFrame f, byte[] channelMask, byte[] pan, byte[] extendedPan) {
        int first = 11;
        while (first <= 26 && (channelMask[first / 8] & 1 << first % 8) == 0) {
            first++;
        }
        if (networkState != ConcreteNetworkStateEnum.NETWORK_DOWN.getCode() || first > 26) {
            status(f, networkState != ConcreteNetworkStateEnum.NETWORK_DOWN.getCode() ? ConcreteStatusEnum.INVALID_CALL : ConcreteStatusEnum.INVALID_DATA);
            return;
        }
        networkState = ConcreteNetworkStateEnum.FORMING.getCode();
        channel = first;
        panId = pan == null ? 1 + random.nextInt(0xFFFE) : toInt(pan);
        extendedPanId = extendedPan == null ? local.eui64.clone() : extendedPan.clone();
        status(f, ConcreteStatusEnum.SUCCESS);
        later(NETWORK_MS, () -> {
            networkState = ConcreteNetworkStateEnum.NETWORK_UP.getCode();
            local.nodeId = 0x0000;
            send(networkStatus());
        });
    }

    /** Leaves the network, and with it the nodes on it. */
    private void leave() {
        networkState = ConcreteNetworkStateEnum.NETWORK_DOWN.getCode();
        channel = 0xFF;
        panId = 0xFFFF;
        extendedPanId = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
        local.nodeId = 0xFFFE;
        permitJoinUntil = 0;
        nodes.clear();
    }

    private void permitJoin(ARHAFrame f, int seconds) {
        if (networkUp()) {
            permitJoinUntil = System.currentTimeMillis() + seconds * 1000L;
        }
        status(f, networkUp() ? ConcreteStatusEnum.SUCCESS : ConcreteStatusEnum.INVALID_CALL);
    }

    /** The endpoint configuration is taken only while the module starts up. */
    private boolean locked(ARHAFrame f) {
        if (running) {
            status(f, ConcreteStatusEnum.ENDPOINT_CONFIGURATION_LOCKED);
        }
        return running;
    }

    /** The attributes of a local cluster side, or null after answering that there is none. */
    private Map<Integer, Node.Attribute> attributes(ARHAFrame f, UInt8 endpointId, ClusterID clusterId, UInt8 side) {
        Node.Endpoint e = local.endpoints.get((int) endpointId.getValue());
        Map<Integer, Node.Attribute> attributes = e == null ? null : e.attributes(clusterId.getValue(), side.getValue());
        if (attributes == null) {
            status(f, e == null ? ConcreteStatusEnum.ENDPOINT_NOT_FOUND : ConcreteStatusEnum.CLUSTER_NOT_FOUND);
        }
        return attributes;
    }

    private Node.Attribute attribute(ARHAFrame f, UInt8 endpointId, ClusterID clusterId, UInt8 side, AttributeID attributeId) {
        Map<Integer, Node.Attribute> attributes = attributes(f, endpointId, clusterId, side);
        Node.Attribute a = attributes == null ? null : attributes.get(attributeId.getValue());
        if (attributes != null && a == null) {
            status(f, ConcreteStatusEnum.NO_ENTRY_FOUND);
        }
        return a;
    }

    private static List<Integer> clusterIds(ZigBeeArray<ClusterID> clusters) {
        List<Integer> ids = new ArrayList<>();
        clusters.getValue().forEach(c -> ids.add(c.getValue()));
        return ids;
    }

    private static ZigBeeArray<ClusterID> clusterList(List<Integer> ids) {
        List<ClusterID> clusters = new ArrayList<>();
        ids.forEach(id -> clusters.add(new ClusterID(id)));
        return new ZigBeeArray<>(ClusterID.class, 1, clusters);
    }

    private static com.telnoren.serial.types.Boolean bool(boolean b) {
        com.telnoren.serial.types.Boolean v = new com.telnoren.serial.types.Boolean();
        v.setValue(b);
        return v;
    }

    /** Two bytes, low byte first, as node ids and PAN ids go on the wire. */
    private static byte[] le16(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8)};
    }

    private static int toInt(byte[] le16) {
        return (le16[0] & 0xFF) | (le16[1] & 0xFF) << 8;
    }
}
