package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.exception.InvalidInputException;

import java.time.Duration;
import java.util.Objects;

/**
 * Rate limit policy for OTA upgrades.
 *
 */
public class RateLimitPolicy {

    /**
     * The interval is in milliseconds (0 to 65534) and the delay in seconds (0 to 4294967294), as
     * enforced by the builder.
     */
    private int upgradeInterval;
    private long upgradeDelay;

    private RateLimitPolicy(int upgradeInterval, long upgradeDelay) {
        this.upgradeInterval = upgradeInterval;
        this.upgradeDelay = upgradeDelay;
    }

    /**
     * Gets the OTA upgrade interval.
     *
     * @return the upgrade interval
     */
    public int getUpgradeInterval() {
        return upgradeInterval;
    }

    /**
     * Gets the OTA upgrade delay.
     *
     * @return the upgrade delay
     */
    public long getUpgradeDelay() {
        return upgradeDelay;
    }

    /**
     * The builder for building a RateLimitPolicy.
     */
    public static class RateLimitPolicyBuilder {
        private int upgradeInterval;
        private long upgradeDelay;
        /**
         * Flags, not field values, record whether a setter ran, since 0 is a legal interval and a
         * legal delay.
         */
        private boolean upgradeIntervalSet = false;
        private boolean upgradeDelaySet = false;

        private static final int SPEED_MINIMUM = 0;
        private static final int SPEED_MAXIMUM = 100;

        private static final int INTERVAL_MILLIS_MINIMUM = 0;
        private static final int INTERVAL_MILLIS_MAXIMUM = 65534;

        private static final long DELAY_SECONDS_MINIMUM = 0;
        /**
         * This is larger than any int, hence the long fields.
         */
        private static final long DELAY_SECONDS_MAXIMUM = 4294967294L;

        /**
         * Sets the OTA upgrade speed. A value between 0 and 100.
         * Higher values mean faster upgrades, lower values mean slower upgrades.
         *
         * @param upgradeSpeed the upgrade speed, between 0 and 100
         *
         * @return the builder object
         *
         * @throws InvalidInputException if provided upgradeSpeed is not between 0 and 100 inclusively.
         */
        public RateLimitPolicyBuilder setOtaUpgradeSpeed(int upgradeSpeed) throws InvalidInputException {
            Objects.requireNonNull(upgradeSpeed);
            if (SPEED_MINIMUM <= upgradeSpeed && upgradeSpeed <= SPEED_MAXIMUM) {
                // Maps speed linearly onto the interval with integer division, so a higher speed
                // gives a shorter interval: 0 gives 65534, 50 gives 32767, 100 gives 0. The speed
                // and interval setters write the same field, and the last call wins.
                upgradeInterval = INTERVAL_MILLIS_MAXIMUM - (((INTERVAL_MILLIS_MAXIMUM) * upgradeSpeed) / SPEED_MAXIMUM);
                upgradeIntervalSet = true;
            } else {
                throw new InvalidInputException("Please Input an upgrade speed between " + SPEED_MINIMUM + " and " + SPEED_MAXIMUM);
            }
            return this;
        }

        /**
         * Sets the OTA upgrade interval.
         *
         * @param upgradeInterval the upgrade interval to set
         *
         * @return the builder object
         *
         * @throws InvalidInputException when the duration does not fall between 0 and 65534 milliseconds.
         */
        public RateLimitPolicyBuilder setOtaUpgradeInterval(Duration upgradeInterval) throws InvalidInputException {
            Objects.requireNonNull(upgradeInterval);
            // Sub-millisecond parts are truncated, so 1.9 ms becomes 1. A duration beyond the int
            // range throws ArithmeticException instead of InvalidInputException, and a negative
            // one fails the range check.
            int upgradeIntervalMillis = Math.toIntExact(upgradeInterval.toMillis());
            if (INTERVAL_MILLIS_MINIMUM <= upgradeIntervalMillis && upgradeIntervalMillis <= INTERVAL_MILLIS_MAXIMUM) {
                this.upgradeInterval = upgradeIntervalMillis;
                upgradeIntervalSet = true;
            } else {
                throw new InvalidInputException("Please Input an upgrade interval between " + INTERVAL_MILLIS_MINIMUM + " and " + INTERVAL_MILLIS_MAXIMUM + " milliseconds");
            }
            return this;
        }

        /**
         * Sets the OTA upgrade delay.
         *
         * @param upgradeDelay the upgrade delay to set
         *
         * @return the builder object
         *
         * @throws InvalidInputException when the delay does not fall between 0 and 4294967294 seconds.
         */
        public RateLimitPolicyBuilder setOtaUpgradeDelay(Duration upgradeDelay) throws InvalidInputException {
            Objects.requireNonNull(upgradeDelay);
            // getSeconds drops the nanosecond part, so 1.5 s becomes 1. A negative duration such
            // as -0.5 s gives -1 and is rejected.
            long upgradeDelaySeconds = upgradeDelay.getSeconds();
            if (DELAY_SECONDS_MINIMUM <= upgradeDelaySeconds && upgradeDelaySeconds <= DELAY_SECONDS_MAXIMUM) {
                this.upgradeDelay = upgradeDelaySeconds;
                upgradeDelaySet = true;
            } else {
                throw new InvalidInputException("Please Input a delay between " + DELAY_SECONDS_MINIMUM + " and " + DELAY_SECONDS_MAXIMUM + " seconds");
            }
            return this;
        }

        /**
         * Create a rate limit policy based on the fields set.
         *
         * @return the rate limit policy
         *
         * @throws IllegalStateException if either upgradeInterval or upgradeDelay have not been set.
         */
        public RateLimitPolicy create() {
            // Both values must be set, the interval through either the speed setter or the
            // interval setter.
            if(!upgradeIntervalSet && !upgradeDelaySet) {
                throw new IllegalStateException("upgradeInterval and upgradeDelay are not set");
            } else if (!upgradeIntervalSet) {
                throw new IllegalStateException("upgradeInterval is not set");
            } else if (!upgradeDelaySet) {
                throw new IllegalStateException("upgradeDelay is not set");
            } else {
                return new RateLimitPolicy(upgradeInterval, upgradeDelay);
            }
        }
    }
}
