package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.gatewayapi.exception.GatewayConnectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway Client Builder
 *
 * Builder is used to instantiate the {@link GatewayClient}.
 */
public class GatewayClientBuilder {

  private final Logger LOG = LoggerFactory.getLogger(GatewayClientBuilder.class);

  /**
   * Both lists keep insertion order and hold no duplicates by equals; the add methods below
   * enforce that.
   */
  private Collection<ConnectionInfo> connectionInfoList;
  private Collection<DeviceEventHandler> deviceEventHandlers;
  private String configFilePath;

  public GatewayClientBuilder() {
    connectionInfoList = new ArrayList<>();
    deviceEventHandlers = new ArrayList<>();
  }

  /**
   * Construct and add individual {@link ConnectionInfo} for each ZigBee connection to the
   * Gateway.
   *
   * @param connectionInfo
   */
  public GatewayClientBuilder addConnectionInfo(ConnectionInfo connectionInfo) {
    Objects.requireNonNull(connectionInfo);
    // A duplicate is logged and dropped rather than thrown, so a builder chain keeps going.
    if (connectionInfoList.contains(connectionInfo)) {
      LOG.warn("Attempting to add duplicate connection info: '{}'", connectionInfo);
    }
    else {
      connectionInfoList.add(connectionInfo);
    }
    return this;
  }

  /**
   * Add all of the connection information.
   *
   * @param connectionInfos
   */
  public GatewayClientBuilder addAllConnectionInfo(Collection<ConnectionInfo> connectionInfos) {
    Objects.requireNonNull(connectionInfos);
    for (ConnectionInfo connectionInfo : connectionInfos) {
      // Elements are not null-checked, and a duplicate is skipped with the same warning as above,
      // without naming the entry.
      if (connectionInfoList.contains(connectionInfo)) {
        LOG.warn("Attempting to add duplicate ");
      }
      else {
        connectionInfoList.add(connectionInfo);
      }
    }
    return this;
  }

  /**
   * {@link DeviceEventHandler} for managing devices entering and leaving
   * the Gateway network.
   *
   * @param deviceEventHandler
   * @return
   */
  public GatewayClientBuilder addDeviceEventHandler(DeviceEventHandler deviceEventHandler) {
    Objects.requireNonNull(deviceEventHandler);
    // Duplicates are found by equals, so two separately created lambdas with the same body are
    // both kept.
    if (deviceEventHandlers.contains(deviceEventHandler)) {
      LOG.warn("Attempting to add duplicate handler");
    }
    else {
      deviceEventHandlers.add(deviceEventHandler);
    }
    return this;
  }

  /**
   * Optional configuration file path used by the Gateway Client.
   *
   * @param configFilePath a local path on the file system.
   * @return {@link GatewayClientBuilder gateway client builder}
   */
  public GatewayClientBuilder setConfigFilePath(String configFilePath) {
    Objects.requireNonNull(configFilePath);
    this.configFilePath = configFilePath;
    return this;
  }

  /**
   * Constructs the {@link GatewayClient} using parameters defined in the builder.
   *
   * @return {@link GatewayClient gateway client}
   * @throws GatewayConnectionException
   */
  public GatewayClient build() throws GatewayConnectionException {
    // Throws IllegalStateException, not GatewayConnectionException, when no connection info was
    // added.
    GatewayClient client = null;

    final boolean deviceHandlersPresent = !deviceEventHandlers.isEmpty();
    final boolean connectionInfoMIssing = connectionInfoList.isEmpty();

    if (connectionInfoMIssing) {
      throw new IllegalStateException("Needs At least One Connection Info");
    }
    // The four branches cover handlers present or absent, with or without a config path.
    if (deviceHandlersPresent && configFilePath == null) {
      client = new GatewayClient(connectionInfoList, consolidateHandlers(deviceEventHandlers));
    }
    else if (deviceHandlersPresent && configFilePath != null) {
      client = new GatewayClient(connectionInfoList, consolidateHandlers(deviceEventHandlers), configFilePath);
    }
    else /* no device event handlers */ {
      // With no handlers a no-op handler is passed, so the client always receives one.
      final DeviceEventHandler defaultHandler = (de) -> {};
      if (configFilePath != null) {
        client = new GatewayClient(connectionInfoList, defaultHandler, configFilePath);
      }
      else {
        client = new GatewayClient(connectionInfoList, defaultHandler);
      }
    }
    return client;
  }

  /**
   * A single handler is passed as is. Otherwise the lambda calls each one in insertion order, and
   * an exception from one skips those after it.
   */
  private DeviceEventHandler consolidateHandlers(Collection<DeviceEventHandler> deviceEventHandlers) {
    if (deviceEventHandlers.size() == 1) {
      return deviceEventHandlers.iterator().next();
    }
    else {
      // The lambda holds the builder's own list, so handlers added after build are also called.
      return (de) -> deviceEventHandlers.forEach((p) -> p.onDeviceEvent(de));
    }
  }
}
