/*
 * Immutable description of a field, assembled through the nested FieldBuilder and copied into a
 * Field by create(). The builder starts with no array, a one-octet count width and no length
 * field, condition or bitmap. The Optional getters wrap the length field and the bitmap, while
 * type and presentIf are returned as stored and may be null.
 */
package belrarix.zigbee;

import java.util.Objects;
import java.util.Optional;

/**
 * One field of a command payload or of a compound type. The type may be null when the model names
 * a type that was not found.
 */
public class Field {

    private final String name;
    private final Type type;
    private final boolean isArray;
    /**
     * Width in octets, not a number of elements; it stays 1 unless the builder sets it.
     */
    private final int arrayLength;
    private final String arrayLengthField;
    private final String presentIf;
    private final FieldBitmap fieldBitmap;

    /**
     * Private, so the only way to a Field is FieldBuilder.create.
     */
    private Field(String name, Type type, boolean isArray, int arrayLength, String arrayLengthField, String presentIf,
                  FieldBitmap fieldBitmap) {
        this.name = name;
        this.type = type;
        this.isArray = isArray;
        this.arrayLength = arrayLength;
        this.arrayLengthField = arrayLengthField;
        this.presentIf = presentIf;
        this.fieldBitmap = fieldBitmap;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public boolean isArray() {
        return isArray;
    }

    /**
     * The width in octets of the element count that precedes an array's elements.
     */
    public int getArrayLength() {
        return arrayLength;
    }

    /**
     * The earlier field that holds this array's element count, if any.
     */
    public Optional<String> getArrayLengthField() {
        // Wraps the stored name, so a field without one gives Optional.empty() instead of null.
        return Optional.ofNullable(arrayLengthField);
    }

    public String getPresentIf() {
        return presentIf;
    }

    public Optional<FieldBitmap> getFieldBitmap() {
        return Optional.ofNullable(fieldBitmap);
    }

    public static class FieldBuilder {
        private String name = null;
        private Type type = null;
        private boolean isArray = false;
        private int arrayLength = 1;
        private String arrayLengthField = null;
        private String presentIf = null;
        private FieldBitmap fieldBitmap = null;

        public FieldBuilder setName(String name) {
            // Rejects null at once with NullPointerException, so create() finds name null only
            // when setName was never called.
            Objects.requireNonNull(name);
            this.name = name;
            return this;
        }

        /**
         * No null check here, so a type that could not be resolved passes through as null.
         */
        public FieldBuilder setType(Type type) {
            this.type = type;
            return this;
        }

        public FieldBuilder setIsArray(boolean isArray) {
            this.isArray = isArray;
            return this;
        }

        public FieldBuilder setArrayLength(int arrayLength) {
            this.arrayLength = arrayLength;
            return this;
        }

        public FieldBuilder setArrayLengthField(String arrayLengthField) {
            this.arrayLengthField = arrayLengthField;
            return this;
        }

        public FieldBuilder setPresentIf(String presentIf) {
            this.presentIf = presentIf;
            return this;
        }

        public FieldBuilder setFieldBitmap(FieldBitmap fieldBitmap) {
            this.fieldBitmap = fieldBitmap;
            return this;
        }

        public Field create() {
            // Name is the only value create checks; null type, presentIf, length field and bitmap
            // are all accepted.
            if (name == null) {
                throw new IllegalStateException("Missing Name");
            }
            // The builder is not cleared, so calling create again yields a second Field with the
            // same values.
            return new Field(name, type, isArray, arrayLength, arrayLengthField, presentIf, fieldBitmap);
        }
    }
}
