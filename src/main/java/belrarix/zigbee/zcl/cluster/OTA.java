/*
 * Maps cluster 0x0019 to its attribute and command IDs as enum constants with labels. getID
 * reduces attribute IDs to 16 bits, and both getAttributeID and the int lookup go through that
 * getter. Conversion and lookup therefore agree on the same masked value. Command offers getID for
 * the raw byte and getCommandID for a UInt8, with no reverse lookup from a byte. toString returns
 * the label.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.Optional;

public class OTA {

    /** Zigbee Cluster ID. */
    public static final int ID = 0x0019;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {
        UPGRADE_SERVER_ID("upgradeServerId", 0x0000),
        FILE_OFFSET("fileOffset", 0x0001),
        CURRENT_FILE_VERSION("currentFileVersion", 0x0002),
        CURRENT_ZIGBEE_STACK_VERSION("currentZigbeeStackVersion", 0x0003),
        DOWNLOADED_FILE_VERSION("downloadedFileVersion", 0x0004),
        DOWNLOADED_ZIGBEE_STACK_VERSION("downloadedZigbeeStackVersion", 0x0005),
        IMAGE_UPGRADE_STATUS("imageUpgradeStatus", 0x0006),
        MANUFACTURER_ID("manufacturerId", 0x0007),
        IMAGE_TYPE_ID("imageTypeId", 0x0008),
        MINIMUM_BLOCK_PERIOD("minimumBlockPeriod", 0x0009),
        IMAGE_STAMP("imageStamp", 0x000a);

        private final String label;
        private final int id;

        Attribute(String label, int id) {
            this.label = label;
            this.id = id;
        }

        /**
         * Returns this Attribute 16-bit identifier.
         *
         * @return the ID
         */
        public int getID() {
            // Keeps the low 16 bits; all IDs here lie between 0x0000 and 0x000a, so each is
            // returned unchanged.
            return id & 0xFFFF;
        }

        public AttributeID getAttributeID() {
            // Uses the masked getID, so the AttributeID carries the same number that
            // getAttribute(int) compares against.
            return new AttributeID(getID());
        }

        /**
         * Get attribute associated with id.
         */
        public static Optional<Attribute> getAttribute(int id) {
            // Because getID is confined to 0..0xFFFF, any id outside that range, such as -1 or
            // 0x10000, finds nothing and yields Optional.empty(); 0x000a yields IMAGE_STAMP.
            for (Attribute attribute : values()) {
                if (attribute.getID() == id) {
                    return Optional.of(attribute);
                }
            }

            return Optional.empty();
        }

        public static Optional<Attribute> getAttribute(AttributeID attributeID) {
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum Command {
        IMAGE_NOTIFY("imageNotify", (byte) 0x00),
        QUERY_NEXT_IMAGE_REQUEST("queryNextImageReq", (byte) 0x01),
        QUERY_NEXT_IMAGE_RESPONSE("queryNextImageResp", (byte) 0x02),
        IMAGE_BLOCK_REQUEST("imageBlockReq", (byte) 0x03),
        IMAGE_PAGE_REQUEST("imagePageReq", (byte) 0x04),
        IMAGE_BLOCK_RESPONSE("imageBlockResp", (byte) 0x05),
        UPGRADE_END_REQUEST("upgradeEndReq", (byte) 0x06),
        UPGRADE_END_RESPONSE("upgradeEndResp", (byte) 0x07),
        QUERY_DEVICE_SPECIFIC_FILE_REQUEST("queryDeviceSpecificFileReq", (byte) 0x08),
        QUERY_DEVICE_SPECIFIC_FILE_RESPONSE("queryDeviceSpecificFileResp", (byte) 0x09);

        private final String label;
        private final byte commandID;

        Command(String label, byte id) {
            this.label = label;
            this.commandID = id;
        }

        public byte getID() {
            // Returns the raw signed byte; the command IDs here run from 0x00 to 0x09.
            return commandID;
        }

        public UInt8 getCommandID() {
            // Masking with 0xFF and then casting back to byte restores the signed value, so the
            // short equals getID(); for example, UPGRADE_END_REQUEST gives 6.
            return new UInt8((short) ((byte) (getID() & 0xFF)));
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
