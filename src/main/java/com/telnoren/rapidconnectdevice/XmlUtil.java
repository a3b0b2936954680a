package com.telnoren.rapidconnectdevice;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the values of a configuration document. Numbers are hex with a "0x" prefix or decimal.
 */
public class XmlUtil {

    /**
     * The text of the first element with the given name below parent; false when there is none.
     */
    public static boolean getElementBooleanValue(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 && stringToBoolean(list.item(0).getTextContent());
    }

    /**
     * Values up to 0xFFFF are accepted; the short then holds the low 16 bits.
     */
    public static short hexOrDecStringToShort(String value) {
        return (short) hexOrDecStringToInteger(value);
    }

    public static int hexOrDecStringToInteger(String value) {
        String s = value.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            return Integer.parseInt(s.substring(2), 16);
        }
        return Integer.parseInt(s);
    }

    public static boolean stringToBoolean(String value) {
        String s = value.trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }
}
