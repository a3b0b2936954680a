package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Result of a command discovery on one cluster side: the IDs of the commands found.
 */
public class DiscoverCommandRecord extends DefaultRecord<DiscoverCommandRecord> {

    public final ClusterID clusterID;
    public final ClusterSideEnum clusterSide;
    public final DiscoverCommandEnum commandType;
    public final List<UInt8> commands = new CopyOnWriteArrayList<>();

    public DiscoverCommandRecord(String name, ClusterID clusterID, ClusterSideEnum clusterSide, DiscoverCommandEnum commandType,
                                 DefaultRecordCallback<DiscoverCommandRecord> callback) {
        super(name, callback);
        this.clusterID = clusterID;
        this.clusterSide = clusterSide;
        this.commandType = commandType;
    }

    public void addCommand(UInt8 commandID) {
        commands.add(commandID);
    }
}
