/*
 * Stores a value of one of four serial types behind a one-byte tag: byte 0 is the tag id and the
 * remaining bytes are the embedded value's own bytes. The nested enum pairs each tag id with its
 * class in both directions. Writing goes through setValue, which looks up the tag by the value's
 * class and prepends it. Reading goes through getValue, getTypeLength and toString, which look up
 * the class by the tag, build an instance reflectively and hand it the bytes after the tag. A lone
 * 0xff byte stands for no value.
 */
package com.telnoren.serial.types;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class VersionType extends ASerialType {
    /**
     * Registry of the embeddable types; each constant holds the tag id written as byte 0 and the
     * class used to rebuild the payload.
     */
    protected static enum VersionTypeEnum {
        LSB_BINARY_TYPE_FOUR_BYTES((byte) 0,
                LSBBinaryTypeFourBytes.class),
        MSB_BINARY_TYPE_FOUR_BYTES((byte) 1,
                MSBBinaryTypeFourBytes.class),
        CHARACTER_STRING((byte) 2, CharacterString.class),
        LSB_BINARY_TYPE_TWO_BYTES((byte) 3, LSBBinaryTypeTwoBytes.class);

        /**
         * A lookup map from the id bytes to the enum types.
         */
        private static final Map<Byte, VersionTypeEnum> lookup = new HashMap<Byte, VersionTypeEnum>();
        /**
         * Keyed by exact runtime class, so a subclass of a registered type finds no entry.
         */
        private static final Map<Class<? extends ASerialType>, VersionTypeEnum> revlookup = new HashMap<Class<? extends ASerialType>, VersionTypeEnum>();

        static {
            // Filled once, after every constant is built; the ids 0 to 3 are distinct, so neither
            // map loses an entry.
            for (VersionTypeEnum t : EnumSet.allOf(VersionTypeEnum.class))
                lookup.put(t.getId(), t);
            for (VersionTypeEnum t : EnumSet.allOf(VersionTypeEnum.class))
                revlookup.put(t.clazz, t);
        }

        private byte id;
        private Class<? extends ASerialType> clazz;

        private VersionTypeEnum(byte id,
                Class<? extends ASerialType> clazz) {
            this.id = id;
            this.clazz = clazz;
        }

        public byte getId() {
            return id;
        }

        /**
         * Needs a public no-argument constructor on the class; any reflective failure gives null
         * instead of an exception, so callers must check for null.
         */
        public ASerialType getInstance() {
            try {
                Constructor<? extends ASerialType> ctor = clazz
                        .getConstructor();
                return ctor.newInstance();
            } catch (InstantiationException x) {
                return null;
            } catch (IllegalAccessException x) {
                return null;
            } catch (InvocationTargetException x) {
                return null;
            } catch (NoSuchMethodException x) {
                return null;
            }

        }

        /**
         * Get the version type enum that corresponds to the given id.
         *
         * @return The matching version type or null if no version type has
         *         this id.
         */
        public static VersionTypeEnum get(byte id) {
            return lookup.get(id);
        }

        public static VersionTypeEnum get(Class<? extends ASerialType> clazz) {
            return revlookup.get(clazz);
        }

    }

    public VersionType() {
        setValue(null);
    }

    public VersionType(ASerialType v) {
        setValue(v);
    }

    public ASerialType getValue() {
        // The tag is always at index 0; an unknown tag, including the 0xff marker, makes getValue
        // return null.
        byte type = (byte) (this.value[0] & 0xff);
        VersionTypeEnum zt = VersionTypeEnum.get(type);
        if (null == zt)
            return null;

        ASerialType obj = zt.getInstance();
        if (null != obj) {
            // The payload is everything after the tag, e.g. stored bytes {3, a, b} give a two-byte
            // LSB value built from {a, b}.
            obj.setBytes(Arrays.copyOfRange(this.value, 1, value.length));
        }
        return obj;
    }

    public void setValue(ASerialType val) {
        if (null == val) {
            // bit of a special case
            setToInvalid();
            return;
        }

        // An unregistered class is stored as the invalid marker rather than rejected.
        VersionTypeEnum zt = VersionTypeEnum.revlookup.get(val.getClass());
        if (zt == null) {
            setToInvalid();
            return;
        }

        // The value of this class is a prefix (byte) element describing the
        // value type and then the bytes of the value.
        // So dig out the bytes from the value we are going to embed and set the
        // bytes of the version type.
        byte[] objVal = val.getBytes();
        byte[] newVal = new byte[objVal.length + 1];
        newVal[0] = zt.getId();
        for (int i = 0; i < objVal.length; i++) {
            newVal[i + 1] = objVal[i];
        }
        setBytes(newVal);

    }

    private void setToInvalid() {
        // 0xff matches no tag id, so getValue returns null, toString returns "" and getTypeLength
        // counts just this byte.
        byte[] val = { (byte) 0xff };
        setBytes(val);
    }

    public byte getId() {
        return (byte) (this.value[0] & 0xff);
    }

    @Override
    public int getMinLength() {
        return 1;
    }

    @Override
    public int getTypeLength(byte[] ba, int offset) {
        // Measures an encoded value inside a larger buffer: an unknown tag counts as 1 byte;
        // otherwise the inner type measures from offset + 1 and the tag byte is added, e.g. tag 3
        // with a 2-byte payload gives 3.
        byte type = (byte) (ba[offset] & 0xff);
        VersionTypeEnum zt = VersionTypeEnum.get(type);
        if (null == zt)
            return 1;

        ASerialType obj = zt.getInstance();
        return obj.getTypeLength(ba, offset + 1) + 1;
    }

    public String toString() {
        byte type = (byte) (this.value[0] & 0xff);
        VersionTypeEnum zt = VersionTypeEnum.get(type);
        if (null == zt)
            return "";

        ASerialType obj = zt.getInstance();
        if (null == obj)
            return "";

        obj.setBytes(Arrays.copyOfRange(this.value, 1, value.length));

        return obj.toString();
    }

}
