/*
 * Converts a ZCLCommandRecord into a flat JSON object for Gson, holding its send status, its
 * command id and its last payload as a hex string built by SerialUtil.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.ZCLCommandRecord;

import java.lang.reflect.Type;

public class ZCLCommandRecordSerializer implements JsonSerializer<ZCLCommandRecord> {

    @Override
    public JsonElement serialize(ZCLCommandRecord src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jObj = new JsonObject();
        jObj.addProperty("zclSendStatus", src.getZCLSendStatus());
        jObj.addProperty("zclCommandId", src.getCommandId());
        // Because of the empty-array fallback, a record with no payload still gets a zclPayload
        // key, holding whatever toHexString returns for zero bytes.
        jObj.addProperty("zclPayload", SerialUtil.toHexString(src.getLastPayloadBytes().orElse(new byte[0])));
        return jObj;
    }
}
