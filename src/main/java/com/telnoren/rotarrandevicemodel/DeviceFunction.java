/*
 * Builds a function call for a device: a subclass turns the caller's parameters, plus a cached
 * string result, into a dialogue record of type T. Both entry points work the same way. function
 * takes JSON text and compose takes any object. Each wraps the cached result and the parameters in
 * a FunctionResult, hands it to the subclass's buildFunction, then stores the returned record on
 * that same result. One Gson instance, shared by all subclasses, carries the custom adapters for
 * the record types involved.
 */
package com.telnoren.rotarrandevicemodel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DiscoverNodesRecord;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.LatencyInfo;
import com.telnoren.rapidconnectdevice.zigbee.ZCLCommandRecord;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.AttributeRecordDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.ClusterDescriptorDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.DialogueRecordSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.DiscoverNodesRecordSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.LatencyInfoDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.LatencyInfoSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLCommandRecordSerializer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceFunction<T extends DialogueRecord> {

    public final String name;
    protected final Logger LOG;
    /**
     * Starts as an empty string rather than null; subclasses replace the value, and callers read
     * it through getCachedResult.
     */
    protected AtomicReference<String> cachedResult;
    /**
     * Built once in the static block below and shared by every subclass, so the adapters
     * registered there apply to all functions.
     */
    protected static final Gson gson;

    static {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapter(DialogueRecord.class, new DialogueRecordSerializer());
        b.registerTypeAdapter(ZCLCommandRecord.class, new ZCLCommandRecordSerializer());
        b.registerTypeAdapter(ClusterDescriptor.class, new ClusterDescriptorDeserializer());
        b.registerTypeAdapter(AttributeRecord.class, new AttributeRecordDeserializer());
        b.registerTypeAdapter(DiscoverNodesRecord.class, new DiscoverNodesRecordSerializer());
        b.registerTypeAdapter(LatencyInfo.class, new LatencyInfoSerializer());
        b.registerTypeAdapter(LatencyInfo.class, new LatencyInfoDeserializer());
        gson = b.create();
    }

    public DeviceFunction(String name) {
        // The name is required because DeviceModel files each function in its map under this name.
        Objects.requireNonNull(name);
        LOG = LoggerFactory.getLogger(getClass());
        cachedResult = new AtomicReference<>("");
        this.name = name;
    }

    public FunctionResult<T> function(String functionParameters) throws InvalidParameterException {
        String cachedResult = getCachedResult();
        FunctionResult<T> result = new FunctionResult<T>(cachedResult, functionParameters);
        // The result object is built first so buildFunction can read the cached value and
        // parameters from it; if buildFunction throws, no result is returned.
        T dialogueRecord = buildFunction(result);
        result.dialogueRecord = dialogueRecord;
        return result;
    }

    public FunctionResult<T> compose(Object param) throws InvalidParameterException {
        String cachedResult = getCachedResult();
        FunctionResult<T> result = new FunctionResult<>(cachedResult, param);
        T dialogueRecord = buildFunction(result);
        result.dialogueRecord = dialogueRecord;
        return result;
    }

    public String getCachedResult() {
        return cachedResult.get();
    }

    protected abstract T buildFunction(FunctionResult<T> functionResult) throws InvalidParameterException;

}
