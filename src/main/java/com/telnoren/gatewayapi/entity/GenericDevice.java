package com.telnoren.gatewayapi.entity;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.gatewayapi.exception.ExceptionUtils;
import com.telnoren.rotarrandevicemodel.DeviceModel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * A generic implementation of the Device class.  
 * GenericDevice is used when a device is not exposed as a more specific device type  
 */
public class GenericDevice extends Device {
	private final DeviceType deviceType;
	
	/**
	 * Constructor
	 * 
	 * @param deviceModel Underlying device model providing all native API access to configure the device.
	 * @param deviceConnectionType Type of connection transport this device is using
	 * @param dialogueManager Dialogue manager used to handle dialogue requests from this device
	 * @param clientExecutor Executor used to handle client asynchronous requests
	 */
    public GenericDevice(DeviceModel deviceModel, DeviceConnectionType deviceConnectionType, DialogueManager dialogueManager, Executor clientExecutor) {
    	super(deviceModel, deviceConnectionType, dialogueManager, clientExecutor);
    	// Group and type are copied from the model once, so getDeviceType always returns this same
    	// instance.
    	deviceType = new DeviceType(deviceModel.getDeviceType().getDeviceGroup(), deviceModel.getDeviceType().getDeviceType());
	}

    /* (non-Javadoc)
     * @see com.telnoren.gatewayapi.entity.Device#getDeviceType()
     */
    @Override
    public DeviceType getDeviceType() {
    	return deviceType;
    }

    /*
     * Default reporting operation not valid on generic devices
     */
    @Override
    public CompletableFuture<String> enableDefaultReporting() throws IllegalStateException {
		// Nothing is sent to the device. The call returns at once with the future built by
		// ExceptionUtils and this message, so callers should handle it through the future rather
		// than a catch block.
		return ExceptionUtils.exceptionalFuture("enableDefaultReporting is not implemented on this device type");
	}

}
