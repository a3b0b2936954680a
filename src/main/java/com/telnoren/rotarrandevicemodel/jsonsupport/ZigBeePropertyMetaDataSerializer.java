package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import belrarix.utilities.SerialUtil;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZigBeePropertyMetaData;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;

import java.lang.reflect.Type;

/**
 * Writes the six keys that ZigBeePropertyMetaDataDeserializer requires, all as hex strings.
 */
public class ZigBeePropertyMetaDataSerializer implements JsonSerializer<ZigBeePropertyMetaData> {

    @Override
    public JsonElement serialize(ZigBeePropertyMetaData data, Type type, JsonSerializationContext jsonSerializationContext) {

        // Obtain all the required constants
        String attributeIDKey = PropertyNames.ZigBeeAttributePropertyInfo.ATTRIBUTE_KEY.toString();
        String typeIDKey = PropertyNames.ZigBeeAttributePropertyInfo.TYPE_ID_KEY.toString();
        String propertyBitmaskKey = PropertyNames.ZigBeeAttributePropertyInfo.PROPERTY_BITMASK.toString();
        String clusterIDKey = PropertyNames.ZigBeeAttributePropertyInfo.CLUSTER_ID_KEY.toString();
        String clusterSideKey = PropertyNames.ZigBeeAttributePropertyInfo.CLUSTER_SIDE.toString();
        String bytesKey = PropertyNames.ZigBeeAttributePropertyInfo.BYTES_KEY.toString();

        // Create the JSON object to hold the data
        JsonObject jsonObject = new JsonObject();

        // Convert the byte arrays to formatted hex strings
        jsonObject.addProperty(attributeIDKey, SerialUtil.toFormattedHexString(data.getAttributeID().getBytes(), true));
        jsonObject.addProperty(typeIDKey, SerialUtil.toFormattedHexString(data.getTypeID().getBytes(), true));
        jsonObject.addProperty(propertyBitmaskKey, SerialUtil.toFormattedHexString(data.getPropertyBitmask().getBytes(), true));
        jsonObject.addProperty(clusterIDKey, SerialUtil.toFormattedHexString(data.getClusterID().getBytes(), true));
        jsonObject.addProperty(clusterSideKey, SerialUtil.toFormattedHexString(data.getClusterSide().getBytes(), true));

        // Obtain the attribute value hex string
        AnyType value = data.getValue();
        // The AnyType may hold no value. An empty string is then written, because the deserializer
        // fails on a missing key but accepts an empty one.
        AZigBeeType aZigBeeType = value.getValue();

        // The value may not be set, in which case an empty string is written
        String valueHexString = "";

        // Obtain the hex string of the value bytes
        if (aZigBeeType != null) {
            valueHexString = SerialUtil.toFormattedHexString(aZigBeeType.getBytes(), false);
        }

        // Append to the JSON object
        jsonObject.addProperty(bytesKey, valueHexString);

        return jsonObject;
    }

}
