/*
 * Rebuilds a ClusterDescriptor from JSON. clientOrServer and clusterId are hex strings, and each
 * attributeRecords element is parsed through the context as an AttributeRecord. Each parsed record
 * is merged into the descriptor's own record for that attribute id, taking only its bitmask and
 * attribute value from JSON.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.serial.types.ClusterID;

import java.lang.reflect.Type;

public class ClusterDescriptorDeserializer implements JsonDeserializer<ClusterDescriptor>
{

	@Override
	public ClusterDescriptor deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException
	{
		JsonObject jObj = json.getAsJsonObject();
		
		// Parsed as hex and kept as its low byte, e.g. "0x101" is 257, giving 0x01.
		int tempClientOrServer = Integer.parseInt(trimHexString(jObj.get("clientOrServer").getAsString()), 16);
		
		byte clientOrServer = (byte)(tempClientOrServer & 0xFF);
		
		String clusterIDString = trimHexString(jObj.get("clusterId").getAsString());
		
		byte[] clusterIDBA = SerialUtil.hexStringToMSBByteArray(clusterIDString);
		ClusterID clusterId = new ClusterID();
		clusterId.setBytes(clusterIDBA);
				
		ClusterDescriptor clusterDescriptor = new ClusterDescriptor(null, clientOrServer, clusterId);
				

		// attributeRecords is required; without it, get returns null and getAsJsonArray throws.
		JsonArray jArr = jObj.get("attributeRecords").getAsJsonArray();
		
		jArr.forEach(element -> {
			// context.deserialize uses whichever AttributeRecord deserializer the Gson instance
			// has registered.
			AttributeRecord parsedRecord = context.deserialize(element, AttributeRecord.class);
			AttributeRecord attributeRecord = clusterDescriptor.getAttributeRecord(parsedRecord.attributeId.getValue());
			// A copy of the descriptor's record is updated instead of storing the parsed record,
			// whose first constructor argument is null.
			AttributeRecord newRecord = attributeRecord.getCopy();
			newRecord.attributePropertyBitmask = parsedRecord.attributePropertyBitmask;
			newRecord.attribute = parsedRecord.attribute;
			clusterDescriptor.updateAttributeRecord(newRecord);
		});
		
		return clusterDescriptor;
	}
	
	/**
	 * Same trimming as in AttributeRecordDeserializer: all spaces and every "0x" are removed.
	 */
	private String trimHexString(String hexString) {
		return hexString.replace(" ", "").replace("0x", "");
	}

}
