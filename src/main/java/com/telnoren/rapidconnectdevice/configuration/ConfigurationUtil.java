/*
 * Turns a module configuration document into typed values: command passthrough registrations from
 * commandPassthrough elements and a DeviceConfig from endpoint elements. Numbers are read through
 * XmlUtil as hex or decimal, and number parse failures are rethrown as
 * ConfigurationParseException, so callers handle one exception type. It also checks whether any
 * endpoint exists and whether one is a Home Automation combined interface, and it can print a
 * document as indented UTF-8 XML.
 */
package com.telnoren.rapidconnectdevice.configuration;

import com.telnoren.dialoguefactory.ConfigurationParseException;
import com.telnoren.rapidconnectdevice.RapidConnectConfigurationBuilder.RegisterCommandPassthroughInformation;
import com.telnoren.rapidconnectdevice.XmlUtil;
import com.telnoren.rapidconnectdevice.configuration.model.DeviceConfig;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a module configuration document, either a configuration file or the one read back from
 * the module. A command passthrough is written as
 * {@code <commandPassthrough endpointId="0x01" clusterId="0x0500" clusterSide="client"
 * registerAllCommands="true"/>}, or with {@code <command id="0x00"/>} children instead of
 * registerAllCommands.
 */
public class ConfigurationUtil {

    /**
     * This and the next constant are compared with each endpoint's profileId and deviceId in
     * isCombinedInterface.
     */
    private static final int HA_PROFILE = 0x0104;
    private static final int COMBINED_INTERFACE = 0x0007;

    public static List<RegisterCommandPassthroughInformation> getPassthroughInformation(Document configDoc) throws ConfigurationParseException {
        List<RegisterCommandPassthroughInformation> list = new ArrayList<>();
        // getElementsByTagName searches the whole document, so passthrough elements are found at
        // any depth.
        NodeList nodes = configDoc.getElementsByTagName("commandPassthrough");
        try {
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                // A missing clusterSide or any value other than server or client in any case
                // matches neither branch and raises ConfigurationParseException.
                String side = element.getAttribute("clusterSide");
                byte sideCode;
                if (side.equalsIgnoreCase("server")) {
                    sideCode = ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode();
                } else if (side.equalsIgnoreCase("client")) {
                    sideCode = ClusterSideEnum.ConcreteClusterSideEnum.CLIENT.getCode();
                } else {
                    throw new ConfigurationParseException("commandPassthrough has no clusterSide \"server\" or \"client\"");
                }
                List<UInt8> commands = new ArrayList<>();
                // Searches every descendant of this element, so command elements nested deeper are
                // collected too.
                NodeList commandNodes = element.getElementsByTagName("command");
                for (int j = 0; j < commandNodes.getLength(); j++) {
                    // Each id becomes a UInt8 built from the parsed short; for example, "0x0A"
                    // parses to 10.
                    commands.add(new UInt8(XmlUtil.hexOrDecStringToShort(((Element) commandNodes.item(j)).getAttribute("id"))));
                }
                // registerAllCommands reads as true only for "true" in any case or "1", and any
                // other value reads as false. Command children are collected either way.
                list.add(new RegisterCommandPassthroughInformation(
                        new UInt8(XmlUtil.hexOrDecStringToShort(element.getAttribute("endpointId"))),
                        new ClusterID(XmlUtil.hexOrDecStringToInteger(element.getAttribute("clusterId"))),
                        new ClusterSideEnum(sideCode), commands,
                        XmlUtil.stringToBoolean(element.getAttribute("registerAllCommands"))));
            }
        } catch (NumberFormatException e) {
            // Wraps only number format errors; the ConfigurationParseException for a bad side
            // passes through this catch unchanged.
            throw new ConfigurationParseException(e);
        }
        return list;
    }

    /**
     * A module with no endpoint is not configured.
     */
    public static boolean isConfigurationPresent(Document configDoc) {
        // True as soon as one endpoint element exists anywhere in the document, whatever its
        // attributes.
        return configDoc.getElementsByTagName("endpoint").getLength() > 0;
    }

    public static DeviceConfig getDeviceConfigFromConfigDocument(Document configDoc) throws ConfigurationParseException {
        List<DeviceConfig.Endpoint> endpoints = new ArrayList<>();
        NodeList nodes = configDoc.getElementsByTagName("endpoint");
        try {
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                // id, profileId and deviceId are kept as ints; for example, profileId "0x0104"
                // becomes 260, and a malformed number ends the whole parse.
                endpoints.add(new DeviceConfig.Endpoint(XmlUtil.hexOrDecStringToInteger(element.getAttribute("id")),
                        XmlUtil.hexOrDecStringToInteger(element.getAttribute("profileId")),
                        XmlUtil.hexOrDecStringToInteger(element.getAttribute("deviceId"))));
            }
        } catch (NumberFormatException e) {
            throw new ConfigurationParseException(e);
        }
        // A document with no endpoint elements yields a DeviceConfig with an empty list rather
        // than an error.
        return new DeviceConfig(endpoints);
    }

    /**
     * True when an endpoint is a Home Automation combined interface, the gateway's own device.
     */
    public static boolean isCombinedInterface(DeviceConfig config) {
        // Both IDs must match on the same endpoint: profile 0x0104 with device 0x0007 matches, but
        // the HA profile with any other device does not.
        return config.getEndpoints().stream()
                .anyMatch(e -> e.profileId == HA_PROFILE && e.deviceId == COMBINED_INTERFACE);
    }

    public static void printDocument(Document doc, OutputStream out) throws TransformerException, UnsupportedEncodingException {
        // A new transformer with no stylesheet is made per call; it copies the DOM to the stream
        // as it is.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Failures while writing surface to the caller as TransformerException.
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }
}
