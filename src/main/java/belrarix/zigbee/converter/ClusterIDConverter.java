/*
 * Converts cluster identifiers between "0x"-prefixed hex text and an AnyType wrapping a ClusterID,
 * using the same hex helpers and flags as AttributeIDConverter.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.ClusterID;

import belrarix.utilities.SerialUtil;

public class ClusterIDConverter implements ZigBeeConverter {

    @Override
    public String getHumanReadableValue(AnyType value) {
        AZigBeeType aZigBeeType = value.getValue();
        if (aZigBeeType != null) {
            return "0x" + SerialUtil.toHexString(aZigBeeType.getBytes(), false, true);
        }
        return "";
    }

    @Override
    public AnyType getZigBeeValue(String value) {
        // Spaces and all "0x" markers are removed, so "0x 0006" becomes "0006" before decoding.
        String sanitizeHexString = value.replace(" ", "").replace("0x", "");
        byte[] ba = SerialUtil.hexStringToMSBByteArray(sanitizeHexString);
        ClusterID clusterID = new ClusterID();
        clusterID.setBytes(ba);
        return new AnyType(clusterID);
    }

}
