/*
 * Derives an enumerated type from an existing Type: the builder copies the base type's name, ID,
 * length, range and invalid value and adds a name-to-value enumeration map. The result always has
 * an empty field list, so isCompoundType is false for it.
 */
package belrarix.zigbee;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FieldEnumerationType extends Type {

    protected FieldEnumerationType(String name, String shortName, byte zigbeeTypeID, int octetLength, boolean isVariable,
                                   String minInclusive, String maxInclusive, String invalidValue, Map<String, Integer> enumerationMap) {
        super(name, shortName, zigbeeTypeID, octetLength, isVariable, minInclusive, maxInclusive, invalidValue, enumerationMap, Collections.emptyList());
    }

    public static class Builder {
        private Type type = null;
        private Map<String, Integer> enumerationMap;

        public Builder() {
            this.type = null;
            this.enumerationMap = new LinkedHashMap<>();
        }

        public Builder setType(Type type) {
            Objects.requireNonNull(type);
            this.type = type;
            return this;
        }

        /**
         * Names are keys, so adding a name again overwrites its value, and the LinkedHashMap keeps
         * the first insertion order.
         */
        public Builder addEnumeration(String name, Integer value) {
            Objects.requireNonNull(name);
            Objects.requireNonNull(value);
            this.enumerationMap.put(name, value);
            return this;
        }

        public Builder addEnumeration(Map<String, Integer> enumerationMap) {
            Objects.requireNonNull(enumerationMap);
            this.enumerationMap.putAll(enumerationMap);
            return this;
        }

        /**
         * Both a base type and at least one enumeration entry are required, and a missing one is
         * reported with IllegalArgumentException rather than IllegalStateException.
         */
        public FieldEnumerationType create() {
            if(type == null) {
                throw new IllegalArgumentException("Missing Type");
            }

            if(enumerationMap.isEmpty()) {
                throw new IllegalArgumentException("Missing Enumeration Type");
            }

            return new FieldEnumerationType(type.getName(), type.getShortName(), type.getTypeID(), type.getOctetLength(), type.isVariable(),
                    type.getMinInclusive(), type.getMaxInclusive(), type.getInvalidValue(),
                    enumerationMap);
        }
    }
}
