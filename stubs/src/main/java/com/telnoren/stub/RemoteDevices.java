package com.telnoren.stub;

import com.telnoren.serial.MMBParser;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkSteering;
import com.telnoren.serial.rha.networkcomissioning.RHAPermitJoin;
import com.telnoren.serial.rha.networkcomissioning.RHATrustCenterDeviceUpdate;
import com.telnoren.serial.rha.otabootload.RHAOTAImageBlockResponse;
import com.telnoren.serial.rha.otabootload.RHAOTAImageNotification;
import com.telnoren.serial.rha.otabootload.RHAOTAQueryNextImageResponse;
import com.telnoren.serial.rha.otabootload.RHAOTAUpgradeEndResponse;
import com.telnoren.serial.rha.zclmessages.RHASendZCLBroadcast;
import com.telnoren.serial.rha.zclmessages.RHASendZCLMulticast;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.rha.zclmessages.RHAZCLAPSAcknowledgement;
import com.telnoren.serial.rha.zclmessages.RHAZCLPassthroughMessage;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseTimeout;
import com.telnoren.serial.rha.zclmessages.RHAZCLSendStatus;
import com.telnoren.serial.rha.zdomessages.RHASendZDOBroadcast;
import com.telnoren.serial.rha.zdomessages.RHASendZDOUnicast;
import com.telnoren.serial.rha.zdomessages.RHAZDOAPSAcknowledgement;
import com.telnoren.serial.rha.zdomessages.RHAZDODeviceAnnounceReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseTimeout;
import com.telnoren.serial.rha.zdomessages.RHAZDOSendStatus;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeReportPassthroughControl;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.DeviceUpdateEventEnum;
import com.telnoren.serial.types.DeviceUpdateEventEnum.ConcreteDeviceUpdateEventEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.StatusEnum.ConcreteStatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * Part of the module stand-in (not shipped): the remote devices on the module's network, chosen
 * when the stand-in starts. They join while the module permits joining and stay until they are
 * told to leave. The module carries the host's ZDO and ZCL frames to them and their answers back:
 * the send status with the transaction sequence number it gave the request, then the APS
 * acknowledgement and the response the request asks for, or a response timeout when no answer
 * comes. What the devices send of their own accord (reports, IAS zone and OTA client requests)
 * reaches the host as the module passes it on.
 */
public class RemoteDevices {

    /** The time a device takes to answer, the time the module waits for an answer, and between joins. */
    static final int ANSWER_MS = 20;
    static final int TIMEOUT_MS = 1500;
    static final int JOIN_MS = 300;
    /** The APS acknowledgement status when none came back. */
    static final int DELIVERY_FAILED = 0x66;
    static final int ZDP_DEVICE_NOT_FOUND = 0x81;
    /** Send status: the network is down. */
    static final int INVALID_CALL = 0x01;

    final Module module;
    public final List<RemoteDevice> devices = new ArrayList<>();
    private final Random random = new Random();
    private int transaction = random.nextInt(256);
    private int attributePassthroughControl;

    public RemoteDevices(Module module, List<String> kinds) {
        this.module = module;
        for (String kind : kinds) {
            byte[] eui64 = new byte[8];
            random.nextBytes(eui64);
            RemoteDevice d = RemoteDevice.create(kind.trim().toLowerCase(), eui64, this);
            d.lqi = 240 - 20 * devices.size();
            d.rssi = -40 - 5 * devices.size();
            devices.add(d);
        }
        after(RHAPermitJoin.class, f -> join());
        after(RHANetworkSteering.class, f -> join());
        after(RHAAttributeReportPassthroughControl.class, f -> attributePassthroughControl = f.getAttributePassthroughControl().getValue());
        module.on(RHASendZDOUnicast.class, f -> zdo(f, f.getDestinationNodeID(), f.getZDOCommandID(), f.getOptions(), f.getTransactionSequenceNumber(), f.getPayload(), -1));
        module.on(RHASendZDOBroadcast.class, f -> zdo(f, null, f.getZDOCommandID(), f.getOptions(), f.getTransactionSequenceNumber(), f.getPayload(),
                0xFF00 | f.getBroadcastAddress().getValue()));
        module.on(RHASendZCLUnicast.class, f -> {
            int t = sent(f, false, f.getOptions(), f.getTransactionSequenceNumber());
            RemoteDevice d = device(f.getDestinationNodeID());
            Node.Endpoint e = d == null ? null : d.endpoints.get((int) f.getDestinationEndpoint().getValue());
            if (t >= 0) {
                List<RHAZCLResponseReceived> answers = new ArrayList<>();
                if (e != null) {
                    answer(answers, d, e, f.getClusterID(), f.getLocalEndpoint(), f.getFrameControl(), f.getCommandID(), f.getPayload(), true, t);
                } else if (node(toInt(f.getDestinationNodeID().getValue())) == module.local) {
                    // The module's own endpoints refuse a cluster they lack, as any node does.
                    Node.Endpoint l = module.local.endpoints.get((int) f.getDestinationEndpoint().getValue());
                    int side = (f.getFrameControl().getValue()[0] & 0x08) != 0 ? 0 : 1;
                    if (l != null && !l.hasCluster(f.getClusterID().getValue(), side)) {
                        answers.add(zclFrame(module.local, l, f.getLocalEndpoint().getValue(), f.getClusterID().getValue(), new RemoteDevice.Answer(
                                side == 1 ? 0x18 : 0x10, RemoteDevice.DEFAULT_RESPONSE, new byte[] {(byte) f.getCommandID().getValue(), (byte) RemoteDevice.UNSUPPORTED_CLUSTER}), t));
                    }
                }
                if (f.getOptions().isBitSet(1)) {
                    module.later(d == null ? TIMEOUT_MS : ANSWER_MS, () -> module.send(zclAck(d == null ? DELIVERY_FAILED : 0, t)));
                }
                answers(f.getOptions(), t, answers, true);
                reportLater(d);
            }
        });
        module.on(RHASendZCLMulticast.class, f -> many(f, f.getOptions(), f.getTransactionSequenceNumber(), f.getClusterID(), f.getLocalEndpoint(),
                f.getFrameControl(), f.getCommandID(), f.getPayload(), (d, e) -> d.groups.getOrDefault(e.id, Map.of()).containsKey(f.getGroupID().getValue())));
        module.on(RHASendZCLBroadcast.class, f -> many(f, f.getOptions(), f.getTransactionSequenceNumber(), f.getClusterID(), f.getLocalEndpoint(),
                f.getFrameControl(), f.getCommandID(), f.getPayload(), (d, e) -> reaches(toInt(f.getBroadcastAddress().getValue()), d)
                        && (f.getDestinationEndpoint().getValue() == 0xFF || f.getDestinationEndpoint().getValue() == e.id)));
        // The host's OTA server responses get no status; its image notify does.
        module.on(RHAOTAImageNotification.class, f -> {
            module.status(f, ConcreteStatusEnum.SUCCESS);
            RemoteDevice d = device(f.getNodeId());
            if (d != null && d.otaClient() && Arrays.equals(d.eui64, f.getEUI64().getValue())) {
                module.later(ANSWER_MS, d::otaQuery);
            }
        });
        module.on(RHAOTAQueryNextImageResponse.class, f -> {
            RemoteDevice d = device(f.getNodeId());
            if (d != null) {
                module.later(ANSWER_MS, () -> d.otaOffer(f));
            }
        });
        module.on(RHAOTAImageBlockResponse.class, f -> {
            RemoteDevice d = device(f.getNodeId());
            if (d != null) {
                d.otaBlock(f);
            }
        });
        module.on(RHAOTAUpgradeEndResponse.class, f -> {
            RemoteDevice d = device(f.getNodeId());
            if (d != null) {
                d.otaUpgrade(f);
            }
        });
        module.later(1000, this::tick);
    }

    /** Lets the module's own handler of a frame class run first, then this one. */
    @SuppressWarnings("unchecked")
    private <T extends ARHAFrame> void after(Class<T> type, Consumer<T> then) {
        Consumer<ARHAFrame>[] before = new Consumer[1];
        before[0] = module.on(type, f -> {
            before[0].accept(f);
            then.accept(f);
        });
    }

    /** The devices on the network now. */
    public List<RemoteDevice> joined() {
        return devices.stream().filter(d -> module.nodes.get(d.nodeId) == d).toList();
    }

    /** While permit join is open, each device that is off the network and not told to leave joins. */
    private void join() {
        int delay = 0;
        for (RemoteDevice d : devices) {
            module.later(delay += JOIN_MS, () -> {
                if (module.permitJoinTime() > 0 && !d.left && module.nodes.get(d.nodeId) != d) {
                    do {
                        d.nodeId = 1 + random.nextInt(0xFFF6);
                    } while (module.nodes.containsKey(d.nodeId));
                    module.nodes.put(d.nodeId, d);
                    module.send(deviceUpdate(d, ConcreteDeviceUpdateEventEnum.MAC_ASSOCIATION));
                    RHAZDODeviceAnnounceReceived announce = new RHAZDODeviceAnnounceReceived();
                    announce.setNodeID(new NodeId(le16(d.nodeId)));
                    announce.setEUI64(new IEEEAddress(d.eui64.clone()));
                    announce.setCapability(new Bitmap8(new byte[] {(byte) d.capability}));
                    module.send(announce);
                }
            });
        }
    }

    /** A device told to leave goes once it has answered, and the module tells the host so. */
    void leave(RemoteDevice d) {
        module.later(2 * ANSWER_MS, () -> {
            if (module.nodes.remove(d.nodeId, d)) {
                d.left = true;
                module.send(deviceUpdate(d, ConcreteDeviceUpdateEventEnum.NETWORK_LEAVE));
            }
        });
    }

    private static RHATrustCenterDeviceUpdate deviceUpdate(Node d, ConcreteDeviceUpdateEventEnum event) {
        RHATrustCenterDeviceUpdate u = new RHATrustCenterDeviceUpdate();
        u.setNodeID(new NodeId(le16(d.nodeId)));
        u.setEUI64(new IEEEAddress(d.eui64.clone()));
        u.setDeviceUpdateEvent(new DeviceUpdateEventEnum(event.getCode()));
        return u;
    }

    /**
     * Answers a host frame with its send status and returns the transaction sequence number the
     * module gave it (the host's own when the options ask for that), or -1 when it was not sent.
     */
    private int sent(ARHAFrame f, boolean zdo, Bitmap8 options, UInt8 requested) {
        int status = module.networkUp() ? 0 : INVALID_CALL;
        int t = options.isBitSet(0) ? requested.getValue() : (transaction = (transaction + 1) & 0xFF);
        if (zdo) {
            RHAZDOSendStatus s = new RHAZDOSendStatus();
            s.setSendStatus(new UInt8((short) status));
            s.setTransactionSequenceNumber(new UInt8((short) t));
            module.reply(f, s);
        } else {
            RHAZCLSendStatus s = new RHAZCLSendStatus();
            s.setStatus(new UInt8((short) status));
            s.setTransactionSequenceNumber(new UInt8((short) t));
            module.reply(f, s);
        }
        return status == 0 ? t : -1;
    }

    /**
     * A ZDO request to one node, or to every node a broadcast reaches (the module included); a
     * request about one node is answered by that node alone.
     */
    private void zdo(ARHAFrame f, NodeId to, UInt16 commandId, Bitmap8 options, UInt8 requested, OctetString request, int broadcast) {
        int t = sent(f, true, options, requested);
        if (t < 0) {
            return;
        }
        int command = commandId.getValue();
        byte[] p = request.getValue();
        Node target = to == null ? null : node(toInt(to.getValue()));
        List<Node> responders = new ArrayList<>();
        if (to == null) {
            responders.add(module.local);
            responders.addAll(joined());
            responders.removeIf(n -> !reaches(broadcast, n) || about(command) && n.nodeId != RemoteDevice.le(p, 0, 2));
        } else if (target != null) {
            responders.add(target);
        }
        if (options.isBitSet(1) && to != null) {
            module.later(target == null ? TIMEOUT_MS : ANSWER_MS, () -> {
                RHAZDOAPSAcknowledgement ack = new RHAZDOAPSAcknowledgement();
                ack.setStatus(new UInt8((short) (target == null ? DELIVERY_FAILED : 0)));
                ack.setTransactionSequenceNumber(new UInt8((short) t));
                module.send(ack);
            });
        }
        boolean answered = false;
        for (Node n : responders) {
            byte[] answer = zdo(n, command, p);
            if (answer != null && options.isBitSet(2)) {
                answered = true;
                module.later(ANSWER_MS, () -> {
                    RHAZDOResponseReceived r = new RHAZDOResponseReceived();
                    r.setSenderNodeID(new NodeId(le16(n.nodeId)));
                    r.setZDOCommandID(new UInt16(command | 0x8000));
                    r.setTransactionSequenceNumber(new UInt8((short) t));
                    r.setPayload(octets(answer));
                    module.send(r);
                });
            }
        }
        if (options.isBitSet(2) && (to == null || !answered)) {
            module.later(TIMEOUT_MS, () -> {
                RHAZDOResponseTimeout r = new RHAZDOResponseTimeout();
                r.setTransactionSequenceNumber(new UInt8((short) t));
                module.send(r);
            });
        }
    }

    /** A ZDO request that names the node it is about in its first two bytes. */
    private static boolean about(int command) {
        return command == 0x0001 || command == 0x0002 || command == 0x0004 || command == 0x0005;
    }

    /** A node's answer to a ZDO request, status first, from what it holds. */
    private byte[] zdo(Node n, int command, byte[] p) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        if (about(command)) {
            Node a = node(RemoteDevice.le(p, 0, 2));
            Node.Endpoint e = a == null || command != 0x0004 ? null : a.endpoints.get(p[2] & 0xFF);
            int status = a == null ? ZDP_DEVICE_NOT_FOUND : command == 0x0004 && e == null
                    ? ((p[2] & 0xFF) == 0 || (p[2] & 0xFF) > 240 ? RemoteDevice.ZDP_INVALID_EP : 0x83) : 0;
            r.write(status);
            if (command == 0x0001) {
                r.writeBytes(a == null ? new byte[8] : a.eui64);
            }
            r.writeBytes(new byte[] {p[0], p[1]});
            if (status != 0) {
                return r.toByteArray();
            }
            if (command == 0x0002) {
                // Node descriptor: logical type, 2.4 GHz band, MAC capability, manufacturer code,
                // buffer and transfer sizes, server mask, descriptor capability.
                r.writeBytes(new byte[] {(byte) type(a), 0x40, (byte) (a instanceof RemoteDevice ? ((RemoteDevice) a).capability : 0x8F)});
                RemoteDevice.write(r, RemoteDevice.MANUFACTURER_CODE, 2);
                r.writeBytes(new byte[] {0x52, 0x52, 0x00, 0x00, 0x00, 0x52, 0x00, 0x00});
            } else if (command == 0x0004) {
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                d.write(e.id);
                RemoteDevice.write(d, e.profileId, 2);
                RemoteDevice.write(d, e.deviceId, 2);
                d.write(e.deviceVersion);
                for (List<Integer> clusters : List.of(e.serverClusters, e.clientClusters)) {
                    d.write(clusters.size());
                    clusters.forEach(c -> RemoteDevice.write(d, c, 2));
                }
                r.write(d.size());
                r.writeBytes(d.toByteArray());
            } else if (command == 0x0005) {
                r.write(a.endpoints.size());
                a.endpoints.keySet().forEach(r::write);
            }
            return r.toByteArray();
        }
        if (command == 0x0031) {
            // LQI table: the other nodes on the network, three entries a response, 22 bytes each.
            List<Node> neighbours = new ArrayList<>(joined());
            if (n != module.local) {
                neighbours.add(0, module.local);
            }
            neighbours.remove(n);
            int start = p[0] & 0xFF, count = Math.max(0, Math.min(3, neighbours.size() - start));
            r.writeBytes(new byte[] {0, (byte) neighbours.size(), (byte) start, (byte) count});
            for (Node o : neighbours.subList(start, start + count)) {
                r.writeBytes(module.networkStatus().getExtendedPANID().getValue());
                r.writeBytes(o.eui64);
                RemoteDevice.write(r, o.nodeId, 2);
                int rxOnWhenIdle = type(o) == 2 ? 0 : 1, relationship = n == module.local ? 1 : o == module.local ? 0 : 2;
                r.writeBytes(new byte[] {(byte) (type(o) | rxOnWhenIdle << 2 | relationship << 4), 0x02, (byte) (o == module.local ? 0 : 1), (byte) o.lqi});
            }
            return r.toByteArray();
        }
        byte[] answer = n instanceof RemoteDevice ? ((RemoteDevice) n).zdo(command, p) : null;
        return answer != null ? answer : new byte[] {(byte) RemoteDevice.ZDP_NOT_SUPPORTED};
    }

    /** A multicast or broadcast: every endpoint it reaches takes it. */
    private void many(ARHAFrame f, Bitmap8 options, UInt8 requested, ClusterID cluster, UInt8 localEndpoint, Bitmap8 frameControl, UInt8 command,
            OctetString payload, BiPredicate<RemoteDevice, Node.Endpoint> reached) {
        int t = sent(f, false, options, requested);
        if (t >= 0) {
            List<RHAZCLResponseReceived> answers = new ArrayList<>();
            for (RemoteDevice d : joined()) {
                for (Node.Endpoint e : d.endpoints.values()) {
                    if (reached.test(d, e)) {
                        answer(answers, d, e, cluster, localEndpoint, frameControl, command, payload, false, t);
                    }
                }
                reportLater(d);
            }
            answers(options, t, answers, false);
        }
    }

    /** Hands a ZCL frame to a device endpoint and keeps its answer as a response to the host. */
    private static void answer(List<RHAZCLResponseReceived> answers, RemoteDevice d, Node.Endpoint e, ClusterID cluster, UInt8 localEndpoint,
            Bitmap8 frameControl, UInt8 command, OctetString payload, boolean unicast, int t) {
        RemoteDevice.Answer a = d.zcl(e, cluster.getValue(), frameControl.getValue()[0], command.getValue(), payload.getValue(), unicast, localEndpoint.getValue());
        if (a != null) {
            answers.add(zclFrame(d, e, localEndpoint.getValue(), cluster.getValue(), a, t));
        }
    }

    /**
     * Sends the devices' ZCL answers back as responses when the host asked for them; a unicast
     * without an answer, and every multicast and broadcast, ends with a response timeout.
     */
    private void answers(Bitmap8 options, int t, List<RHAZCLResponseReceived> answers, boolean unicast) {
        if (!options.isBitSet(2)) {
            return;
        }
        answers.forEach(a -> module.later(ANSWER_MS, () -> module.send(a)));
        if (!unicast || answers.isEmpty()) {
            module.later(TIMEOUT_MS, () -> {
                RHAZCLResponseTimeout r = new RHAZCLResponseTimeout();
                r.setTransactionSequenceNumber(new UInt8((short) t));
                module.send(r);
            });
        }
    }

    /**
     * Passes on a ZCL frame a device sends of its own accord: as a passthrough message when it is
     * an attribute report and attribute report passthrough is on, or when the module endpoint it
     * goes to has the command registered for passthrough; else as a received ZCL message.
     * Without a given module endpoint, the first with the cluster's other side takes it.
     */
    void toModule(RemoteDevice d, Node.Endpoint e, int cluster, RemoteDevice.Answer a, int localEndpoint) {
        int side = (a.frameControl & 0x08) != 0 ? 0 : 1;
        Node.Endpoint local = module.local.endpoints.values().stream().filter(l -> localEndpoint < 0 ? l.hasCluster(cluster, side) : l.id == localEndpoint)
                .findFirst().orElse(module.local.endpoints.values().stream().findFirst().orElse(null));
        if (module.nodes.get(d.nodeId) != d || local == null) {
            return;
        }
        List<Integer> registered = local.passthrough.get(Node.Endpoint.key(cluster, side));
        boolean passthrough = (a.frameControl & 0x01) == 0 && a.command == RemoteDevice.REPORT_ATTRIBUTES
                ? attributePassthroughControl != 0 : registered != null && (registered.isEmpty() || registered.contains(a.command));
        RHAZCLResponseReceived frame = zclFrame(d, e, local.id, cluster, a, transaction = (transaction + 1) & 0xFF);
        if (passthrough) {
            // The passthrough message has the fields of the received message, in the same order.
            byte[] b = frame.getBytes();
            module.send(new RHAZCLPassthroughMessage((byte) 0, Arrays.copyOfRange(b, MMBParser.HEADER_LENGTH, b.length - 1)));
        } else {
            module.send(frame);
        }
    }

    private static RHAZCLResponseReceived zclFrame(Node d, Node.Endpoint e, int localEndpoint, int cluster, RemoteDevice.Answer a, int t) {
        RHAZCLResponseReceived r = new RHAZCLResponseReceived();
        r.setSourceNodeID(new NodeId(le16(d.nodeId)));
        r.setSourceEndpoint(new UInt8((short) e.id));
        r.setLocalEndpoint(new UInt8((short) localEndpoint));
        r.setClusterID(new ClusterID(cluster));
        r.setEncryptionLevel(new UInt8((short) 0));
        r.setFrameControl(new Bitmap8(new byte[] {(byte) a.frameControl}));
        r.setManufacturerCode(new UInt16(0));
        r.setTransactionSequenceNumber(new UInt8((short) t));
        r.setCommandID(new UInt8((short) a.command));
        r.setPayload(octets(a.payload));
        return r;
    }

    private static RHAZCLAPSAcknowledgement zclAck(int status, int t) {
        RHAZCLAPSAcknowledgement ack = new RHAZCLAPSAcknowledgement();
        ack.setStatus(new UInt8((short) status));
        ack.setTransactionSequenceNumber(new UInt8((short) t));
        return ack;
    }

    /** Sends the reports that came due after a frame, once its answers are out. */
    private void reportLater(RemoteDevice d) {
        if (d != null) {
            module.later(2 * ANSWER_MS, d::report);
        }
    }

    /** Once a second: the reports that came due with time. */
    private void tick() {
        joined().forEach(RemoteDevice::report);
        try {
            module.later(1000, this::tick);
        } catch (RejectedExecutionException e) {
            // The stand-in has stopped.
        }
    }

    /**
     * A one-word command from a person at the devices: alarm (flips the IAS zone's alarm),
     * toggle (the light's switch), warmer and cooler (half a degree at the thermostat),
     * identify (the light's identify button, 60 s), join (the join button of devices that left).
     * Returns what happened.
     */
    public String command(String word) {
        StringBuilder done = new StringBuilder();
        synchronized (module) {
            for (RemoteDevice d : devices) {
                boolean on = module.nodes.get(d.nodeId) == d;
                if ("alarm".equals(word) && d.kind.equals("iaszone") && on) {
                    d.alarm();
                    done.append(d.kind).append(" zone status ").append(d.get(RemoteDevice.IAS_ZONE, 0x0002)).append('\n');
                } else if ("toggle".equals(word) && d.kind.equals("light") && on) {
                    d.set(RemoteDevice.ON_OFF, 0x0000, 1 - d.get(RemoteDevice.ON_OFF, 0x0000));
                    done.append(d.kind).append(" on/off ").append(d.get(RemoteDevice.ON_OFF, 0x0000)).append('\n');
                } else if (("warmer".equals(word) || "cooler".equals(word)) && d.kind.equals("thermostat") && on) {
                    d.set(RemoteDevice.THERMOSTAT, 0x0000, d.get(RemoteDevice.THERMOSTAT, 0x0000) + ("warmer".equals(word) ? 50 : -50));
                    done.append(d.kind).append(" local temperature ").append(d.get(RemoteDevice.THERMOSTAT, 0x0000) / 100.0).append('\n');
                } else if ("identify".equals(word) && d.kind.equals("light") && on) {
                    d.identify(60);
                    done.append(d.kind).append(" identifying for 60 s\n");
                } else if ("join".equals(word) && d.left) {
                    d.left = false;
                    done.append(d.kind).append(" joins when permit join is open\n");
                } else {
                    continue;
                }
                reportLater(d);
            }
            if ("join".equals(word)) {
                join();
            }
        }
        return done.length() > 0 ? done.toString().trim() : "No device on the network takes '" + word + "'; the commands are alarm, toggle, warmer, cooler, identify, join";
    }

    /** The node with this node id: the module itself, or a device on its network. */
    private Node node(int nodeId) {
        return module.networkUp() && nodeId == module.local.nodeId ? module.local : module.nodes.get(nodeId);
    }

    private RemoteDevice device(NodeId nodeId) {
        Node n = module.nodes.get(toInt(nodeId.getValue()));
        return n instanceof RemoteDevice ? (RemoteDevice) n : null;
    }

    /** Broadcast addresses: 0xFFFF every node, 0xFFFD those awake when idle, 0xFFFC the routers. */
    private static boolean reaches(int address, Node n) {
        return address == 0xFFFF || address == 0xFFFD && type(n) != 2 || address == 0xFFFC && type(n) != 2;
    }

    /** 0 coordinator, 1 router, 2 end device. */
    private static int type(Node n) {
        return n instanceof RemoteDevice ? ((RemoteDevice) n).logicalType : 0;
    }

    private static OctetString octets(byte[] b) {
        OctetString o = new OctetString();
        o.setValue(b);
        return o;
    }

    static byte[] le16(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8)};
    }

    private static int toInt(byte[] le16) {
        return (le16[0] & 0xFF) | (le16[1] & 0xFF) << 8;
    }
}
