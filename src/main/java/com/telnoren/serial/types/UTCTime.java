/*
 * Converts between java.util.Date and four low-byte-first bytes that count seconds from the
 * year-2000 instant held in EPOCH_MS.
 */
package com.telnoren.serial.types;

import java.util.Date;

/**
 * ZigBee UTC time: seconds since 2000-01-01 00:00:00 UTC in four bytes, least significant first.
 * 0xFFFFFFFF is the invalid value and the default.
 */
public class UTCTime extends AZigBeeType {

    /**
     * Unix milliseconds at 2000-01-01 00:00:00 UTC, so adding it moves a year-2000 count onto
     * Date's 1970 scale.
     */
    private static final long EPOCH_MS = 946684800000L;

    public UTCTime() {
        setBytes(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
    }

    public UTCTime(Date date) {
        setValue(date);
    }

    public Date getValue() {
        long seconds = 0;
        for (int i = 0; i < 4; i++) {
            // Widening to long before the shift keeps byte 3 from turning the sum negative; bytes
            // 10 0E 00 00 give 3600 seconds, one hour past the epoch.
            seconds += ((long) (this.value[i] & 0xFF)) << (8 * i);
        }
        return new Date(EPOCH_MS + seconds * 1000);
    }

    public void setValue(Date date) {
        // The division drops milliseconds, and the loop keeps only the low four bytes of seconds.
        long seconds = (date.getTime() - EPOCH_MS) / 1000;
        byte[] ba = new byte[4];
        for (int i = 0; i < 4; i++) {
            ba[i] = (byte) ((seconds >> (8 * i)) & 0xFF);
        }
        setBytes(ba);
    }

    @Override
    public byte getZigBeeTypeId() {
        return (byte) 0xE2;
    }

    @Override
    public String toString() {
        return getValue().toString();
    }

    @Override
    public int getMinLength() {
        return 4;
    }

    @Override
    public int getTypeLength(byte[] ba, int offset) {
        return 4;
    }
}
