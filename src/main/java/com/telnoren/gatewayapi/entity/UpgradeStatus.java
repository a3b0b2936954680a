/*
 * Enumerates outcomes of an upgrade attempt, from success through retry, abort and image errors.
 */
package com.telnoren.gatewayapi.entity;

public enum UpgradeStatus {
    SUCCESS,
    RETRY_NEEDED,
    FAILED,
    ABORT,
    NOT_AUTHORIZED,
    INVALID_IMAGE,
    WAIT_FOR_DATA,
    NO_IMAGE_AVAILABLE,
    MALFORMED_COMMAND,
    UNSUP_CLUSTER_COMMAND,
    REQUIRE_MORE_IMAGE;
}
