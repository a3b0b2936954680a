/*
 * Lazily creates and caches one ZigBeePassthroughDevice per ConnectionInfo. A lookup first checks
 * the map. On a miss, it resolves the ConnectedParent through the first injected function, builds
 * a device from it with the second, and stores the result. Map keys match by ConnectionInfo
 * equality, meaning connection type name and value.
 */
package com.telnoren.gatewayapi;

import com.telnoren.rotarrandevicemodel.ConnectedParent;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Connected Parent Passthrough Manager
 *
 * Creates one {@link ZigBeePassthroughDevice} per {@link ConnectionInfo} from the
 * matching {@link ConnectedParent} and caches it for later lookups.
 */
class ConnectedParentPassthroughManager {

  private final Function<ConnectionInfo, Optional<ConnectedParent>> getConnectedParent;
  private final Function<ConnectedParent, ZigBeePassthroughDevice> createPassThroughDevice;
  /**
   * ConcurrentHashMap, so lookups and inserts from several threads do not corrupt the cache.
   */
  private final Map<ConnectionInfo, ZigBeePassthroughDevice> passthroughDeviceMap;

  public ConnectedParentPassthroughManager( Function<ConnectionInfo, Optional<ConnectedParent>> getConnectedParent, Function<ConnectedParent, ZigBeePassthroughDevice> createPassThroughDevice) {
    Objects.requireNonNull(getConnectedParent);
    this.getConnectedParent = getConnectedParent;
    this.createPassThroughDevice = createPassThroughDevice;
    this.passthroughDeviceMap = new ConcurrentHashMap<>();
  }

  public Optional<ZigBeePassthroughDevice> getPassthroughDevice(ConnectionInfo connectionInfo) {
    Objects.requireNonNull(connectionInfo);
    // A cached device is returned without calling either function again.
    if(passthroughDeviceMap.containsKey(connectionInfo)) {
      return Optional.of(passthroughDeviceMap.get(connectionInfo));
    }
    else {
      final Optional<ConnectedParent> connectedParent = getConnectedParent.apply(connectionInfo);
      if(connectedParent.isPresent()) {
        final ZigBeePassthroughDevice passthroughDevice = createPassThroughDevice.apply(connectedParent.get());
        passthroughDeviceMap.put(connectionInfo, passthroughDevice);
        return Optional.of(passthroughDevice);
      }
      else {
        // Nothing is cached when no parent is found, so a later call for the same ConnectionInfo
        // tries the lookup again.
        return Optional.empty();
      }
    }
  }
}
