package com.telnoren.rapidconnectdevice;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telnoren.dialogues.DialogueExecutorService;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.serial.rha.ARHAFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The test's end of a connection: the test takes the frames the code sends and answers them as
 * the module would.
 */
public class ModuleConnection extends DeviceConnection {

    public static final DialogueManager MANAGER = new DialogueManager("test", new DialogueExecutorService("test", 2));
    private final BlockingQueue<ARHAFrame> sent = new LinkedBlockingQueue<>();

    public ModuleConnection() {
        super("test");
    }

    /**
     * Queued for the test only once the send event is out, so an answer never comes before it.
     */
    @Override
    public byte sendMessage(ARHAFrame frame, boolean ackRequired) {
        try {
            processOutgoing(new WriteObject(frame));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        sent.add(frame);
        return frame.getFrameSequence();
    }

    public <T extends ARHAFrame> T next(Class<T> type) throws InterruptedException {
        ARHAFrame frame;
        do {
            frame = sent.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame, "nothing sent");
        } while (!type.isInstance(frame));
        return type.cast(frame);
    }

    public void answer(ARHAFrame frame, int frameSequence) {
        frame.setFrameSequence((byte) frameSequence);
        receiveMessage(frame);
    }

    @Override
    protected void transmit(WriteObject wObj) {
    }

    @Override
    protected boolean connect() {
        return true;
    }

    @Override
    protected boolean close() {
        return true;
    }

    @Override
    public Boolean isConnected() {
        return true;
    }
}
