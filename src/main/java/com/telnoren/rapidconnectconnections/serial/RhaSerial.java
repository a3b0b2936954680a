/*
 * Drives the module's serial port through jSerialComm with fixed line settings and two daemon
 * threads. The reader makes semi-blocking reads, hands each chunk to the byte listeners and then
 * to the parser, and stops when the port closes or a read fails. The writer blocks on the outgoing
 * queue and passes each queued object to processOutgoing. transmit writes the raw bytes, and a
 * missing port or a short write notifies the send error listeners. close stops both threads, drops
 * queued frames and notifies the connection status listeners.
 */
package com.telnoren.rapidconnectconnections.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.serial.rha.ARHAFrame;

import java.util.Arrays;

/**
 * The module's serial port: 115200 baud, 8N1, no flow control. A reader thread feeds the byte
 * listeners and the parser, a writer thread sends the outgoing queue.
 */
public class RhaSerial extends DeviceConnection {

    public static final int BAUD_RATE = 115200;
    /**
     * A semi-blocking read returns after at most 100 ms even without data, so readLoop rechecks
     * isOpen that often.
     */
    private static final int READ_TIMEOUT_MS = 100;
    private static final int WRITE_TIMEOUT_MS = 1000;

    private SerialPort port;
    private Thread reader;
    private Thread writer;

    public RhaSerial(String portName) {
        super(portName);
    }

    @Override
    protected synchronized boolean connect() {
        if (isConnected()) {
            return true;
        }
        SerialPort serialPort = SerialPort.getCommPort(mConnectionName);
        serialPort.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
                READ_TIMEOUT_MS, WRITE_TIMEOUT_MS);
        // On failure the port field stays null and no threads are started.
        if (!serialPort.openPort()) {
            LOG.error("Could not open serial port {}", mConnectionName);
            return false;
        }
        port = serialPort;
        // The reader keeps the local port rather than the field, because close sets the field to
        // null while the reader is still running.
        reader = new Thread(() -> readLoop(serialPort), mConnectionName + "-reader");
        writer = new Thread(this::writeLoop, mConnectionName + "-writer");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
        return true;
    }

    @Override
    protected synchronized boolean close() {
        if (port == null) {
            return true;
        }
        // Closing the port first ends readLoop through isOpen or a failed read. The writer is
        // blocked in take, so it needs the interrupt.
        boolean closed = port.closePort();
        port = null;
        writer.interrupt();
        for (Thread t : new Thread[]{reader, writer}) {
            // Skipped when close runs on the reader or writer thread itself, which would otherwise
            // wait on itself for the full timeout.
            if (t != Thread.currentThread()) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Frames still queued would otherwise go out on the next connect.
        mOutgoingQueue.clear();
        triggerConnectionStatusListener();
        return closed;
    }

    @Override
    public Boolean isConnected() {
        // The field is read once, so the null check and isOpen use the same port even if close
        // clears the field meanwhile.
        SerialPort serialPort = port;
        return serialPort != null && serialPort.isOpen();
    }

    @Override
    protected void transmit(WriteObject wObj) {
        SerialPort serialPort = port;
        // writeBytes returns the count written or -1, so anything short of the full length counts
        // as a failure.
        if (serialPort == null || serialPort.writeBytes(wObj.rawBytes, wObj.rawBytes.length) != wObj.rawBytes.length) {
            LOG.error("{}, failed to write {}", this, wObj);
            triggerSendErrorListener();
        }
    }

    /**
     * Queues the frame for the writer thread and returns its frame sequence number; a frame built
     * without one gets the next number here.
     */
    @Override
    public byte sendMessage(ARHAFrame frame, boolean ackRequired) {
        // A frame whose sequence was preset, as in ComPortManager, keeps that number.
        if (!frame.hasFrameSequence()) {
            frame.setFrameSequence(getNextSequenceNumber());
        }
        mOutgoingQueue.offer(new WriteObject(frame));
        return frame.getFrameSequence();
    }

    private void readLoop(SerialPort serialPort) {
        byte[] buffer = new byte[256];
        while (serialPort.isOpen()) {
            int count = serialPort.readBytes(buffer, buffer.length);
            if (count > 0) {
                // Listeners get their own copy of exactly count bytes, because the next read
                // overwrites the buffer.
                triggerByteListener(Arrays.copyOf(buffer, count));
                mParser.parse(buffer, count);
            } else if (count < 0) {
                break;
            }
        }
    }

    private void writeLoop() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                processOutgoing(mOutgoingQueue.take());
            }
        } catch (InterruptedException e) {
            // closed
        }
    }
}
