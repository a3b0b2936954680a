/*
 * Describes a cluster command, with its ID, name, side and ordered field list, built through
 * CommandBuilder. create checks the ID, name and cluster side and freezes a copy of the collected
 * fields. The parent cluster is assigned afterwards by Cluster.Builder.create through setCluster,
 * which allows one assignment, so getCluster returns null before that.
 */
package belrarix.zigbee;

import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Command {

    private final UInt8 commandID;
    private final String name;
    private final Collection<Field> fields;
    private Cluster cluster = null;
    private final ClusterSideEnum clusterSide;

    private Command(UInt8 commandID, String name, ClusterSideEnum clusterSide, Collection<Field> fields) {
        this.commandID = commandID;
        this.name = name;
        this.clusterSide = clusterSide;
        this.fields = fields;
    }

    public UInt8 getCommandID() {
        return commandID;
    }

    public String getName() {
        return name;
    }

    public Collection<Field> getFields() {
        return fields;
    }

    public ClusterSideEnum getClusterSide() {
        return clusterSide;
    }

    public Cluster getCluster() {
        return cluster;
    }

    /**
     * A second assignment throws, so one Command object cannot be listed in two created clusters.
     */
    protected void setCluster(Cluster cluster) {
        Objects.requireNonNull(cluster);
        if(this.cluster != null) {
            throw new IllegalStateException("Command "+ name + " already has a cluster parent");
        }
        this.cluster = cluster;
    }

    public static class CommandBuilder {
        private UInt8 commandID;
        private String name;
        private ClusterSideEnum clusterSide;
        private List<Field> fields = new ArrayList<>();

        /**
         * Masking the signed byte with 0xFF keeps values above 127 unsigned, e.g. (byte) 0x80,
         * which Java holds as -128, becomes UInt8 128.
         */
        public CommandBuilder setCommandID(byte commandID) {
            this.setCommandID(new UInt8((short)(commandID & 0xFF)));
            return this;
        }

        public CommandBuilder setCommandID(UInt8 commandID) {
            Objects.requireNonNull(commandID);
            this.commandID = commandID;
            return this;
        }

        /**
         * Null gives NullPointerException and an empty name gives IllegalStateException.
         */
        public CommandBuilder setName(String name) {
            Objects.requireNonNull(name);
            if(name.isEmpty()) {
                throw new IllegalStateException("Cannot Have Empty String For Name");
            }
            this.name = name;
            return this;
        }

        public CommandBuilder addField(Field field) {
            Objects.requireNonNull(field);
            this.fields.add(field);
            return this;
        }

        public CommandBuilder addFields(Collection<Field> fields) {
            Objects.requireNonNull(fields);
            this.fields.addAll(fields);
            return this;
        }

        /**
         * Null is accepted here; a missing side is reported only when create runs.
         */
        public CommandBuilder setClusterSide(ClusterSideEnum clusterSide) {
            this.clusterSide = clusterSide;
            return this;
        }

        public Command create() {
            if(commandID == null) {
                throw new IllegalStateException("Missing CommandID");
            }
            if(name == null) {
                throw new IllegalStateException("Missing Name");
            }
            if(clusterSide == null) {
                throw new IllegalStateException("Missing Cluster Side");
            }

            // Because the list is copied, fields added to the builder after create do not appear
            // in this command, and the returned list cannot be modified.
            return new Command(commandID, name, clusterSide, Collections.unmodifiableList(new ArrayList<>(fields)));
        }
    }
}
