package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.stub.ModuleStandIn;
import com.telnoren.stub.RemoteDevice;
import com.telnoren.serial.types.IEEEAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test fixture: the module stand-in with the given simulated devices, and a GatewayClient that
 * connects to its port as the programs do. Device events are recorded in order.
 */
class StandInGateway implements AutoCloseable {

    final ModuleStandIn standIn;
    final ConnectionInfo connection;
    final GatewayClient gw;
    final List<DeviceEvent> events = new CopyOnWriteArrayList<>();

    StandInGateway(String devices) throws Exception {
        standIn = ModuleStandIn.start(devices);
        connection = new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, standIn.port().toString());
        gw = new GatewayClient(connection, events::add);
    }

    /** Waits for the network the client forms by itself at start, after its constructor returns. */
    NetworkInformation networkUp() throws Exception {
        NetworkInformation info = gw.getNetworkInfo(connection).get(20, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && info.status != NetworkStatus.NETWORK_UP; i++) {
            Thread.sleep(100);
            info = gw.getNetworkInfo(connection).get(20, TimeUnit.SECONDS);
        }
        return info;
    }

    /** Forms the network, opens it to joins and waits until the devices of these kinds were added. */
    Device join(String... kinds) throws Exception {
        gw.createNetwork(connection).get(30, TimeUnit.SECONDS);
        gw.scanForDevices(connection, 30).get(30, TimeUnit.SECONDS);
        for (int i = 0; i < 300 && gw.getDevices().size() < kinds.length; i++) {
            Thread.sleep(100);
        }
        return device(kinds[0]);
    }

    /** The added device that the stand-in's device of this kind stands behind. */
    Device device(String kind) {
        return gw.getDevice(new IEEEAddress(remote(kind).eui64) + "_1");
    }

    /** The stand-in's device of this kind. */
    RemoteDevice remote(String kind) {
        return standIn.devices().devices.stream().filter(d -> d.kind.equals(kind)).findFirst().orElseThrow();
    }

    @Override
    public void close() {
        gw.shutdown();
        standIn.close();
    }
}
