package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.stub.ModuleStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    @Override
    public void close() {
        gw.shutdown();
        standIn.close();
    }
}
