package com.telnoren.gatewayapi;

import java.util.Objects;

/**
 * UpgradePolicy is used to set what type of new firmware images should be loaded onto a device.
 *
 */
public class UpgradePolicy {
    /**
     * Instances are only made through UpgradePolicyBuilder.
     */
    private boolean allowUpgrade;
    private boolean allowDowngrade;
    private boolean allowAllUpgrades;

    /**
     * UpgradePolicy constructor.
     *
     * @param allowUpgrade     whether to allow upgrading with an image newer than the current image
     * @param allowDowngrade   whether to allow downgrading to an image older than the current image
     * @param allowAllUpgrades whether to allow a reverse domain matched image
     */
    private UpgradePolicy(boolean allowUpgrade, boolean allowDowngrade, boolean allowAllUpgrades) {
        this.allowUpgrade = allowUpgrade;
        this.allowDowngrade = allowDowngrade;
        this.allowAllUpgrades = allowAllUpgrades;
    }

    /**
     * Returns the policy on upgrading firmware.
     * @return true if upgrading is allowed, false otherwise.
     */
    public boolean isAllowUpgrade() {
        return allowUpgrade;
    }

    /**
     * Returns the policy on downgrading firmware.
     * @return true if downgrading is allowed, false otherwise.
     */
    public boolean isAllowDowngrade() {
        return allowDowngrade;
    }

    /**
     * Returns the policy on any matching firmware.
     * @return true if allowing upgrades between reverse domain matching is allowed, false otherwise.
     */
    public boolean isAllowAllUpgrades() {
        return allowAllUpgrades;
    }

    /**
     * Builder class for the upgrade policy fields.
     */
    public static class UpgradePolicyBuilder {
        /**
         * Unset fields stay false, so create() on a fresh builder yields a policy that allows
         * nothing.
         */
        private boolean allowUpgrade;
        private boolean allowDowngrade;
        private boolean allowAllUpgrades;

        /**
         * Set the policy about upgrading of firmware.
         *
         * @param allowUpgrade set if upgrading is allowed in the given policy.
         */
        public void setAllowUpgrade(boolean allowUpgrade) {
            // The setters return void, so calls cannot be chained.
            Objects.requireNonNull(allowUpgrade);
            this.allowUpgrade = allowUpgrade;
        }

        /**
         * Set the policy about downgrading of firmware.
         *
         * @param allowDowngrade set if downgrading is allowed in the given policy.
         */
        public void setAllowDowngrade(boolean allowDowngrade) {
            Objects.requireNonNull(allowDowngrade);
            this.allowDowngrade = allowDowngrade;
        }

        /**
         * Set the policy about reverse domain matched firmware switching.
         *
         * @param allowAllUpgrades set if firmware that matches the reverse domain field is allowed.
         */
        public void setAllowAllUpgrades(boolean allowAllUpgrades) {
            Objects.requireNonNull(allowAllUpgrades);
            this.allowAllUpgrades = allowAllUpgrades;
        }

        /**
         * This method can be called after setting the UpgradePolicy fields. The object returned can be used for the
         * UpgradePolicy fields in an OTA upgrade load.
         *
         * @return returns a new Upgrade Policy built with the fields.
         */
        public UpgradePolicy create() {
            // Each call builds a new policy from the current builder values. Later setter calls do
            // not alter policies already created, and the builder can be reused.
            return new UpgradePolicy(allowUpgrade, allowDowngrade, allowAllUpgrades);
        }

    }
}
