/*
 * Serializes a ClusterDescriptor into the shape ClusterDescriptorDeserializer reads.
 * clientOrServer is written as two uppercase hex digits and clusterId as a hex string.
 * attributeRecords is an array built through the context, so each record goes through whichever
 * AttributeRecord serializer is registered.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;

import java.lang.reflect.Type;

public class ClusterDescriptorSerializer implements JsonSerializer<ClusterDescriptor>
{

	@Override
	public JsonElement serialize(ClusterDescriptor clusterDescriptor, Type type, JsonSerializationContext context)
	{
		JsonObject jObj = new JsonObject();
		// For example, byte 1 gives "0x01", and a negative byte such as -1 gives "0xFF", because
		// %X formats a Byte as unsigned.
		jObj.addProperty("clientOrServer", String.format("0x%02X", clusterDescriptor.clientOrServer));
		jObj.addProperty("clusterId", "0x" + SerialUtil.toHexString(clusterDescriptor.clusterId.getBytes(), false, true));
		
		JsonArray attributeArr = new JsonArray();
		
		// Records are written in the order getAttributeRecords returns them.
		for ( AttributeRecord attributeRecord : clusterDescriptor.getAttributeRecords() ) {			
			attributeArr.add(context.serialize(attributeRecord, AttributeRecord.class));			
		}
		
		jObj.add("attributeRecords", attributeArr);
		
		return jObj;
	}

}
