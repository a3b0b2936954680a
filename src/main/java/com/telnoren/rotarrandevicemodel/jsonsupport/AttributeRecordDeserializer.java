/*
 * Turns a JSON object of hex-string fields into an AttributeRecord. attributeId becomes an
 * AttributeID, and propertyBitmask becomes a Bitmap8, which is a default one when the key is
 * absent or says "n/a". The attribute AnyType comes from type plus either bytes or value. The
 * nested ZigBeeType enum maps a one-byte type id to a serial type class and builds a fresh
 * instance by reflection; it is consulted only on the value path. The record's first constructor
 * argument is null, and ClusterDescriptorDeserializer copies only its bitmask and attribute.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.BACnetOID;
import com.telnoren.serial.types.Bitmap16;
import com.telnoren.serial.types.Bitmap24;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.Bitmap40;
import com.telnoren.serial.types.Bitmap48;
import com.telnoren.serial.types.Bitmap56;
import com.telnoren.serial.types.Bitmap64;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.CharacterString;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.Data16;
import com.telnoren.serial.types.Data24;
import com.telnoren.serial.types.Data32;
import com.telnoren.serial.types.Data40;
import com.telnoren.serial.types.Data48;
import com.telnoren.serial.types.Data56;
import com.telnoren.serial.types.Data64;
import com.telnoren.serial.types.Data8;
import com.telnoren.serial.types.Enum16;
import com.telnoren.serial.types.Enum8;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.Int16;
import com.telnoren.serial.types.Int24;
import com.telnoren.serial.types.Int32;
import com.telnoren.serial.types.Int40;
import com.telnoren.serial.types.Int48;
import com.telnoren.serial.types.Int56;
import com.telnoren.serial.types.Int64;
import com.telnoren.serial.types.Int8;
import com.telnoren.serial.types.LongCharacterString;
import com.telnoren.serial.types.LongOctetString;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.SecurityKey;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt24;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt40;
import com.telnoren.serial.types.UInt48;
import com.telnoren.serial.types.UInt56;
import com.telnoren.serial.types.UInt64;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.UTCTime;
import com.telnoren.serial.types.ZigBeeArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class AttributeRecordDeserializer implements JsonDeserializer<AttributeRecord>
{

	/**
	 * Enum to contain ZigBee type ID information and a mapping to the
	 * serial library type
	 */
	protected enum ZigBeeType
	{
		// Supported
		DATA8((byte) 0x08, Data8.class), DATA16((byte) 0x09, Data16.class), DATA24((byte) 0x0A,
				Data24.class), DATA32((byte) 0x0B, Data32.class), DATA40((byte) 0x0C,
						Data40.class), DATA48((byte) 0x0D, Data48.class), DATA56(
								(byte) 0x0E, Data56.class), DATA64((byte) 0x0F, Data64.class),
		/**
		 * Each constant pairs a type id byte with the class getInstance creates; ids must be
		 * unique, or a later constant overwrites an earlier one in lookup.
		 */
		BOOLEAN((byte) 0x10, com.telnoren.serial.types.Boolean.class), BITMAP8(
				(byte) 0x18, Bitmap8.class), BITMAP16((byte) 0x19, Bitmap16.class), BITMAP24(
						(byte) 0x1A, Bitmap24.class), BITMAP32(
								(byte) 0x1B, Bitmap32.class), BITMAP40((byte) 0x1C,
										Bitmap40.class), BITMAP48((byte) 0x1D, Bitmap48.class), BITMAP56(
												(byte) 0x1E, Bitmap56.class), BITMAP64(
														(byte) 0x1F, Bitmap64.class), UINT8(
																(byte) 0x20, UInt8.class), UINT16(
																		(byte) 0x21,
																		UInt16.class), UINT24(
																				(byte) 0x22,
																				UInt24.class), UINT32(
																						(byte) 0x23,
																						UInt32.class), UINT40(
																								(byte) 0x24,
																								UInt40.class), UINT48(
																										(byte) 0x25,
																										UInt48.class), UINT56(
																												(byte) 0x26,
																												UInt56.class), UINT64(
																														(byte) 0x27,
																														UInt64.class), INT8(
																																(byte) 0x28,
																																Int8.class), INT16(
																																		(byte) 0x29,
																																		Int16.class), INT24(
																																				(byte) 0x2A,
																																				Int24.class), INT32(
																																						(byte) 0x2B,
																																						Int32.class), INT40(
																																								(byte) 0x2C,
																																								Int40.class), INT48(
																																										(byte) 0x2D,
																																										Int48.class), INT56(
																																												(byte) 0x2E,
																																												Int56.class), INT64(
																																														(byte) 0x2F,
																																														Int64.class), ENUM8(
																																																(byte) 0x30,
																																																Enum8.class), ENUM16(
																																																		(byte) 0x31,
																																																		Enum16.class), OCTET_STRING(
																																																				(byte) 0x41,
																																																				OctetString.class), CHARACTER_STRING(
																																																						(byte) 0x42,
																																																						CharacterString.class), LONG_OCTET_STRING(
																																																								(byte) 0x43,
																																																								LongOctetString.class), LONG_CHARACTER_STRING(
																																																										(byte) 0x44,
																																																										LongCharacterString.class), ZIGBEEARRAY(
																																																												(byte) 0x48,
																																																												ZigBeeArray.class), UTC_TIME(
																																																														(byte) 0xE2,
																																																														UTCTime.class), CLUSTER_ID(
																																																																(byte) 0xE8,
																																																																ClusterID.class), ATTRIBUTE_ID(
																																																																		(byte) 0xE9,
																																																																		AttributeID.class), BACNET_OID(
																																																																				(byte) 0xEA,
																																																																				BACnetOID.class), IEEE_ADDRESS(
																																																																						(byte) 0xF0,
																																																																						IEEEAddress.class), SECURITY_KEY(
																																																																								(byte) 0xF1,
																																																																								SecurityKey.class);

		/**
		 * Filled once from every constant in the static block; ids with no constant, such as 0x00,
		 * are absent, so get returns null for them.
		 */
		private static final Map<Byte, ZigBeeType> lookup = new HashMap<>();

		static
		{
			for (ZigBeeType type : EnumSet.allOf(ZigBeeType.class))
				lookup.put(type.getId(), type);
		}

		private byte id;
		/**
		 * The class needs a public no-argument constructor, otherwise getInstance returns null.
		 */
		private Class<? extends AZigBeeType> clazz;

		ZigBeeType(byte id, Class<? extends AZigBeeType> clazz)
		{
			this.id = id;
			this.clazz = clazz;
		}

		public byte getId()
		{
			return id;
		}

		/**
		 * Every listed reflection failure yields null instead of an exception, so callers must
		 * null-check the result.
		 */
		public AZigBeeType getInstance()
		{
			try
			{
				Constructor<? extends AZigBeeType> ctor = clazz.getConstructor();
				return ctor.newInstance();
			} catch (InstantiationException x)
			{
				return null;
			} catch (IllegalAccessException x)
			{
				return null;
			} catch (InvocationTargetException x)
			{
				return null;
			} catch (NoSuchMethodException x)
			{
				return null;
			}
		}

		/**
		 * For example, 0x21 gives UINT16 and 0x42 gives CHARACTER_STRING.
		 */
		public static ZigBeeType get(byte id)
		{
			return lookup.get(id);
		}
	}

	@Override
	public AttributeRecord deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException
	{
		JsonObject jObj = json.getAsJsonObject();
		
		// attributeId is required: without the key, get returns null and the getAsString call
		// throws.
		String attributeIDString = jObj.get("attributeId").getAsString();	
		// Spaces and every "0x" are removed, so "0x00 0x05" and "0005" both reduce to "0005".
		attributeIDString = trimHexString(attributeIDString);
		
		// The id is parsed with hexStringToMSBByteArray, while the bitmask and bytes below use
		// toByteArray; the serializer likewise writes attributeId with different toHexString flags
		// than bytes.
		byte[] attributeBArr = SerialUtil.hexStringToMSBByteArray(attributeIDString);		
		AttributeID attributeId = new AttributeID();
		attributeId.setBytes(attributeBArr);
		
		Bitmap8 propBitmask = null;
		
		if ( jObj.has("propertyBitmask") ) {
			String pBM = trimHexString(jObj.get("propertyBitmask").getAsString());
			// The "n/a" check ignores case. It and a missing key both give a default Bitmap8,
			// which the serializer then omits again.
			if ( pBM.equalsIgnoreCase("n/a") ) {
				propBitmask = new Bitmap8();
			}
			else {
				propBitmask = new Bitmap8(SerialUtil.toByteArray(pBM));
			}
		}
		else {
			propBitmask = new Bitmap8();
		}
		
		//Type
		
		AnyType attribute = new AnyType();
		
		// Without a type key, attribute stays an empty AnyType. The same happens when type is
		// present but neither bytes nor value is.
		if ( jObj.has("type")){
			//Type information
			JsonElement temp = jObj.get("type");
			// The type is parsed as hex and masked to one byte: "0x42" gives 0x42, and "1FF" (511)
			// gives 0xFF. Non-hex text throws NumberFormatException.
			byte typeByte = (byte)(Integer.parseInt(trimHexString(temp.getAsString()),16) & 0xFF);
			
			//Bytes						
			byte[] bArr = null;
			
			// bytes wins when both bytes and value are present.
			if ( jObj.has("bytes") ) {
				//Bytes (preferred)					
				String byteArrString = jObj.get("bytes").getAsString();
				
				byteArrString = trimHexString(byteArrString);

				// Text that is empty after trimming, such as "" or "0x", gives a zero-length
				// payload without calling toByteArray.
				if ( byteArrString.isEmpty() ) { //0 length array
					bArr = new byte[0];				
				}
				else {
					bArr = SerialUtil.toByteArray(byteArrString);					
				}
				
				//Type byte + bArr (bytes)
				int length = 1;
				// The layout is the type byte followed by the payload, so a two-byte payload gives
				// a three-byte array with typeByte at index 0.
				length += bArr.length;
				byte[] attrByteArr = new byte[length];
				attrByteArr[0] = typeByte;
				System.arraycopy(bArr, 0, attrByteArr, 1, bArr.length);
				
				// AnyType receives the raw type-prefixed array, not a typed value object.
				attribute.setBytes(attrByteArr);
			}
			else if ( jObj.has("value") ) {			
				//Value, only applied for character string types
				
				ZigBeeType zt = ZigBeeType.get(typeByte);
				
				// An unknown type id skips the value path entirely and leaves attribute empty.
				if ( zt != null ) {				
					
					AZigBeeType obj = zt.getInstance();
					
					// For types other than the two character string types, the instance is created
					// but keeps its default content, because value is applied only to those two
					// types.
					if ( null != obj ) {		
						
						if ( typeByte == ZigBeeType.CHARACTER_STRING.id || typeByte == ZigBeeType.LONG_CHARACTER_STRING.id) {
							try {
								// setValue(String) is looked up on the runtime class of the new
								// instance.
								Method setValueMethod = obj.getClass().getMethod("setValue", String.class);									
								String valueString = jObj.get("value").getAsString();									
								setValueMethod.invoke(obj, valueString);									
							} catch (NoSuchMethodException | SecurityException | IllegalAccessException
									| IllegalArgumentException | InvocationTargetException e) {										
								// Reflection failures are printed and swallowed, and obj is still
								// stored with its default content.
								e.printStackTrace();
							}
						}					
					}
										
					// Reached with a null obj when getInstance failed, and that null is passed on
					// as is.
					attribute.setValue(obj);
				}			
			}			
		}
		
		// The first constructor argument is null.
		return new AttributeRecord(null, attributeId, propBitmask, attribute);
	}
	
	/**
	 * Removes every "0x", not only a leading one; an uppercase "0X" is left in place.
	 */
	private String trimHexString(String hexString) {
		return hexString.replace(" ", "").replace("0x", "");
	}


}
