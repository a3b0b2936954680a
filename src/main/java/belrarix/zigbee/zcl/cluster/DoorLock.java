package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.ClusterID;

public class DoorLock {
    public final static int ID = 0x0101;
    public final static int CLUSTER_REVISION = 3;

    /**
     * Each call builds a new ClusterID from ID.
     */
    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

}
