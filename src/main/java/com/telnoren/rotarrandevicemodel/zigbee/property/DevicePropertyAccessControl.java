/*
 * Access levels a device property reports: read, write, both or unknown.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

public enum DevicePropertyAccessControl {
  READ_ONLY,
  WRITE_ONLY,
  READ_WRITE,
  UNKNOWN;
}
