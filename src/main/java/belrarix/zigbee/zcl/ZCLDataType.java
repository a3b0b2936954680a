/*
 * Maps each ZCL data type to its numeric type ID and sorts types into families such as integer,
 * bitmap, string and variable-length. getDataTypeSize gives the byte width of a fixed type's
 * value, or the width of a variable type's length prefix. Static lookups turn a raw byte or short
 * back into a constant by linear search, giving null or an empty Optional when no ID matches. The
 * instance getInstance methods build AnyType values laid out as the type ID byte, then a
 * little-endian length prefix for variable types, then the contents.
 */
package belrarix.zigbee.zcl;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

/**
 * Enum of the ZCL Data Types
 */
public enum ZCLDataType {
    NULL((short) 0x00),
    DATA8((short) 0x08),
    DATA16((short) 0x09),
    DATA24((short) 0x0A),
    DATA32((short) 0x0B),
    DATA40((short) 0x0C),
    DATA48((short) 0x0D),
    DATA56((short) 0x0E),
    DATA64((short) 0x0F),
    BOOLEAN((short) 0x10),
    BITMAP8((short) 0x18),
    BITMAP16((short) 0x19),
    BITMAP24((short) 0x1A),
    BITMAP32((short) 0x1B),
    BITMAP40((short) 0x1C),
    BITMAP48((short) 0x1D),
    BITMAP56((short) 0x1E),
    BITMAP64((short) 0x1F),
    UINT8((short) 0x20),
    UINT16((short) 0x21),
    UINT24((short) 0x22),
    UINT32((short) 0x23),
    UINT40((short) 0x24),
    UINT48((short) 0x25),
    UINT56((short) 0x26),
    UINT64((short) 0x27),
    INT8((short) 0x28),
    INT16((short) 0x29),
    INT24((short) 0x2A),
    INT32((short) 0x2B),
    INT40((short) 0x2C),
    INT48((short) 0x2D),
    INT56((short) 0x2E),
    INT64((short) 0x2F),
    ENUM8((short) 0x30),
    ENUM16((short) 0x31),
    FLOAT16((short) 0x38),
    FLOAT32((short) 0x39),
    FLOAT64((short) 0x3A),
    OCTET_STRING((short) 0x41),
    CHARACTER_STRING((short) 0x42),
    LONG_OCTET_STRING((short) 0x43),
    LONG_CHARACTER_STRING((short) 0x44),
    ZIGBEEARRAY((short) 0x48),
    STRUCT((short) 0x4C),
    SET((short) 0x50),
    BAG((short) 0x51),
    TIMEOFDAY((short) 0xE0),
    DATE((short) 0xE1),
    UTC_TIME((short) 0xE2),
    CLUSTER_ID((short) 0xE8),
    ATTRIBUTE_ID((short) 0xE9),
    BACNET_OID((short) 0xEA),
    IEEE_ADDRESS((short) 0xF0),
    SECURITY_KEY((short) 0xF1);

    /**
     * Held as a short so IDs above 0x7F, such as 0xE0, stay positive; the range checks in the is*
     * methods rely on this numeric order.
     */
    private final short dataType;

    ZCLDataType(final short dataType) {
        this.dataType = dataType;
    }

    public short getValue() {
        return dataType;
    }

    /**
     * Because && binds tighter than ||, this reads as intRange || (isUtcTime && notBoolean);
     * UTC_TIME's ID is never BOOLEAN's, so the result is true exactly for IDs 0x20 to 0x2F and for
     * UTC_TIME.
     */
    public boolean isAnalog() {
        if (((dataType >= UINT8.dataType) && (dataType <= INT64.dataType)) || (dataType == UTC_TIME.dataType) && (dataType != BOOLEAN.dataType)) {
            return true;
        }
        return false;
    }

    /**
     * Covers the unsigned and signed integers together, IDs 0x20 through 0x2F, sixteen types in
     * all.
     */
    public boolean isInt() {
        return (((dataType >= UINT8.dataType) && (dataType <= INT64.dataType)));
    }

    public boolean isEnum() {
        return ((dataType == ENUM8.dataType) || (dataType == ENUM16.dataType));
    }

    public boolean isBoolean() {
        return (dataType == BOOLEAN.dataType);
    }

    public boolean isBitmap() {
        return ((dataType == BITMAP8.dataType)
                || (dataType == BITMAP16.dataType)
                || (dataType == BITMAP24.dataType)
                || (dataType == BITMAP32.dataType)
                || (dataType == BITMAP40.dataType)
                || (dataType == BITMAP48.dataType)
                || (dataType == BITMAP56.dataType)
                || (dataType == BITMAP64.dataType));
    }

    public boolean isString() {
        return ((dataType == CHARACTER_STRING.dataType) || (dataType == LONG_CHARACTER_STRING.dataType));
    }

    /**
     * These are the types that getInstance(byte[]) gives a length prefix to and accepts at any
     * content length; SET and BAG are not among them.
     */
    public boolean isVariableType() {
        return ((dataType == OCTET_STRING.dataType)
                || (dataType == LONG_OCTET_STRING.dataType)
                || (dataType == CHARACTER_STRING.dataType)
                || (dataType == LONG_CHARACTER_STRING.dataType)
                || (dataType == ZIGBEEARRAY.dataType)
                || (dataType == STRUCT.dataType));
    }

    /**
     * Fixed types return their value width; the variable types return their prefix width instead,
     * 1 for short strings and 2 for long strings, arrays and structs. NULL, SET and BAG fall to
     * the default of 0.
     */
    public int getDataTypeSize() {
        switch (this) {
            case DATA8:
            case UINT8:
            case INT8:
            case ENUM8:
            case BITMAP8:
            case BOOLEAN:
                return 1;
            case DATA16:
            case UINT16:
            case INT16:
            case ENUM16:
            case BITMAP16:
            case FLOAT16:
            case CLUSTER_ID:
            case ATTRIBUTE_ID:
                return 2;
            case DATA24:
            case UINT24:
            case INT24:
            case BITMAP24:
                return 3;
            case DATA32:
            case UINT32:
            case INT32:
            case BITMAP32:
            case FLOAT32:
            case UTC_TIME:
            case TIMEOFDAY:
            case DATE:
            case BACNET_OID:
                return 4;
            case DATA40:
            case UINT40:
            case INT40:
            case BITMAP40:
                return 5;
            case DATA48:
            case UINT48:
            case INT48:
            case BITMAP48:
                return 6;
            case DATA56:
            case UINT56:
            case INT56:
            case BITMAP56:
                return 7;
            case DATA64:
            case UINT64:
            case INT64:
            case BITMAP64:
            case FLOAT64:
            case IEEE_ADDRESS:
                return 8;
            case SECURITY_KEY:
                return 16;
            case OCTET_STRING:
            case CHARACTER_STRING:
                return 1;
            case LONG_OCTET_STRING:
            case LONG_CHARACTER_STRING:
            case ZIGBEEARRAY:
            case STRUCT:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * A fixed-size list over a fresh values() array, in declaration order, which is the order the
     * lookups search.
     */
    public static Collection<ZCLDataType> getAll() {
        return Arrays.asList(values());
    }

    /**
     * Get an instance of Data type via the byte representation of the ID allowing you to just pass in the byte portion of the data type
     *
     * @param dataType - byte data value
     * @return Data type object enum for the byte specified
     */
    public static ZCLDataType getInstance(byte dataType) {
        // Masking widens the signed byte without sign extension: (byte) 0xE0 is -32 but becomes
        // 224, which matches TIMEOFDAY instead of nothing.
        return getInstance((short) (dataType & 0xFF));
    }

    /**
     * Basic way to get an instance of the Data Type by iterating through the possibilities
     *
     * @param dataType - short data value
     * @return Data type object enum for the short specified
     */
    public static ZCLDataType getInstance(short dataType) {
        // Linear search by ID; an ID no constant uses, such as 0x01, returns null.
        Collection<ZCLDataType> list = getAll();

        for (ZCLDataType zclDataType : list) {
            if (dataType == zclDataType.getValue()) {
                return zclDataType;
            }
        }
        return null;
    }

    /**
     * Wraps the null of an unknown ID as an empty Optional.
     */
    public static Optional<ZCLDataType> get(short typeID) {

        return Optional.ofNullable(getInstance(typeID));
    }

    /**
     * Goes through the byte overload, so the same 0xFF masking applies.
     */
    public static Optional<ZCLDataType> get(byte typeID) {

        return Optional.ofNullable(getInstance(typeID));
    }

    /**
     * Builds a zero value: the ID byte, then getDataTypeSize zero bytes. UINT16 gives {0x21, 0,
     * 0}; a variable type gets an empty length prefix, so CHARACTER_STRING gives {0x42, 0}.
     */
    public AnyType getInstance() {
        AnyType anyType = new AnyType();
        byte[] bytes = new byte[1 + this.getDataTypeSize()];
        Arrays.fill(bytes, (byte) 0x00);
        // Keeps the low eight bits of the ID, so IEEE_ADDRESS's 0xF0 is stored as the byte 0xF0.
        bytes[0] = (byte) (this.getValue() & 0xFF);
        anyType.setBytes(bytes);
        return anyType;
    }

    /**
     * Accepts only a value whose type ID equals this constant's ID cast to a byte, then wraps it
     * in a new AnyType. A null or mismatched value throws IllegalArgumentException.
     */
    public AnyType getInstance(AZigBeeType val) {
        if (val == null) {
            throw new IllegalArgumentException("Value Cannot be NULL");
        }
        if (val.getZigBeeTypeId() != (byte) this.getValue()) {
            String actualType;
            // For the message, a known ID is reported as that constant's numeric ID and an unknown
            // one as the raw ID, both beside this constant's name.
            ZCLDataType argumentDataType = getInstance(val.getZigBeeTypeId());
            if (argumentDataType == null) {
                actualType = String.valueOf(val.getZigBeeTypeId());
            } else {
                actualType = String.valueOf(argumentDataType.getValue());
            }
            throw new IllegalArgumentException("Value is incorrect type: " + actualType + ", expected: " + this.name());
        }
        return new AnyType(val);
    }

    public AnyType getInstance(byte[] contents) {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be NULL");
        }
        // A fixed type must get exactly its width, for example 2 bytes for UINT16; a variable type
        // takes contents of any length. NULL, SET and BAG have width 0, so they accept only an
        // empty array and produce just the ID byte.
        if ((contents.length != this.getDataTypeSize()) && (!this.isVariableType())) {
            throw new IllegalArgumentException("Contents invalid size of " + contents.length + ", expected size of " + this.getDataTypeSize());
        }

        AnyType anyType = new AnyType();

        byte[] bytes;
        if (this.isVariableType()) {
            // Total size is one ID byte, plus the prefix, plus the contents; a fixed type needs no
            // extra room because its contents length equals its width.
            bytes = new byte[1 + this.getDataTypeSize() + contents.length];
        } else {
            bytes = new byte[1 + this.getDataTypeSize()];
        }
        Arrays.fill(bytes, (byte) 0x00);
        bytes[0] = (byte) (this.getValue() & 0xFF);
        int index = 1;

        if (this.isVariableType()) {
            // Writes contents.length little-endian into the prefix bytes: 300 bytes for
            // LONG_CHARACTER_STRING is 0x012C, stored as 0x2C then 0x01.
            for (int i = 0; i < this.getDataTypeSize(); i++) {
                bytes[index++] = (byte) ((contents.length >> (8 * i)) & 0xFF);
            }
        }

        // The contents follow the prefix; for fixed types index is still 1, so they fill exactly
        // the bytes after the ID.
        System.arraycopy(contents, 0, bytes, index, contents.length);
        anyType.setBytes(bytes);
        return anyType;
    }
}
