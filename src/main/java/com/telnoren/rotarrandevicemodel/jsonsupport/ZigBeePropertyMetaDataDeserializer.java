package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import belrarix.utilities.SerialUtil;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZigBeePropertyMetaData;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.lang.reflect.Type;

/**
 * Reads the six hex-string keys written by ZigBeePropertyMetaDataSerializer into a
 * ZigBeePropertyMetaData.
 */
public class ZigBeePropertyMetaDataDeserializer implements JsonDeserializer<ZigBeePropertyMetaData> {

    @Override
    public ZigBeePropertyMetaData deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {

        // Obtain all the required constants
        String attributeIDKey = PropertyNames.ZigBeeAttributePropertyInfo.ATTRIBUTE_KEY.toString();
        String typeIDKey = PropertyNames.ZigBeeAttributePropertyInfo.TYPE_ID_KEY.toString();
        String propertyBitmaskKey = PropertyNames.ZigBeeAttributePropertyInfo.PROPERTY_BITMASK.toString();
        String clusterIDKey = PropertyNames.ZigBeeAttributePropertyInfo.CLUSTER_ID_KEY.toString();
        String clusterSideKey = PropertyNames.ZigBeeAttributePropertyInfo.CLUSTER_SIDE.toString();
        String bytesKey = PropertyNames.ZigBeeAttributePropertyInfo.BYTES_KEY.toString();

        // Obtain the JSON object
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        // Obtain the various JSON keys for the different types that exist
        JsonElement attributeIDElement = jsonObject.get(attributeIDKey);
        JsonElement typeIDElement = jsonObject.get(typeIDKey);
        JsonElement propertyBitmaskElement = jsonObject.get(propertyBitmaskKey);
        JsonElement clusterIDElement = jsonObject.get(clusterIDKey);
        JsonElement clusterSideElement = jsonObject.get(clusterSideKey);
        JsonElement bytesElement = jsonObject.get(bytesKey);

        // Check all JSON keys exist
        if (attributeIDElement == null) {
            throw createMissingJSONKeyException(attributeIDKey);
        }

        if (typeIDElement == null) {
            throw createMissingJSONKeyException(typeIDKey);
        }

        if (propertyBitmaskElement == null) {
            throw createMissingJSONKeyException(propertyBitmaskKey);
        }

        if (clusterIDElement == null) {
            throw createMissingJSONKeyException(clusterIDKey);
        }

        if (clusterSideElement == null) {
            throw createMissingJSONKeyException(clusterSideKey);
        }

        if (bytesElement == null) {
            throw createMissingJSONKeyException(bytesKey);
        }

        // Obtain all the trimmed hex strings from the attributes
        String attributeIDHexString = SerialUtil.trimHexString(attributeIDElement.getAsString());
        String typeIDHexString = SerialUtil.trimHexString(typeIDElement.getAsString());
        String propertyBitmaskHexString = SerialUtil.trimHexString(propertyBitmaskElement.getAsString());
        String clusterIDHexString = SerialUtil.trimHexString(clusterIDElement.getAsString());
        String clusterSideHexString = SerialUtil.trimHexString(clusterSideElement.getAsString());
        String bytesHexString = SerialUtil.trimHexString(bytesElement.getAsString());

        return createZigbeePropertyMetaData(attributeIDHexString, typeIDHexString, propertyBitmaskHexString, clusterIDHexString, clusterSideHexString, bytesHexString);
    }

    /**
     * Used to create the meta data object for ZigBee
     * @param attributeIDHexString Attribute ID
     * @param typeIDHexString Type ID
     * @param propertyBitmaskHexString Property bitmask
     * @param clusterIDHexString Cluster ID
     * @param clusterSideHexString Cluster side
     * @param bytesHexString Attribute value
     * @return Created object
     */
    private ZigBeePropertyMetaData createZigbeePropertyMetaData(String attributeIDHexString, String typeIDHexString, String propertyBitmaskHexString, String clusterIDHexString, String clusterSideHexString, String bytesHexString) {
        // Create concrete types from the hex strings
        AttributeID attributeID = new AttributeID();
        // Attribute ID, cluster ID and cluster side are converted with the MSB routine. Type ID,
        // property bitmask and value bytes use the LSB routine. Changing either side breaks
        // round-trips with stored JSON.
        byte[] bytes = SerialUtil.hexStringToMSBByteArray(attributeIDHexString);
        attributeID.setBytes(bytes);

        UInt8 typeID = new UInt8();
        bytes = SerialUtil.hexStringToLSBByteArray(typeIDHexString);
        typeID.setBytes(bytes);

        Bitmap8 propertyBitmask = new Bitmap8();
        bytes = SerialUtil.hexStringToLSBByteArray(propertyBitmaskHexString);
        propertyBitmask.setBytes(bytes);

        ClusterID clusterID = new ClusterID();
        bytes = SerialUtil.hexStringToMSBByteArray(clusterIDHexString);
        clusterID.setBytes(bytes);

        ClusterSideEnum clusterSide = new ClusterSideEnum();
        bytes = SerialUtil.hexStringToMSBByteArray(clusterSideHexString);
        clusterSide.setBytes(bytes);

        AnyType anyType = new AnyType();

        // Check if the bytes hex string is empty
        if (bytesHexString.isEmpty()) {
            // Create array with the known size
            bytes = new byte[1];

            // Set the first byte
            bytes[0] = typeID.getBytes()[0];
            anyType.setBytes(bytes);
        } else {
            // Convert the hex string to byte array
            bytes = SerialUtil.hexStringToLSBByteArray(bytesHexString);

            // Create array with the known size
            byte[] anyTypeBytes = new byte[1 + bytes.length];

            // Take the first byte of the typeID
            anyTypeBytes[0] = typeID.getBytes()[0];

            // Copy the remaining bytes
            System.arraycopy(bytes, 0, anyTypeBytes, 1, bytes.length);

            // Set the bytes
            anyType.setBytes(anyTypeBytes);
        }

        // Create the new meta data object
        return new ZigBeePropertyMetaData(attributeID, typeID, propertyBitmask, clusterID, clusterSide, anyType);
    }

    /**
     * Used to create a parse exception
     * @param key Name of key
     * @return The parse exception
     */
    private JsonParseException createMissingJSONKeyException(String key) {
        // The message names the missing key so a malformed document can be traced.
        return new JsonParseException(String.format("Missing JSON '%s'", key));
    }

}
