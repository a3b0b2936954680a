package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.stub.ModuleStandIn;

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

    @Override
    public void close() {
        gw.shutdown();
        standIn.close();
    }
}
