package com.telnoren.gatewayapi;

import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.serial.rha.ARHAFrame;

/**
 * This class provides the ability to interact with a remote radio along
 * with some of the functionality, such as sending messages
 */

interface ZigBeePassthroughDevice {

    /**
     * This method sends an ARHA frame to the radio
     * @param frame The frame that should be sent
     * @return The status of queuing the frame for send
     */
    byte sendFrame(ARHAFrame frame);

    /**
     * This method adds an MMBEventLister for the sending of ARHA frames
     * @param eventListener The listener for the send event
     *
     */
    void addSendARHAFrameListener(MMBEventListener eventListener);

    /**
     * This method removes an MMBEventLister from the sending of ARHA frames
     * @param eventListener The listener for the send event
     *
     */
    void removeSendARHAFrameListener(MMBEventListener eventListener);

    /**
     * This method adds an MMBEventLister for the receiving of ARHA frames
     * @param eventListener The listener for the receive event
     *
     */
    void addReceiveARHAFrameListener(MMBEventListener eventListener);

    /**
     * This method removes an MMBEventLister from the receiving of ARHA frames
     * @param eventListener The listener for the receive event
     *
     */
    void removeReceiveARHAFrameListener(MMBEventListener eventListener);


}
