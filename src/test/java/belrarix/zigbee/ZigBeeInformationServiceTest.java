/*
 * Exercises the ZigBee information service through its singleton provider: attribute lookup by
 * name and by cluster, side and ID, conversion between stored values and text, the command
 * parser's handling of a conditional field, and left-to-right evaluation in the present-if
 * expression wrapper.
 */
package belrarix.zigbee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.Enum8;
import com.telnoren.serial.types.Int64;
import com.telnoren.serial.types.LongCharacterString;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import belrarix.zigbee.evaluator.PresentIfEvaluator;
import belrarix.zigbee.evaluator.XPathEvaluatorWrapper;
import belrarix.zigbee.exception.InvalidValueException;
import belrarix.zigbee.zcl.cluster.FanControl;
import belrarix.zigbee.zcl.cluster.LevelControl;
import belrarix.zigbee.zcl.cluster.OTA;

class ZigBeeInformationServiceTest {

    private static final ClusterSideEnum SERVER = new ClusterSideEnum(ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode());
    /**
     * Both fields come from the one provider instance that getInstance returns.
     */
    private final ZigBeeInformationServiceProvider provider = ZigBeeInformationServiceProvider.getInstance();
    private final ZigBeeInformationService service = provider.getZigBeeInformationService();

    @Test
    void attributeIsFoundByNameAndById() {
        Attribute byName = service.getAttribute("CURRENTLEVEL").get();
        Attribute byId = service.getAttribute(LevelControl.getClusterID(), SERVER,
                LevelControl.Attribute.CURRENT_LEVEL.getAttributeID()).get();
        // assertSame requires the two lookups to return one object, not two equal ones.
        assertSame(byName, byId);
        assertEquals(LevelControl.getClusterID(), byName.getCluster().getClusterID());
        assertEquals(0x20, byName.getType().getTypeID());
        assertTrue(byName.isReportable());
        // "Occupancy" is in two clusters: the unique-name service tells them apart
        assertEquals("Thermostat", provider.getUniqueAttributeNameZigBeeInformationService()
                .getAttribute("Thermostat_Occupancy").get().getCluster().getName());
    }

    @Test
    void enumeratedValueIsShownByItsLabelAndTheLabelReadBack() throws InvalidValueException {
        AnyType high = new AnyType(new Enum8(FanControl.FanModeEnum.HIGH.getValue()));
        assertEquals("high", service.getHumanReadableValue(FanControl.CLUSTER_ID, SERVER,
                FanControl.Attribute.FAN_MODE.getAttributeID(), high).get());
        String typeName = service.getAttributeTypeName(FanControl.CLUSTER_ID, SERVER,
                FanControl.Attribute.FAN_MODE.getAttributeID()).get();
        // The value is shown as "high" but read back from "High", and both must map to the same
        // Enum8 value, so this reading accepts a spelling other than the shown one.
        assertEquals(high, service.getZigBeeValue(typeName, "High").get());
        assertInstanceOf(LongCharacterString.class, service.getZigBeeValue("string16", "abc").get().getValue());
    }

    @Test
    void negativeInt64AndSpacedKeyTextAreRead() throws InvalidValueException {
        assertEquals(BigInteger.valueOf(-1), ((Int64) service.getZigBeeValue("int64", "-1").get().getValue()).getValue());
        // Spaces between the hex byte pairs must not change the parsed key.
        assertEquals(service.getZigBeeValue("key128", "00112233445566778899AABBCCDDEEFF").get(),
                service.getZigBeeValue("key128", "00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF").get());
    }

    @Test
    void badValueRaisesInvalidValueException() {
        // An unknown enum label and non-numeric text for an integer type must both throw.
        assertThrows(InvalidValueException.class, () -> service.getZigBeeValue("FanModeEnum", "turbo"));
        assertThrows(InvalidValueException.class, () -> service.getZigBeeValue("uint8", "many"));
    }

    @Test
    void presentIfFieldIsParsedOnlyWhenItsConditionHolds() {
        ZigBeeCommandParser parser = provider.getZigBeeCommandParser();
        // The two arrays differ in their first byte, 0x00 against 0x01, and the second adds two
        // trailing bytes 0x07 0x00; only with 0x01 must a fifth field, HardwareVersion, appear.
        byte[] head = {0x00, 0x34, 0x12, 0x01, 0x00, 0x04, 0x03, 0x02, 0x01};
        byte[] withHardware = {0x01, 0x34, 0x12, 0x01, 0x00, 0x04, 0x03, 0x02, 0x01, 0x07, 0x00};
        assertEquals(List.of("FieldControl", "ManufacturerCode", "ImageType", "CurrentFileVersion"),
                names(parser.parseCommand(OTA.getClusterID(), OTA.Command.QUERY_NEXT_IMAGE_REQUEST.getCommandID(), SERVER, head)));
        List<CommandField> fields = parser.parseCommand(OTA.getClusterID(),
                OTA.Command.QUERY_NEXT_IMAGE_REQUEST.getCommandID(), SERVER, withHardware);
        assertEquals("HardwareVersion", fields.get(4).getName());
        // Expecting 7 from the bytes 0x07 0x00 means the two payload bytes are read low byte
        // first.
        assertEquals(7, parser.getValue(2, fields.get(4).getPayload()));
    }

    @Test
    void presentIfChainsAreReadLeftToRight() {
        XPathEvaluatorWrapper evaluator = new XPathEvaluatorWrapper(new PresentIfEvaluator(null));
        // Both checks hold only when operators group from the left: (10 - 3) - 2 is 5 where 10 -
        // (3 - 2) would be 9, and (16 div 4) div 2 is 2 where 16 div (4 div 2) would be 8.
        assertTrue(evaluator.evaluate("10 - 3 - 2 = 5").getEvaluationResult());
        assertTrue(evaluator.evaluate("16 div 4 div 2 = 2").getEvaluationResult());
    }

    /**
     * Collects the field names in parse order for the list comparison.
     */
    private static List<String> names(List<CommandField> fields) {
        return fields.stream().map(CommandField::getName).collect(Collectors.toList());
    }
}
