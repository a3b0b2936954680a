package com.telnoren.rotarrandevicemodel;

/**
 * Callback contract for being told when a RemoteParent is added or removed.
 */
public interface ParentDeviceSupplyListener {

    public enum RemoteParentSupplyEnum {

        ADD, REMOVE
    }

    public void remoteParentSupplyEvent(RemoteParent remoteParent,
                                        RemoteParentSupplyEnum supplyEvent );
}
