/*
 * Asks a remote node to leave the network through ZigbeeNetworkBuilder.zdoNetworkLeave. The
 * constructor takes the node's NodeId and IEEEAddress from its descriptor and refuses to build the
 * function unless both are present. buildFunction then sends the request with those two stored
 * values.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.dialoguefactory.LeaveRequestRecord;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;

public class RemoteDeviceLeaveNetworkFunction
        extends DeviceFunction<LeaveRequestRecord> {

    public static final String remoteNetworkLeaveName = "Remote Device Leave Network";

    private final ZigbeeNetworkBuilder networkManager;

    private final DeviceConnection connection;

    private final NodeId destinationNodeId;

    private final IEEEAddress destinationAddress;

    public RemoteDeviceLeaveNetworkFunction(NodeDescriptor destNodeDescriptor,
                                            ZigbeeNetworkBuilder networkManager,
                                            DeviceConnection connection)
            throws InvalidParameterException {

        super(remoteNetworkLeaveName);
        this.networkManager = networkManager;
        this.connection = connection;

        // Both IDs are checked before either is read, so a descriptor missing one fails with
        // InvalidParameterException rather than NoSuchElementException from Optional.get.
        if (!destNodeDescriptor.getID(NodeId.class).isPresent()) {
            throw new InvalidParameterException("NodeId not present");
        }

        if (!destNodeDescriptor.getID(IEEEAddress.class).isPresent()) {
            throw new InvalidParameterException("IEEEAddress not present");
        }

        this.destinationNodeId = destNodeDescriptor.getID(NodeId.class).get();
        this.destinationAddress = destNodeDescriptor.getID(IEEEAddress.class)
                .get();

    }

    @Override
    public LeaveRequestRecord buildFunction(
            FunctionResult<LeaveRequestRecord> functionResult) {

        // Function parameters are unused; the last two arguments are passed as null, and the
        // builder's record is returned.
        return networkManager.zdoNetworkLeave(connection,
                destinationNodeId, destinationAddress, null, null);

    }

}
