package belrarix.zigbee;

import java.util.Objects;
import java.util.Optional;

/**
 * One named subfield of a bitmap field. The mask selects its bits and the optional right shift
 * moves them down before they are compared.
 */
public class BitmapElement {

    private final String name;
    private final String typeName;
    private final int mask;
    private final Integer shiftRight;

    private BitmapElement(String name, String typeName, int mask, Integer shiftRight) {
        this.name = name;
        this.typeName = typeName;
        this.mask = mask;
        this.shiftRight = shiftRight;
    }

    public String getName() {
        return name;
    }

    /**
     * A reference to a type object for interpretation purposes.
     * @return  A type name used to get a type object
     */
    public String getTypeName() {
        return typeName;
    }

    public int getMask() {
        return mask;
    }

    /**
     * Empty means no shift. FieldBitmap.evaluate then uses 0.
     */
    public Optional<Integer> getShiftRight() {
        return Optional.ofNullable(shiftRight);
    }

    public static class Builder {
        private String name = null;
        private String typeName = null;
        private Integer mask = null;
        private Integer shiftRight = null;

        /**
         * A shift of zero is allowed. Only negative values are rejected.
         */
        private static final int MIN_SHIFT_RIGHT = 0;

        public Builder setName(String name) {
            checkString("Name", name);
            this.name = name;
            return this;
        }


        public Builder setTypeName(String typeName) {
            checkString("Type", typeName);
            this.typeName = typeName;
            return this;
        }

        /**
         * Set the mask for parsing the bitmap.
         * When setting the mask value using a string, the radix is implied to be hexadecimal.
         * @param mask  The mask where a value of 1 represents a bit specified for the given bitmap
         * @return  A reference to this builder
         */
        public Builder setMask(String mask) {
            Objects.requireNonNull(mask);
            return setMask(Integer.parseUnsignedInt(mask, 16));
        }

        public Builder setMask(Integer mask) {
            Objects.requireNonNull(mask);
            this.mask = mask;
            return this;
        }

        /**
         * Passing null leaves any earlier value in place instead of clearing it.
         */
        public Builder setShiftRight(Integer shiftRight) {
            if(shiftRight == null) {
                return this;
            }
            if(shiftRight < MIN_SHIFT_RIGHT) {
                String message = String.format("Invalid Bit Shift Right Value '%d'. Cannot Be Less Than %d", shiftRight, MIN_SHIFT_RIGHT);
                throw new IllegalArgumentException(message);
            }
            this.shiftRight = shiftRight;
            return this;
        }

        private void checkString(String fieldName, String value) {
            Objects.requireNonNull(value);
            if(value.isEmpty()) {
                throw new IllegalArgumentException("Cannot Set To Empty String For " + fieldName);
            }
        }

        /**
         * A missing name throws IllegalStateException, but a missing type name or mask throws
         * IllegalArgumentException.
         */
        public BitmapElement create() {
            if(name == null) {
                throw new IllegalStateException("Missing Name");
            }
            if(typeName == null) {
                throw new IllegalArgumentException("Missing Type Name");
            }
            if(mask == null) {
                throw new IllegalArgumentException("Missing Mask");
            }

            return new BitmapElement(name, typeName, mask, shiftRight);
        }
    }
}
