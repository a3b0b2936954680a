package com.telnoren.gatewayapi.event.group;

/**
 * The three kinds of group change a GroupEvent reports.
 */
public enum GroupEventStatus {
    CREATE,
    REMOVE,
    UPDATE
}
