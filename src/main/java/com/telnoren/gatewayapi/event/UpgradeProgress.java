/*
 * Immutable snapshot of an upgrade's progress, built once through one of two constructors and then
 * read through getters. Both constructors derive the event id the same way. The shorter one sets
 * id to the empty string and status to null, so getStatus returns an empty Optional. The longer
 * one records both values as given.
 */
package com.telnoren.gatewayapi.event;

import com.telnoren.gatewayapi.entity.UpgradeStatus;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

public class UpgradeProgress {
    private final String eventId;
    private final double progress;
    private final boolean isComplete;
    private final String id;
    private final UpgradeStatus status;
    private final long timestamp;
    private final String upgradeFile;
    private final String firmwareVersion;

    public UpgradeProgress(UUID uuid, double progress, boolean isComplete, String upgradeFile, String firmwareVersion, long timestamp) {
        // the event id is the Base64-encoded uuid
        this.eventId = Base64.getEncoder().encodeToString(uuid.toString().getBytes(StandardCharsets.UTF_8));
        // A UUID's canonical text is 36 ASCII characters, which is 12 groups of three bytes, so
        // the encoded event id is always 48 Base64 characters with no padding.
        this.progress = progress;
        this.isComplete = isComplete;
        this.id = "";
        this.status = null;
        this.upgradeFile = upgradeFile;
        this.firmwareVersion = firmwareVersion;
        this.timestamp = timestamp;
    }

    public UpgradeProgress(UUID uuid, double progress, boolean isComplete, String id, UpgradeStatus status, String upgradeFile, String firmwareVersion, long timestamp) {
        // the event id is the Base64-encoded uuid
        this.eventId = Base64.getEncoder().encodeToString(uuid.toString().getBytes(StandardCharsets.UTF_8));
        this.progress = progress;
        this.isComplete = isComplete;
        this.id = id;
        this.status = status;
        this.upgradeFile = upgradeFile;
        this.firmwareVersion = firmwareVersion;
        this.timestamp = timestamp;
    }

    public String getEventId() {
        return eventId;
    }

    public double getProgress() {
        return progress;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public String getId() {
        return id;
    }

    /**
     * Wraps the possibly null status, so callers must handle objects built by the shorter
     * constructor.
     */
    public Optional<UpgradeStatus> getStatus() {
        return Optional.ofNullable(status);
    }

    public String getUpgradeFile() {
        return upgradeFile;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public long getTimeStamp() {
        return timestamp;
    }
}
