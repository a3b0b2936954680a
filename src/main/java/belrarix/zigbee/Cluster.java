/*
 * Groups a cluster's name, ID, attributes and commands into an object that Cluster.Builder creates
 * once all parts are added. create checks the name and ID, freezes copies of the collected
 * attribute and command lists, and then links each attribute and command back to the new cluster
 * through their one-time setCluster methods, so that parent link exists only after create returns.
 */
package belrarix.zigbee;

import com.telnoren.serial.types.ClusterID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public class Cluster {

    private final String name;
    private final ClusterID clusterID;
    private final Collection<Attribute> attributes;
    private final Collection<Command> commands;

    protected Cluster(String name, ClusterID clusterID, Collection<Attribute> attributes, Collection<Command> commands) {
        this.name = name;
        this.clusterID = clusterID;
        this.attributes = attributes;
        this.commands = commands;
    }

    public String getName() {
        return name;
    }

    public ClusterID getClusterID() {
        return clusterID;
    }

    public Collection<Attribute> getAttributes() {
        return attributes;
    }

    public Collection<Command> getCommands() {
        return commands;
    }

    public static class Builder {
        private String name = null;
        private ClusterID clusterID = null;
        /**
         * These lists accumulate across add calls, and duplicates are kept because ArrayList does
         * not check for them.
         */
        private final Collection<Attribute> attributes;
        private final Collection<Command> commands;

        public Builder() {
            this.attributes = new ArrayList<>();
            this.commands = new ArrayList<>();
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setClusterID(ClusterID clusterID) {
            this.clusterID = clusterID;
            return this;
        }

        public Builder addAttributes(Collection<Attribute> attributes) {
            this.attributes.addAll(attributes);
            return this;
        }

        public Builder addAttribute(Attribute attribute) {
            Objects.requireNonNull(attribute);
            this.attributes.add(attribute);
            return this;
        }

        public Builder addCommands(Collection<Command> commands) {
            this.commands.addAll(commands);
            return this;
        }

        public Builder addCommand(Command command) {
            this.commands.add(command);
            return this;
        }

        /**
         * Calling create twice on a builder holding any attribute or command throws
         * IllegalStateException at the linking step, because each of those objects already holds a
         * cluster.
         */
        public Cluster create() {
            if(name == null) {
                throw new IllegalStateException("Name must not be null");
            }

            if(clusterID == null) {
                throw new IllegalStateException("ClusterID must not be null");
            }

            // Copying the builder lists before wrapping means later add calls on the builder do
            // not change the created cluster, and callers cannot modify its lists.
            Cluster cluster = new Cluster(name, clusterID, Collections.unmodifiableList(new ArrayList<>(attributes)),
                    Collections.unmodifiableList(new ArrayList<>(commands)));

            // provide the cluster reference to attributes and commands
            cluster.getAttributes().forEach(attribute -> attribute.setCluster(cluster));
            cluster.getCommands().forEach(command -> command.setCluster(cluster));

            return cluster;
        }
    }
}
