package com.telnoren.gatewayapi.event.group;

/**
 * Callback contract for receiving group create, remove and update events.
 */
public interface GroupEventHandler {
    void onGroupEvent(GroupEvent event);
}
