/*
 * Lists the attribute numbers of cluster 0x000A with their labels and resolves a raw number or an
 * AttributeID back to a constant, returning an empty Optional when none matches.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;

import java.util.Objects;
import java.util.Optional;

public class Time {
    public static final int ID = 0x000A;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {
        TIME("time", 0x0000),
        TIME_STATUS("timeStatus", 0x0001),
        TIME_ZONE("timeZone", 0x0002),
        DST_START("dstStart", 0x0003),
        DST_END("dstEnd", 0x0004),
        DST_SHIFT("dstShift", 0x0005),
        STANDARD_TIME("standardTime", 0x0006),
        LOCAL_TIME("localTime", 0x0007),
        LAST_SET_TIME("lastSetTime", 0x0008),
        VALID_UNTIL_TIME("validUntilTime", 0x0009);
        private final String label;
        private final int id;

        Attribute(String label, int id) {
            this.label = label;
            // Masked to 16 bits once at construction, so getAttributeID can pass the stored value
            // straight through; every listed number is already below 0x10000.
            this.id = id & 0x0000FFFF;
        }

        public int getID() {
            return id;
        }

        public AttributeID getAttributeID() {
            return new AttributeID(getID());
        }

        /**
         * Compares against the masked id, so only 0x0000-0x0009 can match; a caller's 0x10003 is
         * not reduced and finds nothing.
         */
        public static Optional<Attribute> getAttribute(int id) {
            for (Attribute attribute : values()) {
                if (attribute.id == id) {
                    return Optional.of(attribute);
                }
            }
            return Optional.empty();
        }

        public static Optional<Attribute> getAttribute(AttributeID attributeID) {
            // A null attributeID throws a NullPointerException carrying this message before
            // getValue is reached.
            Objects.requireNonNull(attributeID, "Pass in non-null AttributeID for Time Cluster");
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
