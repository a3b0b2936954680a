/*
 * Writes an AttributeRecord as JSON with hex-string fields under the keys
 * AttributeRecordDeserializer reads: attributeId, propertyBitmask, type and bytes. The bitmask is
 * written only when it differs from an empty default. type comes from the AnyType's first byte,
 * and bytes from its value or an empty string.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.Bitmap8;

import java.lang.reflect.Type;

public class AttributeRecordSerializer implements JsonSerializer<AttributeRecord>
{
	public static final Bitmap8 DEFAULT_PROPERTY_BITMASK = new Bitmap8();
	
	public static final String DEFAULT_PROPERTY_BITMASK_STRING = "n/a";

	@Override
	public JsonElement serialize(AttributeRecord o, Type type, JsonSerializationContext context)
	{
		JsonObject jObj = new JsonObject();
		jObj.addProperty("attributeId", "0x" + SerialUtil.toHexString(o.attributeId.getBytes(), false, true));
		
		// A null, default or zero-length bitmask omits the key, which the deserializer turns back
		// into a default Bitmap8.
		if ( (o.attributePropertyBitmask != null) && (!o.attributePropertyBitmask.equals(DEFAULT_PROPERTY_BITMASK)) && (o.attributePropertyBitmask.getBytes().length != 0)) {		
			jObj.addProperty("propertyBitmask", "0x" + SerialUtil.toHexString(o.attributePropertyBitmask.getBytes()).trim());
		}
		
		AnyType attribute = o.attribute; 
		// The attribute's own type id, the first byte of its AnyType, as two uppercase hex digits,
		// e.g. "0x21".
		jObj.addProperty("type", String.format("0x%02X", attribute.getBytes()[0]));
		final AZigBeeType zigBeeType = attribute.getValue();
		// With no value object, bytes is written as an empty string, which the deserializer reads
		// back as a zero-length payload.
		if(zigBeeType != null)
		{
			jObj.addProperty("bytes", "0x" + SerialUtil.toHexString(attribute.getValue().getBytes(), false, false).trim());
		}
		else
		{
			jObj.addProperty("bytes", "");
		}
		return jObj;
	}

}
