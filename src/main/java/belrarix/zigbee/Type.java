/*
 * Describes a data type by name, short name, one-byte type ID, octet length, optional range and
 * invalid-value strings, an enumeration map and, for compound types, an ordered field list.
 * Instances come from Type.Builder or, for enumerated types, from the FieldEnumerationType
 * subclass through the protected constructor. The octet length is what CommandParserSymbolTable
 * uses to choose 1-, 2- or 3-byte integer decoding of a field payload.
 */
package belrarix.zigbee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Type {

    private final String name;
    private final String shortName;
    private final byte zigbeeTypeID;
    private final int octetLength;
    private final boolean isVariable;
    /**
     * These stay strings and are null when setMin, setMax or setInvalid were not called; nothing
     * here parses or compares them.
     */
    private final String minInclusive;
    private final String maxInclusive;
    private final String invalidValue;
    private final Map<String, Integer> enumerationMap;

    private final List<Field> fields;

    protected Type(String name, String shortName, byte zigbeeTypeID, int octetLength, boolean isVariable,
                   String minInclusive, String maxInclusive, String invalidValue, Map<String, Integer> enumerationMap,
                   List<Field> fields) {
        this.name = name;
        this.shortName = shortName;
        this.zigbeeTypeID = zigbeeTypeID;
        this.octetLength = octetLength;
        this.isVariable = isVariable;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
        this.invalidValue = invalidValue;
        this.enumerationMap = enumerationMap;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public byte getTypeID() {
        return zigbeeTypeID;
    }

    public int getOctetLength() {
        return octetLength;
    }

    public boolean isVariable() {
        return isVariable;
    }

    public String getMinInclusive() {
        return minInclusive;
    }

    public String getMaxInclusive() {
        return maxInclusive;
    }

    public String getInvalidValue() {
        return invalidValue;
    }

    public Map<String, Integer> getEnumerationMap() {
        return enumerationMap;
    }

    /**
     * A type counts as compound exactly when it has at least one field; enumeration entries play
     * no part.
     */
    public boolean isCompoundType() {
        return !fields.isEmpty();
    }

    /**
     * Each call wraps the list in a read-only view, so callers cannot add or remove fields through
     * it.
     */
    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }


    public static class Builder {
        protected String name = null;
        protected String shortName = null;
        protected Byte zigbeeTypeID = null;
        protected Integer octetLength = null;
        /**
         * Unlike the other boxed fields, isVariable starts false rather than null, so create does
         * not require it to be set.
         */
        protected Boolean isVariable = false;
        protected String minInclusive = null;
        protected String maxInclusive = null;
        protected String invalidValue = null;
        /**
         * This is a HashMap, so unlike FieldEnumerationType.Builder the entries keep no insertion
         * order; repeated names overwrite.
         */
        protected Map<String, Integer> enumerationMap = new HashMap<>();
        protected List<Field> fields = new ArrayList<>();

        public Builder setName(String name) {
            Objects.requireNonNull(name);
            this.name = name;
            return this;
        }

        public Builder setShortName(String name) {
            Objects.requireNonNull(name);
            this.shortName = name;
            return this;
        }

        public Builder setTypeID(Byte typeID) {
            Objects.requireNonNull(typeID);
            this.zigbeeTypeID = typeID;
            return this;
        }

        public Builder setOctetLength(Integer octetLength) {
            Objects.requireNonNull(octetLength);
            this.octetLength = octetLength;
            return this;
        }

        public Builder setIsVariable(Boolean isVariable) {
            Objects.requireNonNull(isVariable);
            this.isVariable = isVariable;
            return this;
        }

        public Builder setMin(String minInclusive) {
            Objects.requireNonNull(minInclusive);
            this.minInclusive = minInclusive;
            return this;
        }

        public Builder setMax(String maxInclusive) {
            Objects.requireNonNull(maxInclusive);
            this.maxInclusive = maxInclusive;
            return this;
        }

        public Builder setInvalid(String invalidValue) {
            Objects.requireNonNull(invalidValue);
            this.invalidValue = invalidValue;
            return this;
        }

        /**
         * Add an enumeration mapping to the type specification.
         *
         * @param name  The name of the enumeration
         * @param value The value associated with the enumeration
         * @return The reference to this Type.Builder with the modifications
         */
        public Builder addEnumeration(String name, Integer value) {
            Objects.requireNonNull(name);
            Objects.requireNonNull(value);
            this.enumerationMap.put(name, value);
            return this;
        }

        /**
         * Order is maintained and is the same order the fields will appear in the command field.
         *
         * @param fields The fields to append
         * @return The reference to this Type.Builder with the modifications
         */
        public Builder addAllFields(List<Field> fields) {
            // Appends after any fields already added, so mixing addField and addAllFields builds
            // one sequence in call order.
            Objects.requireNonNull(fields);
            this.fields.addAll(fields);
            return this;
        }

        public Builder addField(Field field) {
            Objects.requireNonNull(field);
            this.fields.add(field);
            return this;
        }

        /**
         * Requires name, short name, type ID and octet length, checked in that order with
         * IllegalStateException; the octet length is not range-checked, so 4 is accepted though
         * CommandParserSymbolTable.getValue returns null for it.
         */
        public Type create() {
            if (name == null) {
                throw new IllegalStateException("Missing name");
            }

            if (shortName == null) {
                throw new IllegalStateException("Missing short name");
            }

            if (zigbeeTypeID == null) {
                throw new IllegalStateException("Missing Type ID");
            }

            if (octetLength == null) {
                throw new IllegalStateException("Missing Octet Length");
            }

            return new Type(name, shortName, zigbeeTypeID, octetLength, isVariable, minInclusive, maxInclusive, invalidValue, enumerationMap, fields);
        }
    }
}
