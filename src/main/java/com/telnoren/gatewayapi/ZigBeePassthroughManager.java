/*
 * Bridges callers that work with ZigBeeFrame objects to per-connection passthrough devices that
 * exchange ARHA frames. The constructor creates one MessageListener for each ConnectionInfo up
 * front, and only those connections can take consumers later. Registering a send or receive
 * consumer attaches that connection's MessageListener to the device from the lookup function, once
 * per direction, and then stores the consumer. Device events come back through receiveEvent, which
 * rebuilds a ZigBeeFrame from the frame's payload objects and hands it to each consumer on the
 * executor. sendZigBeeFrame goes the other way and turns a ZigBeeFrame into an ARHA frame for the
 * device.
 */
package com.telnoren.gatewayapi;

import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.IRHAFrame;
import com.telnoren.serial.rha.RHAParser;
import com.telnoren.serial.rha.undefined.RHAUndefined;
import com.telnoren.serial.types.ASerialType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager that provides method for interacting with the radio and
 * provides functionality for receiving events and listeners and
 * sending events to the radio
 */
public class ZigBeePassthroughManager {

    private final Logger LOG = LoggerFactory.getLogger(ZigBeePassthroughManager.class);

    /**
     * Each consumer call is submitted to this executor as its own task, shared by all connections'
     * MessageListeners.
     */
    private final Executor clientEventExecutor;

    /**
     * Called on every send and on each registration whose direction is not yet attached; an empty
     * Optional means no device is available for that connection.
     */
    private final Function<ConnectionInfo, Optional<ZigBeePassthroughDevice>> getPassthroughDevice;

    /**
     * Filled only by setup, so the set of known connections is fixed once construction finishes.
     */
    private final Map<ConnectionInfo, MessageListener> listenersMap;

    public ZigBeePassthroughManager(Executor executor, Collection<ConnectionInfo> connectionInfos,
                                    Function<ConnectionInfo, Optional<ZigBeePassthroughDevice>> getPassthroughDevice) {

        Objects.requireNonNull(executor);
        Objects.requireNonNull(getPassthroughDevice);

        this.clientEventExecutor = executor;
        this.getPassthroughDevice = getPassthroughDevice;

        // The collection itself is not null-checked, so passing null fails here with a
        // NullPointerException from size().
        this.listenersMap = new HashMap<>(connectionInfos.size());

        setup(connectionInfos);

    }

    /**
     * For equal ConnectionInfo values, put replaces the earlier listener, so each distinct key
     * ends up with exactly one MessageListener.
     */
    private void setup(Collection<ConnectionInfo> connectionInfos) {

        for (ConnectionInfo connectionInfo : connectionInfos) {
            MessageListener listener = new MessageListener(LOG, connectionInfo, clientEventExecutor);
            listenersMap.put(connectionInfo, listener);
        }

    }


    public boolean registerSendZigBeeFrameListener(ConnectionInfo connectionInfo, Consumer<ZigBeeFrame> listener) {

        Objects.requireNonNull(connectionInfo);
        Objects.requireNonNull(listener);

        if (listenersMap.containsKey(connectionInfo)) {
            MessageListener messageListener = listenersMap.get(connectionInfo);

            // Make sure we have an underlying listener registered

            if (!messageListener.isSendRegistered()) {
                // If the lookup returns empty, the flag stays false but the consumer is still
                // stored below; the attach is retried on the next registration, and until then no
                // send events reach this consumer.
                getPassthroughDevice.apply(connectionInfo)
                        .ifPresent(frameTransport -> {
                            frameTransport.addSendARHAFrameListener(messageListener);
                            messageListener.setSendRegistered(true);
                        });
            }

            // Returns false when an equal consumer is already stored, so registering the same
            // consumer twice does not deliver frames to it twice.
            return messageListener.addSendListener(listener);

        }
        else {
            LOG.info("Unable To Register ZigBee Passthrough Send Message Listener For {}", connectionInfo.getValue());
            return false;
        }

    }


    /**
     * Removing a consumer, even the last one, leaves the MessageListener attached to the device
     * and its registered flag set.
     */
    public boolean deregisterSendZigBeeFrameListener(ConnectionInfo connectionInfo, Consumer<ZigBeeFrame> listener) {

        Objects.requireNonNull(connectionInfo);
        Objects.requireNonNull(listener);

        if (listenersMap.containsKey(connectionInfo)) {
            MessageListener messageListener = listenersMap.get(connectionInfo);
            return messageListener.removeSendListener(listener);
        }
        else {
            LOG.info("Unable To De-Register ZigBee Passthrough Send Message Listener For {}", connectionInfo.getValue());
            return false;
        }

    }

    /**
     * Mirrors send registration, but uses the device's receive listener hook and the receive flag.
     */
    public boolean registerReceivedZigBeeFrameListener(ConnectionInfo connectionInfo, Consumer<ZigBeeFrame> listener) {

        Objects.requireNonNull(connectionInfo);
        Objects.requireNonNull(listener);

        if (listenersMap.containsKey(connectionInfo)) {
            MessageListener messageListener = listenersMap.get(connectionInfo);

            // Make sure we have an underlying listener registered

            if (!messageListener.isReceivedRegistered()) {
                getPassthroughDevice.apply(connectionInfo)
                        .ifPresent(frameTransport -> {
                            frameTransport.addReceiveARHAFrameListener(messageListener);
                            messageListener.setReceivedRegistered(true);
                        });
            }

            return messageListener.addReceiveMessageListener(listener);

        }
        else {
            LOG.info("Unable To Register ZigBee Passthrough Received Message Listener For {}", connectionInfo.getValue());
            return false;
        }

    }

    public boolean deregisterReceivedZigBeeFrameListener(ConnectionInfo connectionInfo, Consumer<ZigBeeFrame> listener) {

        Objects.requireNonNull(connectionInfo);
        Objects.requireNonNull(listener);

        if (listenersMap.containsKey(connectionInfo)) {
            MessageListener messageListener = listenersMap.get(connectionInfo);
            return messageListener.removeReceiveListener(listener);
        }
        else {
            LOG.info("Unable To De-Register ZigBee Passthrough Received Message Listener For {}", connectionInfo.getValue());
            return false;
        }

    }


    /**
     * Returns the device's status byte for queuing the frame. Unlike the register methods, an
     * unknown connection throws IllegalArgumentException here rather than returning false, and
     * listenersMap is not consulted.
     */
    public byte sendZigBeeFrame(ConnectionInfo connectionInfo, ZigBeeFrame zigBeeFrame) {


        Objects.requireNonNull(connectionInfo);
        Objects.requireNonNull(zigBeeFrame);

        Optional<ZigBeePassthroughDevice> gatewayDeviceOpt = getPassthroughDevice.apply(connectionInfo);

        if (!gatewayDeviceOpt.isPresent()) {
            LOG.error("Missing Passthrough Device For Connection '{}'", connectionInfo.toString());
            throw new IllegalArgumentException("Invalid ConnectionInfo: " + connectionInfo.toString());
        }

        ZigBeePassthroughDevice passthroughDevice = gatewayDeviceOpt.get();

        ARHAFrame arhaFrame = getFrame(zigBeeFrame.getPrimaryHeader(), zigBeeFrame.getSecondaryHeader(),
                zigBeeFrame.getFrameSequence(), zigBeeFrame.getPayload());

        return passthroughDevice.sendFrame(arhaFrame);
    }


    /**
     * RHAParser picks a concrete frame type from the headers; when it yields nothing, RHAUndefined
     * wraps the same raw values so the frame can still be sent. A parser result that is not an
     * ARHAFrame would fail the cast with ClassCastException.
     */
    private ARHAFrame getFrame(byte primaryHeader, byte secondaryHeader, byte frameSequenceNumber, List<Byte> payload) {

        byte[] payloadArray = getPayload(payload);

        Optional<IRHAFrame> frame = RHAParser.getInstanceOf(primaryHeader, secondaryHeader, frameSequenceNumber,
                payloadArray);

        return (ARHAFrame) frame.orElse(new RHAUndefined(primaryHeader, secondaryHeader, frameSequenceNumber,
                payloadArray));
    }



    /**
     * Unboxes each Byte in order; a list of 0x01 and 0x02 gives the array {1, 2}, an empty list
     * gives an empty array, and a null element throws NullPointerException.
     */
    private byte[] getPayload(List<Byte> inputPayload) {

        Objects.requireNonNull(inputPayload);

        byte[] payload = new byte[inputPayload.size()];

        for (int i = 0; i < inputPayload.size(); i++) {
            payload[i] = inputPayload.get(i);
        }

        return payload;
    }


    /**
     * One instance per connection, attached to the device for both directions; the event's
     * isActive flag decides which consumer list gets each frame.
     */
    private static class MessageListener implements MMBEventListener {

        private final Logger log;
        private final ConnectionInfo connectionInfo;
        private final Executor executor;

        /**
         * Copy-on-write lists let triggerListeners iterate safely while consumers are added or
         * removed from other threads.
         */
        private final Collection<Consumer<ZigBeeFrame>> receiveListeners;
        private final Collection<Consumer<ZigBeeFrame>> sendListeners;

        /**
         * Volatile so the manager's check before attaching sees updates made on other threads.
         */
        private volatile boolean isReceivedRegistered;
        private volatile boolean isSendRegistered;

        public MessageListener(Logger log, ConnectionInfo connectionInfo, Executor executor) {
            this.log = log;
            this.connectionInfo = connectionInfo;
            this.executor = executor;
            this.receiveListeners = new CopyOnWriteArrayList<>();
            this.sendListeners = new CopyOnWriteArrayList<>();

            this.isReceivedRegistered = false;
            this.isSendRegistered = false;
        }

        public boolean isReceivedRegistered() {
            return isReceivedRegistered;
        }

        public boolean isSendRegistered() {
            return isSendRegistered;
        }

        public void setReceivedRegistered(boolean isReceivedRegistered) {
            this.isReceivedRegistered = isReceivedRegistered;
        }

        public void setSendRegistered(boolean isSendRegistered) {
            this.isSendRegistered = isSendRegistered;
        }

        public boolean addSendListener(Consumer<ZigBeeFrame> listener) {
            if (!sendListeners.contains(listener)) {
                return sendListeners.add(listener);
            }
            return false;
        }

        public boolean removeSendListener(Consumer<ZigBeeFrame> listener) {
            return sendListeners.remove(listener);
        }

        public boolean addReceiveMessageListener(Consumer<ZigBeeFrame> listener) {
            if (!receiveListeners.contains(listener)) {
                return receiveListeners.add(listener);
            }
            return false;
        }

        public boolean removeReceiveListener(Consumer<ZigBeeFrame> listener) {
            return receiveListeners.remove(listener);
        }


        @Override
        public void receiveEvent(MMBEventObject<?> mmbEventObject) {

            // Events whose object is not an ARHAFrame are ignored.
            Object obj = mmbEventObject.eventObj;

            if (obj instanceof ARHAFrame) {

                ARHAFrame frame = (ARHAFrame)obj;

                // Force production of payload objects
                if (frame.getPayloadObjects() == null) {
                    frame.getBytes();
                }

                List<ASerialType> payloadObjects = frame.getPayloadObjects();

                // If getBytes did not populate the payload objects, the event is dropped with only
                // a trace log, so no consumer sees it.
                if (payloadObjects == null) {
                    log.trace("No payload objects for: " + frame.getClass());
                    return;
                }

                // Concatenates each payload object's bytes in list order; objects giving {0x10}
                // and {0x20, 0x30} yield the list 0x10, 0x20, 0x30.
                List<Byte> payload =
                        payloadObjects
                                .stream()
                                .map(ASerialType::getBytes)
                                .flatMap(ZigBeePassthroughManager::convertToStream)
                                .collect(Collectors.toList());


                // The timestamp comes from the event rather than the current time, and the
                // sequence value is narrowed with byteValue.
                ZigBeeFrame zigBeeFrame = new ZigBeeFrame(frame.primaryHeader, frame.secondaryHeader, payload,
                        mmbEventObject.localDateTime, frame.getFrameSequence().byteValue());

                // isActive true routes the frame to send consumers; false routes it to receive
                // consumers.
                triggerListeners(zigBeeFrame, mmbEventObject.isActive);

            }

        }

        private void triggerListeners(ZigBeeFrame zigBeeFrame, boolean isSend) {

            try {
                Collection<Consumer<ZigBeeFrame>> listeners;

                if (isSend) {
                    listeners = sendListeners;
                }
                else {
                    listeners = receiveListeners;
                }

                // All tasks share the same ZigBeeFrame instance. A rejection stops the loop, so
                // consumers after the rejected one are not scheduled for this frame, and the
                // failure is logged only at trace level.
                for (Consumer<ZigBeeFrame> listener : listeners) {
                    executor.execute(() -> listener.accept(zigBeeFrame));
                }

            }
            catch (RejectedExecutionException ree) {
                log.trace("Failed To Trigger ZigBee Frame Listeners For '{}'", connectionInfo.getValue(), ree);
            }

        }

    }

    /**
     * Boxes a byte array into a Stream so flatMap can merge payload bytes, since Arrays.stream has
     * no byte[] overload; an empty array gives an empty stream.
     */
    private static Stream<Byte> convertToStream(byte[] bytes) {

        Objects.requireNonNull(bytes);

        Stream.Builder<Byte> builder = Stream.builder();

        for (byte value : bytes) {
            builder.add(value);
        }

        return builder.build();
    }


}
