/*
 * Holds cluster ID 0x0009 and revision 1; getClusterID wraps the ID in a new ClusterID on each
 * call.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.ClusterID;

public class Alarms {
    public final static int ID = 0x0009;
    public final static int CLUSTER_REVISION = 1;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }
}
