package com.telnoren.gatewayapi;

import java.util.Objects;

/**
 * Information used to connect ZigBee Gateway to ZigBee Networks.
 */
public final class ConnectionInfo {

  /**
   * Connection Type
   *
   * Enumeration of supported connection types. This differentiates the connection
   * string between different types of connections, i.e. a ZigBee UART connection
   * or a debug test connection.
   */
  public enum ConnectionType {
    /**
     * equals and hashCode compare these name strings, not the enum constants.
     */
    ZIGBEE_UART("zigbee_uart"),
    DEBUG_TEST("connection-test")
    ;

    private final String name;

    ConnectionType(final String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * type and value are not checked here; equals needs both non-null, and hashCode needs type
   * non-null.
   */
  private final ConnectionType type;
  private final String value;

  /**
   * Connection Information
   *
   * Connection information used to describe the connection to the ZigBee network.
   * The type is like the protocol, and the value is the actual value, such as the
   * UART port name, i.e. <protocol -> key> = <uart -> COM3>.
   *
   * @param type
   * @param value
   */
  public ConnectionInfo(final ConnectionType type, final String value) {
    this.type = type;
    this.value = value;
  }

  /**
   * Type
   *
   * The {@link ConnectionType protocol type} can be used by the {@link GatewayClient} to determine how to
   * connect to the ZigBee devices.
   *
   * @return
   */
  public ConnectionType getType() {
    return type;
  }

  /**
   * Value
   *
   * The value is used by the Zigbee Gateway to determine how to connect via the particular
   * {@link #getType() connection type}. For a UART connection type the value would be
   * the COM port name.
   *
   * @return
   */
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // For example ZIGBEE_UART with "COM3" gives "Connection Name 'zigbee_uart' value 'COM3'".
    return "Connection Name '" + type.getName() + "' value '" + value + "'";
  }

  @Override
  public int hashCode() {
    // Hashes the same two values equals compares, so equal infos land on the same map key.
    return Objects.hash(type.getName(), value);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (other == null) {
      return false;
    } else if (other instanceof ConnectionInfo) {
      final ConnectionInfo otherInfo = (ConnectionInfo) other;
      return otherInfo.getType().getName().equals(this.getType().getName()) &&
              otherInfo.getValue().equals(this.getValue());
    } else {
      return false;
    }
  }
}
