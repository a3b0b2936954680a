package com.telnoren.stub;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.ZigBeeInformationServiceProvider;
import belrarix.zigbee.zcl.ZCLDataType;
import com.telnoren.serial.rha.otabootload.RHAOTAImageBlockRequest;
import com.telnoren.serial.rha.otabootload.RHAOTAImageBlockResponse;
import com.telnoren.serial.rha.otabootload.RHAOTAQueryNextImageRequest;
import com.telnoren.serial.rha.otabootload.RHAOTAQueryNextImageResponse;
import com.telnoren.serial.rha.otabootload.RHAOTAUpgradeEndRequest;
import com.telnoren.serial.rha.otabootload.RHAOTAUpgradeEndResponse;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;
import com.telnoren.serial.types.ZCLStatusEnum.ConcreteZCLStatusEnum;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Part of the module stand-in (not shipped): one simulated remote device (a dimmable light, a
 * thermostat or an IAS zone sensor) with one endpoint whose clusters carry the attributes the
 * cluster library data gives. It keeps its attribute values, bindings, groups and reporting
 * configuration, and computes its answers to ZDO and ZCL frames from them, laid out as the
 * ZigBee specification lays them out. The light also runs an OTA upgrade client.
 */
public class RemoteDevice extends Node {

    static final int PROFILE_HOME_AUTOMATION = 0x0104;
    static final int MANUFACTURER_CODE = 0x1234;
    static final int OTA_IMAGE_TYPE = 0x0001;
    static final long FIRST_FILE_VERSION = 0x01000000L;
    static final int BASIC = 0x0000, POWER = 0x0001, IDENTIFY = 0x0003, GROUPS = 0x0004, ON_OFF = 0x0006, LEVEL = 0x0008,
            OTA = 0x0019, THERMOSTAT = 0x0201, FAN = 0x0202, IAS_ZONE = 0x0500;
    static final int DEFAULT_RESPONSE = 0x0B, REPORT_ATTRIBUTES = 0x0A;
    static final int UNSUPPORTED_CLUSTER = 0xC3;
    static final int GROUP_CAPACITY = 8;
    static final int BINDING_CAPACITY = 16;
    static final int ZDP_INVALID_EP = 0x82, ZDP_NOT_SUPPORTED = 0x84, ZDP_NO_ENTRY = 0x88, ZDP_TABLE_FULL = 0x8C;

    public final String kind;
    /** 1 for a router, 2 for an end device, as the node descriptor and the neighbour table give it. */
    final int logicalType;
    /** The MAC capability flags of its device announce. */
    final int capability;
    private final RemoteDevices network;
    /** Told to leave: it stays off the network until someone presses its join button. */
    boolean left;
    /** Bind request payloads, which are binding table entries as they stand. */
    final List<byte[]> bindings = new ArrayList<>();
    /** Group id to name, by endpoint. */
    public final Map<Integer, Map<Integer, String>> groups = new LinkedHashMap<>();
    final List<Reporting> reportings = new ArrayList<>();
    private long identifyUntil;
    /** The OTA client's image offer being downloaded, and the image so far. */
    private RHAOTAQueryNextImageResponse offer;
    private ByteArrayOutputStream image;

    RemoteDevice(String kind, byte[] eui64, int logicalType, int capability, RemoteDevices network) {
        super(eui64);
        this.kind = kind;
        this.logicalType = logicalType;
        this.capability = capability;
        this.network = network;
    }

    /** Makes a device of this kind, with the values a new one of its kind starts with. */
    static RemoteDevice create(String kind, byte[] eui64, RemoteDevices network) {
        RemoteDevice d;
        switch (kind) {
            case "light":
                d = new RemoteDevice(kind, eui64, 1, 0x8E, network);
                d.endpoint(0x0101, List.of(BASIC, IDENTIFY, GROUPS, ON_OFF, LEVEL), List.of(OTA));
                d.set(ON_OFF, 0x0000, 1);
                d.set(ON_OFF, 0x4000, 1);
                d.set(LEVEL, 0x0000, 254);
                d.set(LEVEL, 0x0011, 0xFF);
                d.setClient(OTA, 0x0002, FIRST_FILE_VERSION);
                d.setClient(OTA, 0x0004, 0xFFFFFFFFL);
                d.setClient(OTA, 0x0007, MANUFACTURER_CODE);
                d.setClient(OTA, 0x0008, OTA_IMAGE_TYPE);
                break;
            case "thermostat":
                d = new RemoteDevice(kind, eui64, 1, 0x8E, network);
                d.endpoint(0x0301, List.of(BASIC, THERMOSTAT, FAN), List.of());
                int[][] values = {{0x0000, 2100}, {0x0003, 700}, {0x0004, 3000}, {0x0005, 1600}, {0x0006, 3200}, {0x0011, 2600},
                        {0x0012, 2000}, {0x0013, 2600}, {0x0014, 1600}, {0x0015, 700}, {0x0016, 3000}, {0x0017, 1600},
                        {0x0018, 3200}, {0x0019, 25}, {0x001B, 4}, {0x001C, 4}};
                for (int[] v : values) {
                    d.set(THERMOSTAT, v[0], v[1]);
                }
                d.set(FAN, 0x0000, 5);
                d.set(FAN, 0x0001, 2);
                break;
            case "iaszone":
                d = new RemoteDevice(kind, eui64, 2, 0x80, network);
                d.endpoint(0x0402, List.of(BASIC, POWER, IAS_ZONE), List.of());
                d.set(POWER, 0x0020, 30);
                d.set(POWER, 0x0021, 200);
                d.set(POWER, 0x0033, 2);
                d.set(POWER, 0x0034, 15);
                d.set(IAS_ZONE, 0x0001, 0x000D);
                d.set(IAS_ZONE, 0x0011, 0xFF);
                d.set(IAS_ZONE, 0x0012, 2);
                break;
            default:
                throw new IllegalArgumentException("Unknown device '" + kind + "'; the stand-in knows light, thermostat and iaszone");
        }
        d.set(BASIC, 0x0000, 3);
        d.set(BASIC, 0x0001, 1);
        d.set(BASIC, 0x0002, 2);
        d.set(BASIC, 0x0003, 1);
        byte[] name = ("Stand-in " + kind).getBytes(StandardCharsets.US_ASCII);
        d.value(BASIC, 1, 0x0004).value.setBytes(concat(new byte[] {0x42, (byte) name.length}, name));
        d.refresh();
        return d;
    }

    /** Endpoint 1 with these clusters, each with the attributes of its side in the cluster library data. */
    private void endpoint(int deviceId, List<Integer> server, List<Integer> client) {
        Node.Endpoint e = new Node.Endpoint(1, PROFILE_HOME_AUTOMATION, deviceId, 1, server, client);
        endpoints.put(e.id, e);
        ZigBeeInformationService library = ZigBeeInformationServiceProvider.getInstance().getZigBeeInformationService();
        for (int side = 0; side < 2; side++) {
            for (int cluster : side == 1 ? server : client) {
                Map<Integer, Node.Attribute> attributes = e.attributes(cluster, side);
                for (belrarix.zigbee.Attribute a : library.getCluster(new ClusterID(cluster)).map(c -> c.getAttributes()).orElse(List.of())) {
                    if (a.getClusterSide().getCode() == side) {
                        attributes.put(a.getAttributeID().getValue(), new Node.Attribute(a.getType().getTypeID(), a.getPropertyBitmask().getValue()[0]));
                    }
                }
            }
        }
    }

    Node.Endpoint endpoint() {
        return endpoints.get(1);
    }

    Node.Attribute value(int cluster, int side, int id) {
        return endpoint().attributes(cluster, side).get(id);
    }

    /** Sets a fixed-length server attribute from a number, low byte first. */
    public void set(int cluster, int id, long v) {
        set(value(cluster, 1, id), v);
    }

    private void setClient(int cluster, int id, long v) {
        set(value(cluster, 0, id), v);
    }

    private static void set(Node.Attribute a, long v) {
        byte[] b = a.value.getBytes().clone();
        for (int i = 1; i < b.length; i++, v >>= 8) {
            b[i] = (byte) v;
        }
        a.value.setBytes(b);
    }

    /** A fixed-length server attribute as a number, signed for the signed integer types. */
    public long get(int cluster, int id) {
        return number(value(cluster, 1, id).value.getBytes());
    }

    /** A fixed-length client attribute as a number. */
    public long getClient(int cluster, int id) {
        return number(value(cluster, 0, id).value.getBytes());
    }

    private static long number(byte[] b) {
        long v = 0;
        for (int i = b.length - 1; i >= 1; i--) {
            v = v << 8 | (b[i] & 0xFF);
        }
        int bits = 8 * (b.length - 1);
        return b[0] >= 0x28 && b[0] <= 0x2F && bits < 64 ? v << (64 - bits) >> (64 - bits) : v;
    }

    boolean identifying() {
        return identifyUntil > System.currentTimeMillis();
    }

    void identify(int seconds) {
        identifyUntil = System.currentTimeMillis() + seconds * 1000L;
        refresh();
    }

    /** Brings the attributes that follow from others up to date. */
    void refresh() {
        if (endpoint().hasCluster(IDENTIFY, 1)) {
            set(IDENTIFY, 0x0000, Math.max(0, (identifyUntil - System.currentTimeMillis() + 999) / 1000));
        }
        if (endpoint().hasCluster(THERMOSTAT, 1)) {
            long mode = get(THERMOSTAT, 0x001C), t = get(THERMOSTAT, 0x0000);
            boolean heat = mode == 4 || mode == 1 && t < get(THERMOSTAT, 0x0012);
            boolean cool = mode == 3 || mode == 1 && t > get(THERMOSTAT, 0x0011);
            set(THERMOSTAT, 0x001E, heat ? 4 : cool ? 3 : 0);
        }
    }

    /** The answer to a ZCL frame: its frame control, command and payload. */
    static final class Answer {
        int frameControl;
        final int command;
        final byte[] payload;

        Answer(int frameControl, int command, byte[] payload) {
            this.frameControl = frameControl;
            this.command = command;
            this.payload = payload;
        }
    }

    /** An outcome that is only a status, which a default response carries if one is due. */
    private static Answer status(int status) {
        return new Answer(-1, status, null);
    }

    /**
     * Takes one ZCL frame for an endpoint and returns the device's answer, or null when it sends
     * none: a default response goes to a unicast only, and on success only when not disabled.
     */
    Answer zcl(Node.Endpoint e, int cluster, int frameControl, int command, byte[] p, boolean unicast, int localEndpoint) {
        int side = (frameControl & 0x08) != 0 ? 0 : 1;
        boolean specific = (frameControl & 0x01) != 0;
        refresh();
        Answer a;
        try {
            a = !e.hasCluster(cluster, side) ? status(UNSUPPORTED_CLUSTER)
                    : (frameControl & 0x04) != 0 ? status((specific ? ConcreteZCLStatusEnum.UNSUPPORTED_MANUFACTURER_CLUSTER_COMMAND
                            : ConcreteZCLStatusEnum.UNSUPPORTED_MANUFACTURER_GENERAL_COMMAND).getCode())
                    : specific ? specific(e, cluster, side, command, p) : general(e, cluster, side, command, p, localEndpoint);
        } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
            a = status(ConcreteZCLStatusEnum.MALFORMED_COMMAND.getCode());
        }
        refresh();
        int direction = side == 1 ? 0x08 : 0;
        if (a == null || a.frameControl >= 0) {
            if (a != null) {
                a.frameControl |= direction | 0x10;
            }
            return a;
        }
        if (!unicast || command == DEFAULT_RESPONSE || a.command == 0 && (frameControl & 0x10) != 0) {
            return null;
        }
        return new Answer(direction | 0x10, DEFAULT_RESPONSE, new byte[] {(byte) command, (byte) a.command});
    }

    private Answer general(Node.Endpoint e, int cluster, int side, int command, byte[] p, int localEndpoint) {
        Map<Integer, Node.Attribute> attributes = e.attributes(cluster, side);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        switch (command) {
            case 0x00: // read attributes
                for (int i = 0; i + 1 < p.length; i += 2) {
                    int id = le(p, i, 2);
                    Node.Attribute a = attributes.get(id);
                    write(r, id, 2);
                    r.write(a == null ? ConcreteZCLStatusEnum.UNSUPPORTED_ATTRIBUTE.getCode() : 0);
                    if (a != null) {
                        r.writeBytes(a.value.getBytes());
                    }
                }
                return new Answer(0, 0x01, r.toByteArray());
            case 0x02: // write attributes
            case 0x03: // write attributes undivided
            case 0x05: // write attributes, no response
                List<Object[]> writes = new ArrayList<>();
                boolean failed = false;
                for (int i = 0; i < p.length; ) {
                    int id = le(p, i, 2);
                    byte[] v = Arrays.copyOfRange(p, i + 2, i + 2 + new AnyType().getTypeLength(p, i + 2));
                    i += 2 + v.length;
                    Node.Attribute a = attributes.get(id);
                    int status = (a == null ? ConcreteZCLStatusEnum.UNSUPPORTED_ATTRIBUTE : (a.properties & 2) == 0 ? ConcreteZCLStatusEnum.READ_ONLY
                            : a.type != v[0] ? ConcreteZCLStatusEnum.INVALID_DATA_TYPE : ConcreteZCLStatusEnum.SUCCESS).getCode();
                    failed |= status != 0;
                    writes.add(new Object[] {id, v, status});
                }
                for (Object[] w : writes) {
                    if ((int) w[2] == 0 && !(failed && command == 0x03)) {
                        attributes.get((int) w[0]).value.setBytes((byte[]) w[1]);
                        written(cluster, (int) w[0], (byte[]) w[1]);
                    } else if ((int) w[2] != 0) {
                        r.write((int) w[2]);
                        write(r, (int) w[0], 2);
                    }
                }
                return command == 0x05 ? null : new Answer(0, 0x04, failed ? r.toByteArray() : new byte[1]);
            case 0x06: // configure reporting
                for (int i = 0; i < p.length; ) {
                    int direction = p[i], id = le(p, i + 1, 2);
                    i += 3;
                    int status = 0;
                    if (direction == 0) {
                        int type = p[i] & 0xFF, min = le(p, i + 1, 2), max = le(p, i + 3, 2);
                        ZCLDataType t = ZCLDataType.getInstance((short) type);
                        int size = t != null && t.isAnalog() ? t.getDataTypeSize() : 0;
                        long change = size > 0 ? le(p, i + 5, size) : 0;
                        i += 5 + size;
                        Node.Attribute a = attributes.get(id);
                        status = (a == null ? ConcreteZCLStatusEnum.UNSUPPORTED_ATTRIBUTE : (a.properties & 4) == 0 ? ConcreteZCLStatusEnum.UNREPORTABLE_ATTRIBUTE
                                : (a.type & 0xFF) != type ? ConcreteZCLStatusEnum.INVALID_DATA_TYPE : ConcreteZCLStatusEnum.SUCCESS).getCode();
                        if (status == 0) {
                            reportings.remove(reporting(e.id, cluster, side, id));
                            if (max != 0xFFFF) {
                                reportings.add(new Reporting(e.id, cluster, side, id, min, max, change, localEndpoint));
                            }
                        }
                    } else {
                        i += 2;
                    }
                    if (status != 0) {
                        r.write(status);
                        r.write(direction);
                        write(r, id, 2);
                    }
                }
                return new Answer(0, 0x07, r.size() > 0 ? r.toByteArray() : new byte[1]);
            case 0x08: // read reporting configuration
                for (int i = 0; i + 2 < p.length; i += 3) {
                    int direction = p[i], id = le(p, i + 1, 2);
                    Node.Attribute a = attributes.get(id);
                    Reporting rep = reporting(e.id, cluster, side, id);
                    int status = a == null ? ConcreteZCLStatusEnum.UNSUPPORTED_ATTRIBUTE.getCode() : (a.properties & 4) == 0
                            ? ConcreteZCLStatusEnum.UNREPORTABLE_ATTRIBUTE.getCode() : direction != 0 || rep == null ? ConcreteZCLStatusEnum.NOT_FOUND.getCode() : 0;
                    r.write(status);
                    r.write(direction);
                    write(r, id, 2);
                    if (status == 0) {
                        r.write(a.type);
                        write(r, rep.min, 2);
                        write(r, rep.max, 2);
                        ZCLDataType t = ZCLDataType.getInstance(a.type);
                        if (t != null && t.isAnalog()) {
                            write(r, rep.change, t.getDataTypeSize());
                        }
                    }
                }
                return new Answer(0, 0x09, r.toByteArray());
            case 0x0C: // discover attributes
            case 0x15: // discover attributes extended
                NavigableSet<Integer> ids = new TreeSet<>(attributes.keySet()).tailSet(le(p, 0, 2), true);
                int max = p[2] & 0xFF;
                r.write(ids.size() <= max ? 1 : 0);
                for (int id : ids.stream().limit(max).toList()) {
                    write(r, id, 2);
                    r.write(attributes.get(id).type);
                    if (command == 0x15) {
                        r.write(attributes.get(id).properties & 7);
                    }
                }
                return new Answer(0, command + 1, r.toByteArray());
            case DEFAULT_RESPONSE:
                if (cluster == OTA && (p[0] & 0xFF) == 0x06) {
                    otaReset();
                }
                return null;
            default:
                return status(ConcreteZCLStatusEnum.UNSUPPORTED_GENERAL_COMMAND.getCode());
        }
    }

    /** The effects of an attribute written over the air. */
    private void written(int cluster, int id, byte[] v) {
        if (cluster == IDENTIFY && id == 0x0000) {
            identify((int) number(v));
        }
        if (cluster == IAS_ZONE && id == 0x0010 && number(v) != 0) {
            network.module.later(RemoteDevices.ANSWER_MS * 3, () -> {
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                write(r, get(IAS_ZONE, 0x0001), 2);
                write(r, MANUFACTURER_CODE, 2);
                network.toModule(this, endpoint(), IAS_ZONE, new Answer(0x09, 0x01, r.toByteArray()), -1);
            });
        }
    }

    private Answer specific(Node.Endpoint e, int cluster, int side, int command, byte[] p) {
        int ok = ConcreteZCLStatusEnum.SUCCESS.getCode();
        switch (cluster << 1 | side) {
            case IDENTIFY << 1 | 1:
                if (command == 0x00) {
                    identify(le(p, 0, 2));
                    return status(ok);
                } else if (command == 0x01) {
                    return identifying() ? new Answer(1, 0x00, Arrays.copyOfRange(value(IDENTIFY, 1, 0).value.getBytes(), 1, 3)) : null;
                }
                break;
            case GROUPS << 1 | 1:
                return groups(e, command, p);
            case ON_OFF << 1 | 1:
                if (command <= 0x02) {
                    set(ON_OFF, 0x0000, command == 0x02 ? 1 - get(ON_OFF, 0x0000) : command);
                    return status(ok);
                }
                break;
            case LEVEL << 1 | 1:
                if (command == 0x00 || command == 0x04) {
                    int level = Math.min(p[0] & 0xFF, 254);
                    set(LEVEL, 0x0000, level);
                    if (command == 0x04) {
                        set(ON_OFF, 0x0000, level > 0 ? 1 : 0);
                    }
                    return status(ok);
                } else if (command == 0x03 || command == 0x07) {
                    return status(ok);
                }
                break;
            case THERMOSTAT << 1 | 1:
                if (command == 0x00) {
                    // Setpoint raise/lower: mode 0 heat, 1 cool, 2 both; the amount in steps of 0.1 degrees.
                    for (int id : p[0] == 0 ? new int[] {0x0012} : p[0] == 1 ? new int[] {0x0011} : new int[] {0x0011, 0x0012}) {
                        int limit = id == 0x0012 ? 0x0015 : 0x0017;
                        set(THERMOSTAT, id, Math.max(get(THERMOSTAT, limit), Math.min(get(THERMOSTAT, limit + 1), get(THERMOSTAT, id) + 10 * p[1])));
                    }
                    return status(ok);
                }
                break;
            case IAS_ZONE << 1 | 1:
                if (command == 0x00) {
                    // Zone enroll response: the response code, then the zone id.
                    if (p[0] == 0) {
                        set(IAS_ZONE, 0x0000, 1);
                        set(IAS_ZONE, 0x0011, p[1] & 0xFF);
                    }
                    return status(ok);
                }
                break;
            case OTA << 1:
                if (command == 0x05) {
                    otaBlockStatus(p);
                    return null;
                }
                break;
            default:
                break;
        }
        return status(ConcreteZCLStatusEnum.UNSUPPORTED_CLUSTER_COMMAND.getCode());
    }

    private Answer groups(Node.Endpoint e, int command, byte[] p) {
        Map<Integer, String> g = groups.computeIfAbsent(e.id, k -> new LinkedHashMap<>());
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        int id = p.length >= 2 ? le(p, 0, 2) : -1;
        switch (command) {
            case 0x00: // add group
            case 0x05: // add group if identifying
                if (command == 0x05 && !identifying()) {
                    return status(0);
                }
                int status = (id < 1 || id > 0xFFF7 ? ConcreteZCLStatusEnum.INVALID_VALUE : g.containsKey(id) ? ConcreteZCLStatusEnum.DUPLICATE_EXISTS
                        : g.size() >= GROUP_CAPACITY ? ConcreteZCLStatusEnum.INSUFFICIENT_SPACE : ConcreteZCLStatusEnum.SUCCESS).getCode();
                if (status == 0) {
                    g.put(id, new String(p, 3, p[2] & 0xFF, StandardCharsets.UTF_8));
                }
                if (command == 0x05) {
                    return status(status);
                }
                r.write(status);
                write(r, id, 2);
                return new Answer(1, 0x00, r.toByteArray());
            case 0x01: // view group
                r.write(g.containsKey(id) ? 0 : ConcreteZCLStatusEnum.NOT_FOUND.getCode());
                write(r, id, 2);
                if (g.containsKey(id)) {
                    byte[] name = g.get(id).getBytes(StandardCharsets.UTF_8);
                    r.write(name.length);
                    r.writeBytes(name);
                }
                return new Answer(1, 0x01, r.toByteArray());
            case 0x02: // get group membership
                List<Integer> asked = new ArrayList<>();
                for (int i = 0; i < (p[0] & 0xFF); i++) {
                    asked.add(le(p, 1 + 2 * i, 2));
                }
                List<Integer> found = new ArrayList<>(g.keySet());
                if (!asked.isEmpty()) {
                    found.retainAll(asked);
                }
                r.write(GROUP_CAPACITY - g.size());
                r.write(found.size());
                found.forEach(f -> write(r, f, 2));
                return new Answer(1, 0x02, r.toByteArray());
            case 0x03: // remove group
                r.write(g.remove(id) != null ? 0 : ConcreteZCLStatusEnum.NOT_FOUND.getCode());
                write(r, id, 2);
                return new Answer(1, 0x03, r.toByteArray());
            case 0x04: // remove all groups
                g.clear();
                return status(0);
            default:
                return status(ConcreteZCLStatusEnum.UNSUPPORTED_CLUSTER_COMMAND.getCode());
        }
    }

    /** Bind, unbind, binding table and leave requests; null for another request. */
    byte[] zdo(int command, byte[] p) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        switch (command) {
            case 0x0021: // bind
            case 0x0022: // unbind
                byte[] entry = p.clone();
                boolean known = bindings.stream().anyMatch(b -> Arrays.equals(b, entry));
                int mode = p[11];
                int status = !Arrays.equals(Arrays.copyOf(p, 8), eui64) || (mode != 1 && mode != 3) ? ZDP_NOT_SUPPORTED
                        : !endpoints.containsKey(p[8] & 0xFF) ? ZDP_INVALID_EP
                        : command == 0x0022 ? (known ? 0 : ZDP_NO_ENTRY)
                        : known ? 0 : bindings.size() >= BINDING_CAPACITY ? ZDP_TABLE_FULL : 0;
                if (status == 0 && command == 0x0021 && !known) {
                    bindings.add(entry);
                } else if (status == 0 && command == 0x0022) {
                    bindings.removeIf(b -> Arrays.equals(b, entry));
                }
                return new byte[] {(byte) status};
            case 0x0033: // binding table
                int start = p[0] & 0xFF, count = Math.max(0, Math.min(5, bindings.size() - start));
                r.writeBytes(new byte[] {0, (byte) bindings.size(), (byte) start, (byte) count});
                bindings.subList(start, start + count).forEach(r::writeBytes);
                return r.toByteArray();
            case 0x0034: // leave
                boolean me = Arrays.equals(Arrays.copyOf(p, 8), eui64) || Arrays.equals(Arrays.copyOf(p, 8), new byte[8]);
                if (me) {
                    network.leave(this);
                }
                return new byte[] {(byte) (me ? 0 : ZDP_NOT_SUPPORTED)};
            default:
                return null;
        }
    }

    /** A reporting configuration of one attribute. */
    static final class Reporting {
        final int endpoint, cluster, side, attribute, min, max, localEndpoint;
        final long change;
        byte[] last;
        long sent;

        Reporting(int endpoint, int cluster, int side, int attribute, int min, int max, long change, int localEndpoint) {
            this.endpoint = endpoint;
            this.cluster = cluster;
            this.side = side;
            this.attribute = attribute;
            this.min = min;
            this.max = max;
            this.change = change;
            this.localEndpoint = localEndpoint;
        }
    }

    private Reporting reporting(int endpoint, int cluster, int side, int attribute) {
        return reportings.stream().filter(r -> r.endpoint == endpoint && r.cluster == cluster && r.side == side && r.attribute == attribute)
                .findFirst().orElse(null);
    }

    /**
     * Reports the configured attributes that are due: changed by at least the reportable change
     * and the minimum interval gone by, or the maximum interval gone by. One Report Attributes
     * frame per cluster goes to each bound destination on the module, or, with no binding for
     * the cluster, to the module endpoint that configured it.
     */
    void report() {
        long now = System.currentTimeMillis();
        refresh();
        Map<List<Integer>, ByteArrayOutputStream> due = new LinkedHashMap<>();
        for (Reporting rep : reportings) {
            byte[] v = endpoints.get(rep.endpoint).attributes(rep.cluster, rep.side).get(rep.attribute).value.getBytes().clone();
            boolean changed = rep.last == null || !Arrays.equals(v, rep.last) && Math.abs(number(v) - number(rep.last)) >= rep.change;
            if (changed && now - rep.sent >= rep.min * 1000L || rep.max > 0 && now - rep.sent >= rep.max * 1000L) {
                rep.last = v;
                rep.sent = now;
                ByteArrayOutputStream r = due.computeIfAbsent(List.of(rep.endpoint, rep.cluster, rep.side, rep.localEndpoint), k -> new ByteArrayOutputStream());
                write(r, rep.attribute, 2);
                r.writeBytes(v);
            }
        }
        due.forEach((k, r) -> {
            List<Integer> to = new ArrayList<>();
            boolean bound = false;
            for (byte[] b : bindings) {
                if ((b[8] & 0xFF) == k.get(0) && le(b, 9, 2) == k.get(1)) {
                    bound = true;
                    if (b[11] == 3 && Arrays.equals(Arrays.copyOfRange(b, 12, 20), network.module.local.eui64)) {
                        to.add(b[20] & 0xFF);
                    }
                }
            }
            if (!bound) {
                to.add(k.get(3));
            }
            for (int localEndpoint : to) {
                network.toModule(this, endpoints.get(k.get(0)), k.get(1), new Answer(k.get(2) == 1 ? 0x18 : 0x10, REPORT_ATTRIBUTES, r.toByteArray()), localEndpoint);
            }
        });
    }

    /** A person at the IAS zone: flips its alarm 1 and notifies the CIE, once one is set. */
    void alarm() {
        set(IAS_ZONE, 0x0002, get(IAS_ZONE, 0x0002) ^ 1);
        if (get(IAS_ZONE, 0x0010) != 0) {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            write(r, get(IAS_ZONE, 0x0002), 2);
            r.write(0);
            r.write((int) get(IAS_ZONE, 0x0011));
            write(r, 0, 2);
            network.toModule(this, endpoint(), IAS_ZONE, new Answer(0x09, 0x00, r.toByteArray()), -1);
        }
    }

    boolean otaClient() {
        return endpoint().hasCluster(OTA, 0);
    }

    /** Image notify: asks for the next image, giving what it runs now. */
    void otaQuery() {
        RHAOTAQueryNextImageRequest q = new RHAOTAQueryNextImageRequest();
        q.setNodeId(new NodeId(RemoteDevices.le16(nodeId)));
        q.setEUI64(new IEEEAddress(eui64.clone()));
        q.setEndpoint(new UInt8((short) endpoint().id));
        q.setFieldControl(new UInt8((short) 1));
        q.setManufacturerCode(new UInt16((int) number(value(OTA, 0, 0x0007).value.getBytes())));
        q.setImageType(new UInt16((int) number(value(OTA, 0, 0x0008).value.getBytes())));
        q.setFileVersion(new UInt32(number(value(OTA, 0, 0x0002).value.getBytes())));
        q.setHardwareVersion(new UInt16((int) get(BASIC, 0x0003)));
        network.module.send(q);
    }

    void otaOffer(RHAOTAQueryNextImageResponse f) {
        if (f.getStatus().getCode() == ConcreteZCLStatusEnum.SUCCESS.getCode()) {
            offer = f;
            image = new ByteArrayOutputStream();
            setClient(OTA, 0x0006, 1);
            otaBlockRequest();
        }
    }

    private void otaBlockRequest() {
        if (offer == null) {
            return;
        }
        RHAOTAImageBlockRequest b = new RHAOTAImageBlockRequest();
        b.setNodeId(new NodeId(RemoteDevices.le16(nodeId)));
        b.setEUI64(new IEEEAddress(eui64.clone()));
        b.setEndpoint(new UInt8((short) endpoint().id));
        b.setManufacturerCode(new UInt16(offer.getManufacturerCode().getValue()));
        b.setImageType(new UInt16(offer.getImageType().getValue()));
        b.setFileVersion(new UInt32(offer.getFileVersion().getValue()));
        b.setFileOffset(new UInt32(image.size()));
        b.setMaximumDataSize(new UInt8((short) 64));
        setClient(OTA, 0x0001, image.size());
        network.module.send(b);
    }

    void otaBlock(RHAOTAImageBlockResponse f) {
        if (offer == null || f.getFileOffset().getValue() != image.size()) {
            return;
        }
        if (f.getStatus().getCode() != ConcreteZCLStatusEnum.SUCCESS.getCode()) {
            otaReset();
        } else if (image.size() + f.getData().getValue().length < offer.getImageSize().getValue() && f.getData().getValue().length > 0) {
            image.writeBytes(f.getData().getValue());
            network.module.later(RemoteDevices.ANSWER_MS, this::otaBlockRequest);
        } else {
            image.writeBytes(f.getData().getValue());
            // The image must be the size offered and start with the OTA file identifier.
            byte[] b = image.toByteArray();
            boolean valid = b.length == offer.getImageSize().getValue() && b.length >= 4 && le(b, 0, 4) == 0x0BEEF11E;
            setClient(OTA, 0x0006, valid ? 2 : 0);
            setClient(OTA, 0x0004, valid ? offer.getFileVersion().getValue() : 0xFFFFFFFFL);
            RHAOTAUpgradeEndRequest end = new RHAOTAUpgradeEndRequest();
            end.setNodeId(new NodeId(RemoteDevices.le16(nodeId)));
            end.setEUI64(new IEEEAddress(eui64.clone()));
            end.setEndpoint(new UInt8((short) endpoint().id));
            end.setStatus(new ZCLStatusEnum((valid ? ConcreteZCLStatusEnum.SUCCESS : ConcreteZCLStatusEnum.INVALID_IMAGE).getCode()));
            end.setManufacturerCode(new UInt16(offer.getManufacturerCode().getValue()));
            end.setImageType(new UInt16(offer.getImageType().getValue()));
            end.setFileVersion(new UInt32(offer.getFileVersion().getValue()));
            if (!valid) {
                otaReset();
            }
            network.module.send(end);
        }
    }

    /** Upgrade end response: runs the new image at the upgrade time, then reports its version. */
    void otaUpgrade(RHAOTAUpgradeEndResponse f) {
        RHAOTAQueryNextImageResponse done = offer;
        if (done == null || image.size() < done.getImageSize().getValue()) {
            return;
        }
        long wait = Math.max(0, f.getUpgradeTime().getValue().getTime() - f.getCurrentTime().getValue().getTime());
        network.module.later((int) Math.min(wait, 60_000), () -> {
            setClient(OTA, 0x0002, done.getFileVersion().getValue());
            otaReset();
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            write(r, 0x0002, 2);
            r.writeBytes(value(OTA, 0, 0x0002).value.getBytes());
            network.toModule(this, endpoint(), OTA, new Answer(0x10, REPORT_ATTRIBUTES, r.toByteArray()), -1);
        });
    }

    /** An image block response carried by a ZCL unicast: abort, or wait for data and ask again. */
    private void otaBlockStatus(byte[] p) {
        if ((p[0] & 0xFF) == (ConcreteZCLStatusEnum.ABORT.getCode() & 0xFF)) {
            otaReset();
        } else if ((p[0] & 0xFF) == (ConcreteZCLStatusEnum.WAIT_FOR_DATA.getCode() & 0xFF)) {
            long seconds = (le(p, 5, 4) & 0xFFFFFFFFL) - (le(p, 1, 4) & 0xFFFFFFFFL);
            network.module.later((int) Math.max(le(p, 9, 2), Math.min(Math.max(seconds, 1), 60) * 1000), this::otaBlockRequest);
        }
    }

    private void otaReset() {
        offer = null;
        image = null;
        setClient(OTA, 0x0006, 0);
    }

    static int le(byte[] b, int offset, int length) {
        int v = 0;
        for (int i = length - 1; i >= 0; i--) {
            v = v << 8 | (b[offset + i] & 0xFF);
        }
        return v;
    }

    static void write(ByteArrayOutputStream out, long v, int length) {
        for (int i = 0; i < length; i++, v >>= 8) {
            out.write((int) v);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
