/*
 * Immutable pairing of a group with whether it was created, removed or updated, delivered through
 * GroupEventHandler.
 */
package com.telnoren.gatewayapi.event.group;

import com.telnoren.gatewayapi.Group;

public class GroupEvent {
    private final GroupEventStatus status;
    private final Group group;

    public GroupEvent(GroupEventStatus status, Group group) {
        this.status = status;
        this.group = group;
    }

    public GroupEventStatus getStatus() {
        return status;
    }

    public Group getGroup() {
        return group;
    }
}
