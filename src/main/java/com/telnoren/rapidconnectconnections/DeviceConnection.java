package com.telnoren.rapidconnectconnections;

import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.dialogues.events.MMBEventSupplier;
import com.telnoren.serial.IFrame;
import com.telnoren.serial.ISerialDelegate;
import com.telnoren.serial.MMBParser;
import com.telnoren.serial.ParserResult;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.otabootload.RHAOTAImageBlockResponse;
import com.telnoren.serial.rha.otabootload.RHAOTAImageNotification;
import com.telnoren.serial.rha.otabootload.RHAOTAQueryNextImageResponse;
import com.telnoren.serial.rha.otabootload.RHAOTAUpgradeEndResponse;
import com.telnoren.serial.rha.utility.RHAHostStartupReady;
import com.telnoren.serial.rha.utility.RHAReset;
import com.telnoren.serial.rha.utility.RHARestoreDefaults;
import com.telnoren.serial.rha.utility.RHASerialACKConfigRequest;
import com.telnoren.serial.rha.utility.RHASerialACKConfigResponse;
import com.telnoren.serial.rha.utility.RHASerialACKConfigWrite;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeReportPassthroughControl;
import com.telnoren.serial.types.SerialAckConfigEnum;
import com.telnoren.serial.types.StatusEnum;
import belrarix.utilities.SerialUtil;

import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that runs received frames through the SerialAck handshake, drops back-to-back
 * duplicates and fans frames out to listeners. Subclasses supply connect, close, isConnected,
 * transmit and sendMessage.
 */
public abstract class DeviceConnection extends MMBEventSupplier implements ISerialDelegate {

    /**
     * Passed to the superclass as its active timeout.
     */
    public static final int DEFAULT_DEVICE_CONNECTION_ACTIVE_TIMEOUT_MS = 4000;
    public static final int DEFAULT_PARSER_TIMEOUT = 300;
    /**
     * Each wait for an ack lasts this long. With SERIAL_ACK_RETRY_COUNT at 2, a frame is
     * transmitted at most 3 times, so it can spend about 3 x 750 = 2250 ms waiting for acks.
     */
    public static final int SERIAL_ACK_TIMEOUT_MS = 750;
    public static final int SERIAL_ACK_RETRY_COUNT = 2;

    protected final String mConnectionName;
    protected final Logger LOG;

    /**
     * Holds the list of listeners that are called when a message is received.
     */
    protected final ConcurrentLinkedQueue<MessageListener> rxListenerList;
    /**
     * Holds the list of listeners that are called when a message is sent.
     */
    protected final ConcurrentLinkedQueue<MessageListener> txListenerList;
    /**
     * Holds a handle to the listener that gets called when there is a send error.
     */
    protected final AtomicReference<RhaSerialSendErrorListener> sendErrorListener;
    /**
     * Holds the list of listeners that are called when there is a change in connection status (open or closed).
     */
    protected final ConcurrentLinkedQueue<DeviceConnectionStatusListener> statusListenerList;
    /**
     * Holds the list of listeners that are called when bytes are received.
     */
    protected final ConcurrentLinkedQueue<RhaSerialByteListener> byteListenerList;
    /**
     * Holds the outgoing message queue. This is a blocking, unbounded queue. Retried messages are put back at the
     * head of the queue.
     */
    protected final BlockingDeque<WriteObject> mOutgoingQueue;
    /**
     * Holds the current state of SerialAck, the normal state should be true (enabled), unless a different application
     * temporarily disables SerialAck.
     */
    protected final AtomicBoolean serialAckEnabled;
    /**
     * Flag is set when the initial SerialAck state has been received from the module.
     */
    private CountDownLatch initSerialAckLatch;
    /**
     * Holds the SerialAck triggers. This message is not meant to be seen by the listeners.
     */
    protected final BlockingQueue<ARHAFrame> mAckSignal;
    /**
     * Holds a map of all outgoing messages, waiting for SerialAck status. The key is the frame sequence number, and the
     * object is the actual write object (frame).
     */
    protected final ConcurrentMap<Byte, WriteObject> serialAckMap;
    /**
     * Holds the parser object, which is directly tied to the API method of receiving messages from the underlying
     * serial device. The parser parses the incoming dataBuffer into an API message.
     */
    protected final MMBParser mParser;
    /**
     * Holds the last received primary header (PH).
     */
    private byte lastPH = (byte) -1;
    /**
     * Holds the last received secondary header (SH).
     */
    private byte lastSH = (byte) -1;
    /**
     * Holds the last received frame sequence number (FSN).
     */
    private byte lastFSN = (byte) -1;
    /**
     * This is an internal frame sequence number used in outgoing messages.
     */
    protected byte frameSequenceNumber;
    /**
     * Mutex for locking the frame sequence number.
     */
    protected ReentrantLock frameSequenceLock;

    public DeviceConnection(String connectionName) {
        this(connectionName, DEFAULT_PARSER_TIMEOUT, DEFAULT_DEVICE_CONNECTION_ACTIVE_TIMEOUT_MS);
    }

    public DeviceConnection(String connectionName, int parseFrameTimeout, int activeTimeoutMS) {
        // Sent frames are matched to received frames by frame sequence number only (see
        // defaultTxMatch).
        super(activeTimeoutMS, DeviceConnection::defaultTxMatch);
        LOG = LoggerFactory.getLogger(getClass());
        mConnectionName = connectionName;
        frameSequenceNumber = 0;
        frameSequenceLock = new ReentrantLock();
        rxListenerList = new ConcurrentLinkedQueue<>();
        txListenerList = new ConcurrentLinkedQueue<>();
        sendErrorListener = new AtomicReference<>();
        statusListenerList = new ConcurrentLinkedQueue<>();
        byteListenerList = new ConcurrentLinkedQueue<>();
        mOutgoingQueue = new LinkedBlockingDeque<>();
        // Starts false, so nothing waits for an ack until the module has reported its SerialAck
        // state.
        serialAckEnabled = new AtomicBoolean(false);
        mAckSignal = new LinkedBlockingQueue<>();
        serialAckMap = new ConcurrentHashMap<>();
        mParser = new MMBParser(this, parseFrameTimeout);
    }

    @Override
    protected boolean accessEventSource() {
        // A new latch is made on every access so that each connection waits for its own config
        // response. It is created before connect() so any response received afterwards always
        // finds a latch to count down.
        initSerialAckLatch = new CountDownLatch(1);
        if (connect()) {
            //Before triggering any listeners, initialize whether serialAck is enabled or disabled.
            if (initSerialAckState(5000)) {
                // Status listeners are told only after the SerialAck state is known.
                triggerConnectionStatusListener();
                return true;
            } else {
                LOG.error("Failed to initialize SerialAck state on " + mConnectionName + ".");
                // Closes the connection again so it is not left open with an unknown SerialAck
                // state.
                releaseEventSource();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean releaseEventSource() {
        return close();
    }

    @Override
    public void addPassiveEventListener(MMBEventListener listener) {
        addReceiveMessageListener(ARHAFrame.class, listener);
    }

    @Override
    public void addPassiveEventListener(Class<?> clazz, MMBEventListener listener) {
        addReceiveMessageListener(clazz, listener);
    }

    @Override
    public void removePassiveEventListener(MMBEventListener listener) {
        removeReceiveMessageListener(listener);
    }

    public final void addReceiveMessageListener(Class<?> messageClass, MMBEventListener listener) {

        LOG.debug("{}, Adding receive message listener: class {}, listener {}", this, messageClass.getSimpleName(),
                listener.getClass().getSimpleName());
        //Prevent duplication
        for (MessageListener messageListener : rxListenerList) {
            // A duplicate is the same listener with the same class. The same listener registered
            // for another class is added again.
            if (messageListener.getListener().equals(listener) && messageListener.getMessageClass().equals(messageClass)) {
                LOG.warn("addReceiveMessageListener called with MMBEventListener already listening.");
                return;
            }
        }

        MessageListener newListener = new MessageListener(messageClass, listener);
        rxListenerList.add(newListener);
    }

    /**
     * Removes every registration of the listener, whatever its class. Unlike
     * removeSendMessageListener, nothing is logged if none is found.
     */
    public void removeReceiveMessageListener(MMBEventListener listener) {

        //Remove every registration of the listener, whatever its message class
        Iterator<MessageListener> i = rxListenerList.iterator();
        while (i.hasNext()) {
            MessageListener messageListener = i.next();
            if (messageListener.getListener().equals(listener)) {
                i.remove();
            }
        }
    }

    @Override
    public void addActiveEventListener(MMBEventListener listener) {
        addSendMessageListener(ARHAFrame.class, listener);
    }

    @Override
    public void addActiveEventListener(Class<?> clazz, MMBEventListener listener) {
        addSendMessageListener(clazz, listener);
    }

    @Override
    public void removeActiveEventListener(MMBEventListener listener) {
        removeSendMessageListener(listener);
    }

    @Override
    protected void triggerPassiveEventListeners(MMBEventObject obj) {
        for (MessageListener listener : rxListenerList) {
            // isInstance also matches subclasses, so a listener registered for ARHAFrame gets
            // every frame. An exception from one listener is logged and the rest still run.
            if (listener.getMessageClass().isInstance(obj.eventObj)) {
                try {
                    listener.getListener().receiveEvent(obj);
                } catch (Exception e) {
                    LOG.error("Receive Message Listener Error: ", e);
                }
            }
        }
    }

    public final void addSendMessageListener(Class<?> messageClass, MMBEventListener listener) {
        //Prevent duplication
        for (MessageListener messageListener : txListenerList) {
            if (messageListener.getListener().equals(listener) && messageListener.getMessageClass().equals(messageClass)) {
                LOG.warn("addSendMessageListener called with MMBEventListener already listening.");
                return;
            }
        }

        MessageListener newListener = new MessageListener(messageClass, listener);
        txListenerList.add(newListener);

    }

    public final void removeSendMessageListener(MMBEventListener listenerToRemove) {

        // we need to read every single listener out to properly remove
        Iterator<MessageListener> i = txListenerList.iterator();
        boolean notFound = true;
        while (i.hasNext()) {
            MessageListener messageListener = i.next();
            if (messageListener.getListener().equals(listenerToRemove)) {
                i.remove();
                notFound = false;
            }
        }
        // Logged only when no registration of the listener was found at all.
        if (notFound) {
            LOG.error("Attempted remove of nonexistant listener {} on {}", listenerToRemove, getSourceName());
        }
    }

    @Override
    protected void triggerActiveEventListeners(MMBEventObject obj) {
        for (MessageListener listener : txListenerList) {
            if (listener.getMessageClass().isInstance(obj.eventObj)) {
                try {
                    listener.getListener().receiveEvent(obj);
                } catch (Exception e) {
                    LOG.error("Send Message Listener Error: ", e);
                }
            }
        }
    }

    public final void setSendErrorListener(RhaSerialSendErrorListener listener) {
        sendErrorListener.set(listener);
    }

    protected final void triggerSendErrorListener() {

        if (sendErrorListener.get() != null) {
            try {
                sendErrorListener.get().serialSendErrorCallback();
            } catch (Exception e) {
                LOG.error("Send Error Status Listener Error: ", e);
            }
        }
    }

    public final void addConnectionStatusListener(DeviceConnectionStatusListener listener) {
        //Prevent duplication
        for (DeviceConnectionStatusListener statusListener : statusListenerList) {
            if (statusListener.equals(listener)) {
                LOG.warn("addConnectionStatusListener called with RhaSerialPortStatusListener already listening.");
                return;
            }
        }
        statusListenerList.add(listener);
    }

    public final void removeConnectionStatusListener(DeviceConnectionStatusListener listener) {
        statusListenerList.remove(listener);
    }

    protected final void triggerConnectionStatusListener() {

        for (DeviceConnectionStatusListener listener : statusListenerList) {
            try {
                listener.connectionStatusCallback(isConnected());
            } catch (Exception e) {
                LOG.error("Connection Status Listener Error: ", e);
            }
        }
    }

    public final void addByteListener(RhaSerialByteListener listener) {
        for (RhaSerialByteListener byteListener : byteListenerList) {
            if (byteListener.equals(listener)) {
                LOG.warn("addByteListener called with RhaSerialByteListener already listening.");
                return;
            }
        }
        byteListenerList.add(listener);
    }

    public final void removeByteListener(RhaSerialByteListener listener) {
        byteListenerList.remove(listener);
    }

    protected final void triggerByteListener(byte[] ba) {
        for (RhaSerialByteListener listener : byteListenerList) {
            try {
                listener.receiveBytes(ba);
            } catch (Exception e) {
                LOG.error("Byte Listener Error: ", e);
            }
        }

    }

    /**
     * Checks to see if there are any listeners registered.
     *
     * @return True if there is a listener registered, false otherwise.
     */
    public synchronized boolean areListenersRegistered() {
        int numListeners = rxListenerList.size()
                           + txListenerList.size()
                           + statusListenerList.size()
                           + byteListenerList.size();

        return (numListeners > 0
                || sendErrorListener.get() != null);
    }

    /**
     * Gets next frame sequence number.
     *
     * @return Returns next frame sequence number.
     */
    public final byte getNextSequenceNumber() {
        // Incremented under the lock so that concurrent callers each get a distinct value. The
        // first value returned is 1.
        byte frameSequenceNumberToReturn;
        frameSequenceLock.lock();
        try {
            frameSequenceNumber++;
            if (frameSequenceNumber < 0) {
                frameSequenceNumber = 0;
            }
            frameSequenceNumberToReturn = frameSequenceNumber;
        } finally {
            frameSequenceLock.unlock();
        }
        return frameSequenceNumberToReturn;
    }

    @Override
    public void receiveMessage(IFrame frame) {

        //Run frame through SerialAck logic
        ARHAFrame receivedFrame = (ARHAFrame) frame;
        // SerialAck handling runs before the duplicate check. A repeated frame is therefore still
        // acked and still reaches a waiting sender, while listeners see it only once.
        runSerialAckLogic(receivedFrame);
        if (!isDuplicate(receivedFrame)) {
            MMBEventObject<IFrame> obj = new MMBEventObject<>(this, frame, 0, false);
            handleMessage(obj);
        } else {
            LOG.error("{}, SKIPPING DUPLICATE FRAME: {}", this, receivedFrame.getClass().getSimpleName());
        }

    }


    /**
     * This method enables/disables SerialAck.
     *
     * @param enabled enables serialAck if true; disables serialAck if false
     */
    public void setSerialAck(boolean enabled) {
        // The frame is only queued here. serialAckEnabled changes later, when processOutgoing
        // takes the frame off the queue.
        if (isConnected()) {
            RHASerialACKConfigWrite ackConfig = new RHASerialACKConfigWrite();
            if (enabled) {
                ackConfig.setSerialConfig(new SerialAckConfigEnum((byte) 1));
            } else {
                ackConfig.setSerialConfig(new SerialAckConfigEnum((byte) 0));
            }
            ackConfig.setFrameSequence(getNextSequenceNumber());
            WriteObject o = new WriteObject(ackConfig);
            mOutgoingQueue.offer(o);
        } else {
            LOG.error("Could not set serial ack - serial port is not connected");
        }
    }

    /**
     * Sends a frame to the device.
     *
     * @param frame frame to send to device
     */
    public abstract byte sendMessage(ARHAFrame frame, boolean ackRequired);

    /**
     * This method determines if the module has SerialAck enabled or disabled and waits for the module to reply with
     * RHASerialACKConfigResponse. This method MUST NOT be called on the MMBEventDispatch/receive thread.
     *
     * @param timeoutMS Sets the timeout (in millisecond).
     * @return Returns true if it received the serialAck state.
     */
    private boolean initSerialAckState(long timeoutMS) {
        // The latch is counted down by runSerialAckLogic on the receive path, so waiting for it on
        // that thread would block until the timeout.
        RHASerialACKConfigRequest ackRequest = new RHASerialACKConfigRequest();
        sendMessage(ackRequest, true);
        try {
            // Returns false on timeout. On interrupt, the interrupt flag is restored below.
            return initSerialAckLatch.await(timeoutMS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOG.error("InitSerialAck interrupted.");
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * This method determines if a frame has been acked or succeeded
     */
    private void runSerialAckLogic(ARHAFrame receivedFrame) {
        /**
         * SerialAck related code Intercept the RHASerialACKConfigResponse to determine and keep track of SerialAck
         * state.
         */
        if (receivedFrame instanceof RHASerialACKConfigResponse) {
            RHASerialACKConfigResponse ackState = (RHASerialACKConfigResponse) receivedFrame;
            boolean ackEnabled = ackState.getSerialConfig().getValue()
                                 == SerialAckConfigEnum.ConcreteSerialAckConfigEnum.SERIAL_ACK_ENABLED.getCode();
            serialAckEnabled.set(ackEnabled);
            // Later config responses also update serialAckEnabled. Counting down an
            // already-released latch has no effect.
            initSerialAckLatch.countDown();
            LOG.trace("{}, SerialAck is {}.", this, (ackEnabled ? "ENABLED" : "DISABLED"));
        }

        //Only perform SerialAck logic if SerialAck is enabled
        if (serialAckEnabled.get()) {
            //Test to see if this frame received is an ack to something waiting in the map
            if (!serialAckMap.isEmpty()) {
                // Frames are paired by the received frame's sequence number. Send listeners for a
                // frame that needs an ack fire only here, with the retry count it was sent with.
                WriteObject ackMatchObj = serialAckMap.get(receivedFrame.getFrameSequence());
                if (ackMatchObj != null) {
                    MMBEventObject<IFrame> obj = new MMBEventObject<>(this, ackMatchObj.frame, ackMatchObj.retryCount, true);
                    triggerActiveEventListeners(obj);
                }

                //Hand the frame to the thread waiting for the ack
                if (!mAckSignal.offer(receivedFrame)) {
                    LOG.error("{}, failed to add ack.", this);
                }
            } else {
                //Nothing is waiting for an ack, so ack the received frame unless it is a status response
                if (frameRequiresAckFromHost(receivedFrame)) {
                    // The host ack reuses the received frame's sequence number with a SUCCESS
                    // status.
                    RHAStatusResponse ack = new RHAStatusResponse();
                    ack.setFrameSequence(receivedFrame.getFrameSequence());
                    ack.setStatus(new StatusEnum(StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()));
                    LOG.trace("{}, Acking {}.", this, receivedFrame.getClass().getSimpleName());
                    //No need to transmit and wait for ack from the module since this is only an ack
                    sendMessage(ack, true);
                }
            }
        }
    }

    public final void handleMessage(MMBEventObject<IFrame> obj) {
        // Listeners run on the caller's thread, so a slow listener holds up the handling of the
        // next received frame. Calls of 100 ms or more are logged.
        long startTime = System.currentTimeMillis();
        if (obj != null && obj.eventObj != null) {

            LOG.debug("{}, {} Parsed: {}", mConnectionName, obj.localDateTime.toString(),
                    obj.eventObj.getClass().getSimpleName());

            try {
                triggerPassiveEventListeners(obj);
            } catch (Exception e) {
                LOG.error("RX Listener error: {}", e.getMessage(), e);
            }

            long duration = System.currentTimeMillis() - startTime;
            if (duration >= 100) {
                LOG.error("{}, handleMessage duration is very high: {}", mConnectionName, duration);
            }
        } else {
            LOG.error("Received NULL message.");

        }
    }

    @Override
    public void onParseFailure(byte[] bytes, ParserResult parserResult) {
        LOG.error("{}, Parse failed with result: {}, bytes: {}", this, parserResult, SerialUtil.toHexString(bytes));
    }

    @Override
    public Object getSource() {
        return this;
    }

    @Override
    public String getSourceName() {
        return mConnectionName;
    }

    @Override
    public void sourceAction(Object operand) {
        // Sends without requiring an ack. An operand that is not an ARHAFrame throws
        // ClassCastException.
        sendMessage((ARHAFrame) operand);
    }

    protected abstract boolean connect();

    protected abstract boolean close();

    public abstract Boolean isConnected();

    protected abstract void transmit(WriteObject wObj);

    public byte sendMessage(ARHAFrame frame) {
        return sendMessage(frame, false);
    }

    /**
     * Transmits a message, waiting for its SerialAck when SerialAck is enabled and the frame requires one.
     *
     * @param wObj message to send
     * @throws InterruptedException Throws interrupted exception if thread is interrupted
     */
    protected void processOutgoing(final WriteObject wObj) throws InterruptedException {
        // State is updated before transmitting. An enabling write therefore itself waits for an
        // ack, while a disabling write is sent without waiting.
        boolean isSerialAckConfig = wObj.frame instanceof RHASerialACKConfigWrite;
        if (isSerialAckConfig) {
            RHASerialACKConfigWrite ackConfig = (RHASerialACKConfigWrite) wObj.frame;
            boolean ackEnabled = ackConfig.getSerialConfig().getValue()
                                 == SerialAckConfigEnum.ConcreteSerialAckConfigEnum.SERIAL_ACK_ENABLED.getCode();
            serialAckEnabled.set(ackEnabled);
            if (!ackEnabled) {
                //Right when SerialAck is disabled, we should clear the message map so all messages get transmitted.
                serialAckMap.clear();
            }
        }

        //Only perform use SerialAck logic if SerialAck is enabled and frame requires SerialAck from the module
        if (serialAckEnabled.get() && frameRequiresAckFromModule(wObj.frame)) {
            // The entry is put in the map before transmit, so an ack arriving straight away still
            // finds it. Entries are keyed by getFrameSequence(), not by WriteObject.frameSeqNum. A
            // second frame with the same sequence replaces the first.
            serialAckMap.put(((ARHAFrame) wObj.frame).getFrameSequence(), wObj);
            LOG.trace("{}, calling transmit: {} :[{}]", this, wObj.frame.getClass().getSimpleName(),
                    SerialUtil.toHexString(wObj.rawBytes));
            transmit(wObj);
            // Blocks the caller until the ack arrives or the frame is retried or given up.
            waitForAck(wObj);
        } else {
            LOG.trace("{}, calling transmit: {} :[{}]", this, wObj.frame.getClass().getSimpleName(),
                    SerialUtil.toHexString(wObj.rawBytes));
            // With no ack expected, send listeners fire here instead of from runSerialAckLogic,
            // just before transmit, so that a reply cannot reach the listeners before the send does.
            MMBEventObject<IFrame> obj = new MMBEventObject<>(this, wObj.frame, wObj.retryCount, true);
            triggerActiveEventListeners(obj);
            transmit(wObj);
        }
    }

    /**
     * This checks messages sent to the device have been acked or successful via the returned status response.
     *
     * @param wObjToBeAckd write object that is waiting for an ack
     * @throws InterruptedException
     */
    protected void waitForAck(WriteObject wObjToBeAckd) throws InterruptedException {
        // The loop ends only when the whole map is empty, not just this frame's entry.
        boolean isSerialAckConfig = wObjToBeAckd.frame instanceof RHASerialACKConfigWrite;
        long timeSpentWaitingForAck = 0;

        //If the map is empty, this message is no longer waiting for the ack back
        while (!serialAckMap.isEmpty()) {
            long timeBefore = System.currentTimeMillis();
            LOG.trace("{}, Waiting for serial ACK...", this);
            // Returns null if no frame arrives within SERIAL_ACK_TIMEOUT_MS.
            ARHAFrame receivedFrame = mAckSignal.poll(SERIAL_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            //No ack received from poll
            if (receivedFrame == null) {
                //Reset timer
                timeSpentWaitingForAck = 0;

                //Retry serial ack if it hasn't reached its max retry count
                retryFrame(wObjToBeAckd, isSerialAckConfig);
                // On a retry, the map entry stays in place and the requeued copy puts the same key
                // again. Only once the retry limit is reached does retryFrame remove it.
                break;
            } else {
                //Increment timer
                long timeAfter = System.currentTimeMillis();
                // Only time spent receiving frames is summed. Frames that do not match the waiting
                // entry still count towards SERIAL_ACK_TIMEOUT_MS.
                timeSpentWaitingForAck += (timeAfter - timeBefore);

                //Ack every received frame other than a status response
                if (frameRequiresAckFromHost(receivedFrame)) {
                    RHAStatusResponse ack = new RHAStatusResponse();
                    ack.setFrameSequence(receivedFrame.getFrameSequence());
                    ack.setStatus(new StatusEnum(StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()));
                    WriteObject ackObj = new WriteObject(ack);
                    // Transmitted directly instead of queued, so the ack goes out while this call
                    // is still blocking.
                    transmit(ackObj);
                }

                /**
                 * This SerialACK frame transmitted is a RHASerialACKConfigWrite, and we got a
                 * RHAStatusResponse that isn't a success. We should toggle the SerialAck state we believe
                 * exists in the module (toggle because no matter what the state was -- ENABLED or DISABLED --
                 * the next time we send the configwrite command we want to do the flip of that state.
                 */
                if (isSerialAckConfig && receivedFrame instanceof RHAStatusResponse) {
                    RHAStatusResponse sr = (RHAStatusResponse) receivedFrame;
                    boolean success = sr.getStatus().getValue() == StatusEnum.ConcreteStatusEnum.SUCCESS.getCode();
                    if (!success) {
                        serialAckEnabled.set(!serialAckEnabled.get());
                    }
                }

                // Removing the matching entry usually empties the map, which ends the loop.
                if (serialAckMap.containsKey(receivedFrame.getFrameSequence())) {
                    //The received frame acknowledges a frame waiting in the map
                    serialAckMap.remove(receivedFrame.getFrameSequence());
                    //Reset timer
                    timeSpentWaitingForAck = 0;
                } else if (timeSpentWaitingForAck > SERIAL_ACK_TIMEOUT_MS) {
                    //The frames received so far did not acknowledge the waiting frame in time
                    //Reset timer
                    timeSpentWaitingForAck = 0;

                    retryFrame(wObjToBeAckd, isSerialAckConfig);
                    break;
                }
            }
        }
    }

    /**
     * Retry a message by placing it back on the transmit queue or clear it from the serialAckMap
     *
     * @param o                 Message.
     * @param isSerialAckConfig Flag to indicate if the retried message is a SerialACKConfigWrite frame.
     */
    private void retryFrame(WriteObject o, boolean isSerialAckConfig) {

        // retryCount starts at 0, so with a limit of 2 there are two requeues after the first
        // send. offerFirst puts the retry ahead of everything already queued.
        LOG.warn("{}, Timeout serial ack, retrying message {}", this, o);
        //Retry the message if possible, if not, log this as an error
        if (o.retryCount < SERIAL_ACK_RETRY_COUNT) {
            o.retryCount++;
            mOutgoingQueue.offerFirst(o);
        } else {
            LOG.error("{}, Serial Ack failure, exceeded retry limit {}, on message {}", this, SERIAL_ACK_RETRY_COUNT,
                    o);
            if (isSerialAckConfig) {
                // A config write that is never acked is treated as not applied, so the believed
                // state is flipped back.
                serialAckEnabled.set(!serialAckEnabled.get());
            }
            serialAckMap.remove(((ARHAFrame) o.frame).getFrameSequence());
            triggerSendErrorListener();
        }
    }

    /**
     * Test function if the result is the same.
     *
     * @param expected the expected result
     * @param result   the actual result
     * @return true if the expected object matches the actual received object.
     */
    protected static boolean defaultTxMatch(DialogueEntry expected, MMBEventObject<?> result) {
        // Both casts assume ARHAFrame operands. Any other type throws ClassCastException.
        ARHAFrame expFrame = (ARHAFrame) expected.operand;
        ARHAFrame resFrame = (ARHAFrame) result.eventObj;
        return expFrame.getFrameSequence().equals(resFrame.getFrameSequence());
    }

    private boolean isDuplicate(final ARHAFrame frame) {
        /**
         * Duplicate checking: a frame with the same headers and frame sequence number as the previous frame is
         * not sent to listeners.
         */

        byte currentPH = frame.primaryHeader;
        byte currentSH = frame.secondaryHeader;
        byte currentFSN = frame.getFrameSequence();
        // Only the immediately preceding frame is remembered. A repeat separated by any other
        // frame passes through.
        boolean isDupe = (currentFSN == lastFSN && currentSH == lastSH && currentPH == lastPH);
        lastPH = currentPH;
        lastSH = currentSH;
        lastFSN = currentFSN;
        return isDupe;
    }

    /**
     * Holds a write message, its raw bytes and the number of retries done so far.
     */
    protected static class WriteObject {
        public int retryCount = 0;
        public final IFrame frame;
        public final byte[] rawBytes;
        public final byte frameSeqNum;

        public WriteObject(IFrame frame) {
            this.frame = frame;
            rawBytes = frame.getBytes();
            // Byte 3 of the encoded frame is taken as the sequence number. Frames shorter than 4
            // bytes throw ArrayIndexOutOfBoundsException.
            frameSeqNum = rawBytes[3];
        }

        @Override
        public String toString() {
            return String.format("%s :[%s]", frame.getClass().getSimpleName(),
                    SerialUtil.toHexString(rawBytes));
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // This HELPER method return true if a frame with the given FrameID
    // requires an ACK from the module. The RHA Module does NOT send an ACK
    // for RHAStatusResponse frames.
    ///////////////////////////////////////////////////////////////////////
    private boolean frameRequiresAckFromModule(IFrame frame) {
        // Frames of these types are transmitted without entering serialAckMap and without waiting
        // for an ack.
        return !((frame instanceof RHAStatusResponse)) &&
               !((frame instanceof RHAHostStartupReady)) &&
               !((frame instanceof RHAReset)) &&
               !((frame instanceof RHARestoreDefaults)) &&
               !(frame instanceof RHAOTAImageNotification) &&
               !(frame instanceof RHAOTAQueryNextImageResponse) &&
               !(frame instanceof RHAOTAImageBlockResponse) &&
               !(frame instanceof RHAOTAUpgradeEndResponse) &&
               !(frame instanceof RHAAttributeReportPassthroughControl);
    }

    /**
     * Returns true if a frame received from the module requires an ack from the host. RHAStatusResponse messages do
     * not have to be acked.
     */
    private boolean frameRequiresAckFromHost(IFrame frame) {
        // Every received frame except a status response gets a SUCCESS status response back.
        return !((frame instanceof RHAStatusResponse));
    }

    @Override
    public String toString() {
        return getSourceName();
    }
}
