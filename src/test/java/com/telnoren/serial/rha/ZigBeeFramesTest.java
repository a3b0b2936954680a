/*
 * Checks that RHA frames, built in code or from raw payloads, come back from
 * RHAParser.getInstanceOf as the same class with the same bytes. roundTrip cuts the header bytes
 * and payload out of a frame's getBytes and feeds them to the parser. The tests then check that
 * optional, variable-length and list fields sit where the reader expects them.
 */
package com.telnoren.serial.rha;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.serial.MMBParser;
import com.telnoren.serial.rha.otabootload.RHAOTAImageNotification;
import com.telnoren.serial.rha.undefined.RHAUndefined;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAddAttributesToCluster;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAddEndpoint;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeResponse;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeDefinition;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ZigBeeFramesTest {

    /** Reads the frame's bytes back through RHAParser and checks that the same class and bytes come back. */
    @SuppressWarnings("unchecked")
    private static <T extends ARHAFrame> T roundTrip(T frame) {
        // The header bytes at indexes 1 to 3 select the class. The payload runs from
        // MMBParser.HEADER_LENGTH up to, but not including, the last byte.
        byte[] wire = frame.getBytes();
        IRHAFrame back = RHAParser.getInstanceOf(wire[1], wire[2], wire[3],
                Arrays.copyOfRange(wire, MMBParser.HEADER_LENGTH, wire.length - 1)).orElseThrow();
        // The class is compared first, which is what lets the unchecked cast in the return hold.
        assertEquals(frame.getClass(), back.getClass());
        assertArrayEquals(wire, back.getBytes());
        return (T) back;
    }

    @Test
    void imageNotifyCarriesTheOptionalFieldsItsPayloadTypeSelects() {
        // Laid out as OTAServerHandler.sendImageNotify sends it, as an RHAUndefined 0xB0/0x00.
        byte[] head = {0x34, 0x12, 1, 2, 3, 4, 5, 6, 7, 8, 0x0A, 0, 0x64};
        // These are the optional field bytes: manufacturer code 0x105A low byte first, two zero
        // bytes, then file version 0x01020304 low byte first.
        byte[] optional = {0x5A, 0x10, 0, 0, 4, 3, 2, 1};
        // The payload type in byte 11 selects how many optional bytes follow the 13-byte head:
        // none for 0, 2 for 1, 4 for 2 and all 8 for 3. So type 2 gives a 17-byte payload.
        int[] optionalLength = {0, 2, 4, 8};
        for (int type = 0; type <= 3; type++) {
            byte[] payload = Arrays.copyOf(head, head.length + optionalLength[type]);
            payload[11] = (byte) type;
            System.arraycopy(optional, 0, payload, head.length, optionalLength[type]);
            RHAOTAImageNotification notify = (RHAOTAImageNotification) RHAParser
                    .getInstanceOf((byte) 0xB0, (byte) 0, (byte) 5, payload).orElseThrow();
            // The typed frame must write exactly the bytes an undecoded RHAUndefined with the same
            // headers and payload writes, so parsing changes nothing.
            assertArrayEquals(new RHAUndefined((byte) 0xB0, (byte) 0, (byte) 5, payload).getBytes(), notify.getBytes());
            roundTrip(notify);
            assertEquals(0x64, notify.getQueryJitter().getValue());
            // A field that the payload type leaves out keeps the value a new UInt16 or UInt32 has.
            assertEquals(type == 0 ? new UInt16().getValue() : 0x105A, notify.getManufacturerCode().getValue());
            assertEquals(type == 3 ? 0x01020304L : new UInt32().getValue(), notify.getFileVersion().getValue());
        }
    }

    @Test
    void zclUnicastKeepsItsPayloadAfterTheFixedFields() {
        RHASendZCLUnicast unicast = new RHASendZCLUnicast();
        unicast.setDestinationNodeID(new NodeId(new byte[] {0x34, 0x12}));
        unicast.setDestinationEndpoint(new UInt8((short) 1));
        unicast.setClusterID(new ClusterID(0x0006));
        unicast.setCommandID(new UInt8((short) 2));
        OctetString payload = new OctetString();
        payload.setValue(new byte[] {0x00, 0x01, 0x02});
        unicast.setPayload(payload);
        // The sequence is set last, and it must still come back after the variable-length payload
        // field.
        unicast.setFrameSequence((byte) 9);

        RHASendZCLUnicast back = roundTrip(unicast);
        // NodeId holds 0x34, 0x12 low byte first and prints the high byte first, which gives
        // "1234".
        assertEquals("1234", back.getDestinationNodeID().toString());
        assertEquals(6, back.getClusterID().getValue());
        assertEquals(2, back.getCommandID().getValue());
        // The OctetString payload follows the fixed fields and must come back whole, all three
        // bytes.
        assertArrayEquals(new byte[] {0x00, 0x01, 0x02}, back.getPayload().getValue());
        assertEquals((byte) 9, back.getFrameSequence().byteValue());
    }

    @Test
    void configurationListsAndAttributeTypeComeBack() {
        AttributeDefinition definition = new AttributeDefinition();
        definition.setAttributeId(new AttributeID(0x0400));
        definition.setAttributeType(new UInt8((short) 0x21));
        definition.setAttributePropertyBitmask(new Bitmap8(new byte[] {0x05}));
        RHAAddAttributesToCluster add = new RHAAddAttributesToCluster();
        // The second definition is left at its defaults and must still read back as a list
        // element, giving two. The list uses a count prefix one byte wide.
        add.setAttributeDefinitionList(new SerialList<>(AttributeDefinition.class, 1,
                List.of(definition, new AttributeDefinition())));
        List<AttributeDefinition> definitions = roundTrip(add).getAttributeDefinitionList().getValue();
        assertEquals(2, definitions.size());
        assertEquals(0x0400, definitions.get(0).getAttributeId().getValue());
        assertEquals(0x21, definitions.get(0).getAttributeType().getValue());

        RHAAddEndpoint endpoint = new RHAAddEndpoint();
        // A cluster id of 0 as the first element does not end the array; the 0x19 after it must
        // still be read.
        endpoint.setServerClusterList(new ZigBeeArray<>(ClusterID.class, 1, List.of(new ClusterID(0), new ClusterID(0x19))));
        endpoint.setClientClusterList(new ZigBeeArray<>(ClusterID.class, 1, List.of(new ClusterID(0x0500))));
        RHAAddEndpoint endpointBack = roundTrip(endpoint);
        assertEquals(0x19, endpointBack.getServerClusterList().getValue().get(1).getValue());
        assertEquals(0x0500, endpointBack.getClientClusterList().getValue().get(0).getValue());

        RHAAttributeResponse response = new RHAAttributeResponse();
        // A UInt16 attribute goes out with type id 0x21 in front, which the read frame reports
        // through getZigBeeTypeId.
        response.setAttribute(new AnyType(new UInt16(7)));
        response.setAttributePropertyBitmask(new Bitmap8(new byte[] {0x03}));
        RHAAttributeResponse responseBack = roundTrip(response);
        assertEquals(0x21, responseBack.getAttribute().getZigBeeTypeId());
        // 0x03 has bits 0 and 1 set, so bit 1 reads as set.
        assertTrue(responseBack.getAttributePropertyBitmask().isBitSet(1));
    }
}
