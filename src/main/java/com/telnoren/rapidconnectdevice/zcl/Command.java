/*
 * Value object for one discovered command, identified by its command ID, its cluster side and
 * whether it was found as generated or received. equals and hashCode both use all three fields, so
 * equal commands collapse to one in sets and map keys.
 */
package com.telnoren.rapidconnectdevice.zcl;

import com.telnoren.rapidconnectdevice.DiscoverCommandEnum;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;

/**
 * A command a cluster was found to generate or receive.
 */
public class Command {
    private final UInt8 commandID;
    private final ClusterSideEnum clusterSide;
    private final DiscoverCommandEnum commandType;

    public Command(UInt8 commandID, ClusterSideEnum clusterSide, DiscoverCommandEnum commandType) {
        this.commandID = commandID;
        this.clusterSide = clusterSide;
        this.commandType = commandType;
    }

    public UInt8 getCommandID() {
        return commandID;
    }

    public ClusterSideEnum getClusterSide() {
        return clusterSide;
    }

    public DiscoverCommandEnum getCommandType() {
        return commandType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Command)) {
            return false;
        }
        Command other = (Command) obj;
        // commandType is an enum, so an identity check is enough; commandID and clusterSide are
        // compared with equals, so a null commandID here throws a NullPointerException.
        return commandID.equals(other.commandID) && clusterSide.equals(other.clusterSide) && commandType == other.commandType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(commandID, clusterSide, commandType);
    }
}
