package com.telnoren.serial;

/**
 * Receives what MMBParser makes of the incoming bytes.
 */
public interface ISerialDelegate {

    void receiveMessage(IFrame frame);

    void onParseFailure(byte[] bytes, ParserResult parserResult);
}
