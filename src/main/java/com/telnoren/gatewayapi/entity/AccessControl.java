/*
 * Lists access modes: read only, write only, read-write, or unknown.
 */
package com.telnoren.gatewayapi.entity;

public enum AccessControl {
    READ_ONLY,
    WRITE_ONLY,
    READ_WRITE_ONLY,
    UNKNOWN;
}
