/*
 * Holds the optional configure-reporting settings taken from a string map and converts each one
 * into the serial type the request needs. fromMap picks values by fixed key names, and the
 * constructor strips "0x" from them. Each converter parses the remaining text as hex, uses a fixed
 * default when the value is null or empty, and wraps any parse error in InvalidParameterException.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import belrarix.utilities.SerialUtil;

import java.util.Map;

public class ConfigureReportingParameter {

    /**
     * Map keys read by fromMap; they must match exactly, including spaces and case.
     */
    public static final String DIRECTION = "Direction";
    public static final String MIN_REPORTING_INTERVAL = "Min Reporting Interval";
    public static final String MAX_REPORTING_INTERVAL = "Max Reporting Interval";
    public static final String REPORTABLE_CHANGE = "Reportable Change";
    public static final String TIMEOUT = "Timeout";


    /**
     * Each setting is kept as text with "0x" removed, or null when its key was absent.
     */
    private final String direction;
    private final String minReportingInterval;
    private final String maxReportingInterval;
    private final String reportableChange;
    private final String timeout;

    /**
     * String.replace removes every occurrence of this prefix, not only a leading one.
     */
    private static final String HEX_PREFIX = "0x";
    /**
     * Defaults are plain numbers used as they are, while supplied text is hex, so a supplied "10"
     * means 16, not 10.
     */
    private static final short DEFAULT_DIRECTION = 0;
    private static final short DEFAULT_MIN_REPORTING_INTERVAL = 10;
    private static final short DEFAULT_MAX_REPORTING_INTERVAL = 30;
    private static final short DEFAULT_TIMEOUT = 60;

    private ConfigureReportingParameter(String direction, String minReportingInterval, String maxReportingInterval, String reportableChange, String timeout) {
        this.direction = direction != null ? direction.replace(HEX_PREFIX, "") : null;
        this.minReportingInterval = minReportingInterval != null ? minReportingInterval.replace(HEX_PREFIX, "") : null;
        this.maxReportingInterval = maxReportingInterval != null ? maxReportingInterval.replace(HEX_PREFIX, "") : null;
        this.reportableChange = reportableChange != null ? reportableChange.replace(HEX_PREFIX, "") : null;
        this.timeout = timeout != null ? timeout.replace(HEX_PREFIX, "") : null;
    }

    public UInt8 directionToUInt8() throws InvalidParameterException {
        UInt8 directionUInt8 = new UInt8();
        if (direction == null || direction.isEmpty()) {
            return new UInt8(DEFAULT_DIRECTION);
        } else {
            try {
                // Parsed as a hex short, so "1FF" gives 511 and the mask keeps 0xFF, while text
                // above 7FFF, such as "8000", throws instead.
                short directionShort = Short.parseShort(direction, 16);
                directionUInt8.setValue((short) (directionShort & 0xFF));
            } catch (IllegalArgumentException ex) {
                throw new InvalidParameterException(ex);
            }
        }
        return directionUInt8;
    }

    public UInt16 minReportingIntervalToUInt16() throws InvalidParameterException {
        UInt16 minReportingIntervalUInt16 = new UInt16();
        if (minReportingInterval == null || minReportingInterval.isEmpty()) {
            return new UInt16(DEFAULT_MIN_REPORTING_INTERVAL);
        } else {
            try {
                // Hex text is parsed as an int and masked to 16 bits, so "1E" gives 30 and "1000A"
                // wraps to 10.
                int minReportingIntervalInt = Integer.parseInt(minReportingInterval, 16);
                minReportingIntervalUInt16.setValue(minReportingIntervalInt & 0xFFFF);
            } catch (IllegalArgumentException ex) {
                throw new InvalidParameterException(ex);
            }
        }
        return minReportingIntervalUInt16;
    }

    /**
     * Read the same way as the minimum interval; the two values are not compared with each other.
     */
    public UInt16 maxReportingIntervalToUInt16() throws InvalidParameterException {
        UInt16 maxReportingIntervalUInt16 = new UInt16();
        if (maxReportingInterval == null || maxReportingInterval.isEmpty()) {
            return new UInt16(DEFAULT_MAX_REPORTING_INTERVAL);
        } else {
            try {
                int maxReportingIntervalInt = Integer.parseInt(maxReportingInterval, 16);
                maxReportingIntervalUInt16.setValue(maxReportingIntervalInt & 0xFFFF);
            } catch (IllegalArgumentException ex) {
                throw new InvalidParameterException(ex);
            }
        }
        return maxReportingIntervalUInt16;
    }

    /**
     * Builds the reportable change in the shape of the given value: the first byte is kept and the
     * bytes after it carry the change.
     */
    public AnyType reportableChangeToAnyType(AnyType anyType) throws InvalidParameterException {
        AnyType typeWithChange = new AnyType();
        if (reportableChange == null || reportableChange.isEmpty()) {
            // With no change given, every byte after the first in the array from getBytes is set
            // to zero, and a one-byte value has nothing to zero.
            byte[] ba = anyType.getBytes();
            if (ba.length > 1) {
                for (int i = 1; i < ba.length; i++) {
                    ba[i] = 0x00;
                }
            }
            typeWithChange.setBytes(ba);
            return anyType;
        } else {
            try {
                // The change is hex, read in the attribute type's width: "40" for a uint8 gives
                // 0x40, and digits beyond the width are cut off.
                byte[] ba = anyType.getBytes().clone();
                // The clone leaves the argument's own bytes untouched, and the requested width is
                // the value's length minus its first byte.
                byte[] change = SerialUtil.hexStringToMSBByteArray(reportableChange, ba.length - 1);
                // The change bytes overwrite every position after the first, so the leading byte
                // is carried over unchanged.
                System.arraycopy(change, 0, ba, 1, ba.length - 1);
                typeWithChange.setBytes(ba);
            } catch (IllegalArgumentException ex) {
                throw new InvalidParameterException(ex);
            }
        }
        return typeWithChange;
    }

    public UInt16 timeoutToUInt16() throws InvalidParameterException {
        UInt16 timeoutUInt16 = new UInt16();
        if (timeout == null || timeout.isEmpty()) {
            return new UInt16(DEFAULT_TIMEOUT);
        } else {
            try {
                // Same hex parse and 16-bit mask as the intervals, with 60 as the default.
                timeoutUInt16.setValue(Integer.parseInt(timeout, 16) & 0xFFFF);
            } catch (IllegalArgumentException ex) {
                throw new InvalidParameterException(ex);
            }
        }
        return timeoutUInt16;
    }


    /**
     * An absent key gives null here, which each converter treats as a request for its default.
     */
    public static ConfigureReportingParameter fromMap(Map<String, String> map) {
        String direction = map.get(DIRECTION);
        String minReportingInterval = map.get(MIN_REPORTING_INTERVAL);
        String maxReportingInterval = map.get(MAX_REPORTING_INTERVAL);
        String reportableChange = map.get(REPORTABLE_CHANGE);
        String timeout = map.get(TIMEOUT);
        return new ConfigureReportingParameter(direction, minReportingInterval, maxReportingInterval, reportableChange, timeout);
    }
}
