/*
 * Describes one attribute of a cluster as an immutable record built through AttributeBuilder, with
 * the readable, writable and reportable flags packed into an 8-bit property bitmask. The builder
 * collects values, and create validates the required ones, turns the three booleans into bits 0, 1
 * and 2, and calls the private constructor. The owning cluster is the one field left open after
 * construction: Cluster.Builder.create hands it in through setCluster, which accepts it once, so
 * getCluster returns null until that step.
 */
package belrarix.zigbee;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterSideEnum;

import java.util.Objects;
import java.util.Optional;

public class Attribute {

    /**
     * The specification that defines this attribute's information.
     * <p>
     *     This can be null but should be set to prevent NPEs resulting from users calling {@link #getCluster()}
     * </p>
     */
    private Cluster cluster;

    private final AttributeID attributeID;
    private final String name;
    private final Type type;
    private final ClusterSideEnum clusterSide;
    private final Type enumerationType;
    /**
     * Bit 0 is readable, bit 1 writable and bit 2 reportable; an attribute that is readable and
     * reportable but not writable gets 0b101, which is 5.
     */
    private final Bitmap8 propertyBitmask;
    private final boolean isDeprecated;
    private final boolean sceneRequired;

    // 0 is considered the LSB
    private static final int READABLE_BIT = 0;
    /**
     * These are bit positions, not masks: WRITABLE_BIT selects the value 2 and REPORTABLE_BIT the
     * value 4 within the bitmask.
     */
    private static final int WRITABLE_BIT = 1;
    private static final int REPORTABLE_BIT = 2;


    private Attribute(AttributeID attributeID, String name, Type type, ClusterSideEnum clusterSide, Type enumerationType,
                      Bitmap8 propertyBitmask, boolean isDeprecated, boolean sceneRequired) {
        this.attributeID = attributeID;
        this.name = name;
        this.type = type;
        this.clusterSide = clusterSide;
        this.enumerationType = enumerationType;
        this.propertyBitmask = propertyBitmask;
        this.isDeprecated = isDeprecated;
        this.sceneRequired = sceneRequired;
    }

    public AttributeID getAttributeID() {
        return attributeID;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public ClusterSideEnum getClusterSide() {
        return clusterSide;
    }

    public Bitmap8 getPropertyBitmask() {
        return propertyBitmask;
    }

    /**
     * Reads the flag back from the bitmask built in create rather than from a stored boolean, so
     * the three is-methods and getPropertyBitmask report the same bits.
     */
    public boolean isReadable() {
        return propertyBitmask.isBitSet(READABLE_BIT);
    }

    public boolean isWritable() {
        return propertyBitmask.isBitSet(WRITABLE_BIT);
    }

    public boolean isReportable() {
        return propertyBitmask.isBitSet(REPORTABLE_BIT);
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public boolean isSceneRequired() {
        return sceneRequired;
    }

    /**
     * Accepts the owning cluster once and throws IllegalStateException on a second call, so one
     * Attribute object added to two clusters fails when the second cluster is created.
     */
    protected void setCluster(Cluster cluster) {
        Objects.requireNonNull(cluster);
        if(this.cluster != null) {
            throw new IllegalStateException("Cluster already set for attribute: " + name);
        }
        this.cluster = cluster;
    }

    /**
     * Null until Cluster.Builder.create has assigned the parent.
     */
    public Cluster getCluster() {
        return cluster;
    }



    /**
     * Empty unless the builder's setEnumerationType was called, the only way enumerationType gets
     * a value.
     */
    public Optional<Type> getEnumerationType() {
        return Optional.ofNullable(enumerationType);
    }

    /**
     * Object setters reject null arguments; the enumeration type and the boolean flags may be left
     * unset.
     */
    public static class AttributeBuilder {
        private AttributeID attributeID = null;
        private String name = null;
        private Type type = null;
        private ClusterSideEnum clusterSide = null;
        private Type enumerationType = null;
        private Bitmap8 propertyBitmask = null;

        private boolean readable = false;
        private boolean writable = false;
        private boolean reportable = false;
        private boolean sceneRequired = false;
        private boolean isDeprecated = false;

        public AttributeBuilder setAttributeID(AttributeID attributeID) {
            Objects.requireNonNull(attributeID);
            this.attributeID = attributeID;
            return this;
        }

        public AttributeBuilder setName(String name) {
            Objects.requireNonNull(name);
            this.name = name;
            return this;
        }

        public AttributeBuilder setType(Type type) {
            Objects.requireNonNull(type);
            this.type = type;
            return this;
        }

        public AttributeBuilder setClusterSide(ClusterSideEnum clusterSide) {
            Objects.requireNonNull(clusterSide);
            this.clusterSide = clusterSide;
            return this;
        }

        public AttributeBuilder setEnumerationType(Type enumerationType) {
            Objects.requireNonNull(enumerationType);
            this.enumerationType = enumerationType;
            return this;
        }

        public AttributeBuilder setReadable(boolean readable) {
            this.readable = readable;
            return this;
        }

        public AttributeBuilder setWritable(boolean writable) {
            this.writable = writable;
            return this;
        }

        public AttributeBuilder setReportable(boolean reportable) {
            this.reportable = reportable;
            return this;
        }

        public AttributeBuilder setDeprecated(boolean deprecated) {
            isDeprecated = deprecated;
            return this;
        }

        public AttributeBuilder setSceneRequired(boolean sceneRequired) {
            this.sceneRequired = sceneRequired;
            return this;
        }

        /**
         * Checks attributeID, name, type and clusterSide in that order, throwing
         * IllegalStateException for the first one missing; enumerationType stays absent and unset
         * flags stay false.
         */
        public Attribute create() {
            if(attributeID == null) {
                throw new IllegalStateException("Missing AttributeID");
            }
            if(name == null) {
                throw new IllegalStateException("Missing Name");
            }
            if(type == null) {
                throw new IllegalStateException("Missing Type");
            }
            if(clusterSide == null) {
                throw new IllegalStateException("Missing ClusterSide");
            }

            configurePropertyBitmask();
            return new Attribute(attributeID, name, type, clusterSide, enumerationType, propertyBitmask, isDeprecated, sceneRequired);
        }

        /**
         * Builds a fresh Bitmap8 on each call, so attributes created from one builder do not share
         * a bitmask object; unset flags stay 0, e.g. only setWritable(true) gives 0b010.
         */
        private void configurePropertyBitmask() {
            propertyBitmask = new Bitmap8();
            if(readable) {
                propertyBitmask.setBit(READABLE_BIT);
            }
            if(writable) {
                propertyBitmask.setBit(WRITABLE_BIT);
            }
            if(reportable) {
                propertyBitmask.setBit(REPORTABLE_BIT);
            }
        }
    }
}
