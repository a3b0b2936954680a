package com.telnoren.gatewayapi.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.gatewayapi.GatewayClient;
import com.telnoren.gatewayapi.PropertyCommandData;
import com.telnoren.gatewayapi.exception.ExceptionCode;
import com.telnoren.gatewayapi.exception.ExceptionUtils;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.DiscoverAttributeListRecord;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.RapidConnectRemoteDeviceModel;
import com.telnoren.rotarrandevicemodel.ReadPropertyResult;
import com.telnoren.rotarrandevicemodel.WritePropertyResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.AttributeRecordDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.AttributeRecordSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.ClusterDescriptorDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.ClusterDescriptorSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.DialogueRecordSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.MessageType;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLBroadcastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLMulticastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLResponseMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLUnicastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZDOBroadcastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZDOResponseMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZDOUnicastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessageTypeAdapter;
import com.telnoren.rotarrandevicemodel.zigbee.function.BindingFunctionParameter;
import com.telnoren.rotarrandevicemodel.zigbee.function.LatencyRequestFunctionParameter;
import com.telnoren.serial.types.UInt16;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.zigbee.ZigBee;

/**
 * Base functionality for all Entity.Device instances
 */
public abstract class Device implements BiConsumer<DeviceProperty, DeviceModel.DevicePropertyEventEnum>, Consumer<String> {

    /**
     * getClass() gives subclasses their own logger name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final DeviceModel deviceModel;

    protected final DialogueManager dialogueManager;

    private final Collection<BiConsumer<Device, Property>> propertyHandlers;

    private final Collection<BiConsumer<Device, String>> protocolHandlers;

    private final Executor clientExecutor;

    /**
     * Properties whose type equals this value are protocol properties. The other property getters
     * exclude them.
     */
    protected static final String ZIGBEE_RAW_PROTOCOL_TYPE = "cluster";

    private final DeviceConnectionType deviceConnectionType;

    /**
     * Holds the parameter JSON of discoveries that failed. A non-empty list switches discovery
     * into retry mode.
     */
    private final List<String> failedDiscoveryJSONStrings;

    protected static final Gson gson;
    static {
        // A single Gson instance is shared by all devices. Serializer and deserializer
        // registrations for the same type each handle their own direction.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(FunctionObject.class, new FunctionObjectDeserializer());
        builder.registerTypeAdapter(DialogueRecord.class, new DialogueRecordSerializer());
        builder.registerTypeAdapter(ClusterDescriptor.class, new ClusterDescriptorSerializer());
        builder.registerTypeAdapter(ClusterDescriptor.class, new ClusterDescriptorDeserializer());
        builder.registerTypeAdapter(AttributeRecord.class, new AttributeRecordSerializer());
        builder.registerTypeAdapter(AttributeRecord.class, new AttributeRecordDeserializer());
        // One adapter instance is registered for the base message type and every listed subtype,
        // so parsing as any of them goes through the same adapter.
        ZigBeeMessageTypeAdapter typeAdapter = new ZigBeeMessageTypeAdapter();
        builder.registerTypeAdapter(ZigBeeMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZCLUnicastMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZCLBroadcastMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZCLMulticastMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZCLResponseMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZDOUnicastMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZDOBroadcastMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZDOResponseMessage.class, typeAdapter);
        gson = builder.create();
    }

    /**
     * Constructor for the Device class
     * @param deviceModel The DeviceModel referenced by the base Device class
     * @param dialogueManager The DialogueManager to be used by the Device
     * @param clientExecutor The Executor client methods will be executed on
     */
    protected Device(DeviceModel deviceModel, DeviceConnectionType deviceConnectionType, DialogueManager dialogueManager, Executor clientExecutor) {
        // Only the model is null-checked. The connection type, dialogue manager and executor are
        // stored as given.
        this.deviceModel = Objects.requireNonNull(deviceModel, "Null Device Model");
        this.deviceConnectionType = deviceConnectionType;
        this.dialogueManager = dialogueManager;
        propertyHandlers = new CopyOnWriteArrayList<>();
        protocolHandlers = new CopyOnWriteArrayList<>();
        this.clientExecutor = clientExecutor;
        this.failedDiscoveryJSONStrings = new CopyOnWriteArrayList<>();
        // These registrations publish "this" before any subclass constructor has run, so events
        // may arrive while subclass fields are still unset. The handler lists are created above so
        // that callbacks never see them null.
        this.deviceModel.addPropertyEventListener(this);
        this.deviceModel.addProtocolEventHandler(this);
    }

    /**
     * @return Returns the ID of the device
     */
    public String getID() {
        return deviceModel.getID();
    }

    /**
     * @return Optional containing the ID of a Connected Gateway
     */
     public Optional<String> getConnectedGatewayId() {
        String id = null;
        try{
            // Any failure here is logged and yields an empty Optional. That covers a model that is
            // not a remote model and a missing parent in the chain.
            Optional<DeviceModel> gatewayDeviceModel = ((RapidConnectRemoteDeviceModel)deviceModel).remoteParent.connectedParent.getPrimaryDeviceModel();
            if(gatewayDeviceModel.isPresent()){
                id = gatewayDeviceModel.get().getID();
            }
        }catch (Exception ex){
            LOG.error(ex.getMessage());
            id = null;
        }

        return Optional.ofNullable(id);
    }

    public DeviceConnectionType getDeviceConnectionType() {
        return deviceConnectionType;
    }

    /**
     * Sends requests to all properties on the Entity.Device to be updated
     * @return A CompletableFuture tracking the status of the request
     */
    public CompletableFuture<Collection<Property>> discoverAllProperties() {
        // Discovery runs on protocol properties, but the future yields the cached non-protocol
        // properties once every discovery has completed successfully.
        return discoverAllPropertiesHelper().thenApply(result -> getCachedProperties());
    }

    /**
     * Returns Protocol Properties from Device
     * @return A CompletableFuture tracking the status of the request
     */
    public CompletableFuture<Collection<Property>> getProtocolProperties() {
        // Only non-protocol properties are re-read here. The protocol properties returned are
        // whatever is cached once those reads finish.
        return discoverAllKnownProperties().thenApply(result -> getCachedProtocolProperties());
    }

    /**
     * Gets the cached Protocol Properties associated with the Entity.Device. Updating these can cause unpredictable behavior.
     * @return A Collection of all available cached Protocol Properties
     */
    public Collection<Property> getCachedProtocolProperties() {
        return getCurrentProperties().stream().filter(property -> property.getType().equalsIgnoreCase(ZIGBEE_RAW_PROTOCOL_TYPE)).collect(Collectors.toList());
    }

    /**
     * Updates and Returns Properties from Entity.Device
     * @return A CompletableFuture tracking the status of the request
     */
    public CompletableFuture<Collection<Property>> getProperties()  {
        return discoverAllKnownProperties().thenApply(result -> getCachedProperties());
    }

    /**
     * Returns the device's manufacturer name.
     * @return The name of the device manufacturer
     */
    public abstract CompletableFuture<String> getManufacturerName();

    /**
     * Returns the device's hardware version.
     * @return the hardware version of the device
     */
    public abstract CompletableFuture<String> getHardwareVersion();

    /**
     * Returns the device's model number.
     * @return the model number of the device
     */
    public abstract CompletableFuture<String> getModelNumber();

    /**
     * Attempts to retrieve the current value of a property.
     *
     * @param propertyName name of the property to retrieve
     * @return the value of the property if present.
     */
    protected CompletableFuture<String> getPropertyValue(String propertyName) {
        Optional<Property> property = getCachedProperty(propertyName);
        // The cached value is used only when it is non-empty. Otherwise a device read is issued.
        if(property.isPresent() && !property.get().getValue().isEmpty()) {
            CompletableFuture<String> completableFuture = new CompletableFuture<>();
            completableFuture.complete(property.get().getValue());
            return completableFuture;
        } else {
            return getProperty(propertyName).thenApply(Property::getValue);
        }
    }

    /**
     * Gets the cached Properties associated with the Entity.Device. Updating these can cause unpredictable behavior.
     * This method excludes all protocol properties.
     * @return A Collection of cached Properties
     */
    public Collection<Property> getCachedProperties() {
        return getCurrentProperties().stream().filter(property -> !property.getType().equalsIgnoreCase(ZIGBEE_RAW_PROTOCOL_TYPE)).collect(Collectors.toList());
    }

    /**
     * Updates and Returns the Property associated with the specified property name
     * @param propertyName The name of the property to be updated and retrieved
     * @return A CompletableFuture tracking the status of the request
     */
    public CompletableFuture<Property> getProperty(final String propertyName) {
        // A null name throws immediately rather than returning a failed future.
        Objects.requireNonNull(propertyName);
        Optional<DeviceProperty> devicePropertyOpt = deviceModel.getProperty(propertyName);
        if(devicePropertyOpt.isPresent()) {
            DeviceProperty deviceProperty = devicePropertyOpt.get();
            ReadPropertyResult readResult = deviceProperty.getProperty();
            if(readResult == null) {
                return createExceptionalCompletableFuture("Null Record For Property: " + propertyName);
            }
            CompletableFuture<String> resultFuture = readResult.getFuture(dialogueManager);
            // Outcomes are checked in this order: a submission error, then the read result's own
            // error code, then a non-empty value. A null or empty value falls through to
            // READ_ATTRIBUTE_FAILED.
            return resultFuture.handle((result, error) -> {
                if(error != null) {
                    LOG.error("Property '{}' return status: '{}'", propertyName, error.getMessage());
                    throw createCompletionException(String.format("Error while attempting to grab property '%s'", propertyName));
                } else if(readResult.hasError()) {
                    ExceptionCode code;
                    switch (readResult.getErrorResult()) {
                        case READ_ONLY:
                            code = ExceptionCode.READ_ONLY;
                            break;
                        case WRITE_ONLY:
                            code = ExceptionCode.WRITE_ONLY;
                            break;
                        case TIMEOUT:
                            code = ExceptionCode.TIMED_OUT;
                            break;
                        case DOES_NOT_EXIST:
                            code = ExceptionCode.DOES_NOT_EXIST;
                            break;
                        default:
                            code = ExceptionCode.FAILED;
                            break;
                    }
                    throw ExceptionUtils.completionException(code, propertyName);
                } else if(result != null && !result.isEmpty()){
                    // The property is looked up again from the model at completion time, so name,
                    // type and access control reflect the model after the read.
                    DeviceProperty property = deviceModel.getProperty(propertyName).get();
                    return createProperty(property, result);
                }
                throw ExceptionUtils.completionException(ExceptionCode.READ_ATTRIBUTE_FAILED, "not found");
            });
        }
        return createExceptionalCompletableFuture("Device Property '" + propertyName + "' is not present");
    }

    /**
     * Gets the cached Property associated with the specified property name
     * @param propertyName The name of the property to be updated and retrieved
     * @return An Optional containing the appropriate Property if available
     */
    public Optional<Property> getCachedProperty(final String propertyName) {
        Optional<DeviceProperty> devicePropertyOpt = deviceModel.getDevicePropertyInformation(propertyName);
        return devicePropertyOpt.flatMap((deviceProperty) -> {
            ReadPropertyResult readResult = deviceProperty.getProperty();
            if(readResult == null) {
                LOG.error("Cached Property '{}' received null record", propertyName);
            } else {
                // No device read happens here, so the value is whatever was last cached.
                return Optional.of(createProperty(deviceProperty, readResult.cachedProperty));
            }
            return Optional.empty();
        });
    }

    /**
     * Attempts to update all of the known properties. Does not update protocol properties.
     * @return CompletableFuture tracking the status of the request
     */
    private CompletableFuture<Void> discoverAllKnownProperties() {
        Collection<Property> properties = getCachedProperties();
        // One read is issued per cached non-protocol property. With no properties, allOf completes
        // at once. If any single read fails, the whole returned future fails.
        CompletableFuture[] completableFutureArr = new CompletableFuture[properties.size()];
        int index = 0;
        for(Property property : properties) {
            completableFutureArr[index++] = getProperty(property.getName());
        }
        return CompletableFuture.allOf(completableFutureArr);
    }

    /**
     * Runs discovery on every protocol property, or only on the previously failed ones if there are any
     * @return  CompletableFuture tracking the status of the request
     */
    private CompletableFuture<Void> discoverAllPropertiesHelper() {
        Collection<Property> properties = getCurrentProperties();
        Collection<CompletableFuture<DiscoverAttributeListRecord>> futureList = new ArrayList<>(properties.size());
        // Retry mode. When any earlier discovery failed, only those recorded parameter strings are
        // run again, and the full set of protocol properties is not rediscovered until the failure
        // list is empty.
        if(failedDiscoveryJSONStrings.isEmpty()) {
            properties.forEach((property) -> {
                // Here only a type exactly equal to "cluster" is discovered. The
                // protocol/non-protocol split elsewhere compares the same constant ignoring case.
                if(!property.getType().equals(ZIGBEE_RAW_PROTOCOL_TYPE)) {
                    return;
                }
                CompletableFuture<DiscoverAttributeListRecord> future = runDiscovery(property.getValue());
                if(future != null) {
                    futureList.add(future);
                }
            });
        } else {
            failedDiscoveryJSONStrings.forEach((json) -> {
                CompletableFuture<DiscoverAttributeListRecord> future = runDiscovery(json);
                if(future != null) {
                    futureList.add(future);
                }
            });
        }
        CompletableFuture[] futureArr = new CompletableFuture[futureList.size()];
        futureArr = futureList.toArray(futureArr);
        return CompletableFuture.allOf(futureArr).handle((result, error) -> {
            if(error != null) {
                throw new CompletionException(error);
            }
            return result;
        });
    }

    /**
     * Gets a collection of Property representations from the DeviceProperties associated with the object.
     * @return a Collection representation of the DeviceProperties associated with the Entity.Device
     */
    private Collection<Property> getCurrentProperties() {
        Collection<DeviceProperty> deviceProperties = deviceModel.getDeviceProperties();
        Collection<Property> properties = new ArrayList<>(deviceProperties.size());
        for(DeviceProperty deviceProperty : deviceProperties) {
            // Each entry uses the value cached in the model, and no device read is made.
            properties.add(createProperty(deviceProperty, deviceProperty.getProperty().cachedProperty));
        }
        return properties;
    }

    /**
     * Runs an individual Zigbee discovery Dialogue.
     * @param jsonString JSON parameter of the discovery function
     * @return CompletableFuture tracking the status of the request
     */
    private CompletableFuture<DiscoverAttributeListRecord> runDiscovery(final String jsonString) {
        try {
            FunctionResult<DiscoverAttributeListRecord> result = deviceModel.getFunction("Discover Attribute List Function", jsonString);
            if(result != null && result.dialogueRecord != null) {
                return dialogueManager.submit(result.dialogueRecord).handle((record, error) -> {
                    if(error != null) {
                        // A failed discovery is recorded once, with duplicates compared ignoring
                        // case. The entry stays until a later run with an exactly equal string
                        // succeeds.
                        synchronized (failedDiscoveryJSONStrings) {
                            if(failedDiscoveryJSONStrings.stream().noneMatch(json -> json.equalsIgnoreCase(jsonString))) {
                                failedDiscoveryJSONStrings.add(jsonString);
                            }
                        }
                        // The dialogue error's cause is rethrown, so callers see the underlying
                        // failure rather than the outer wrapper.
                        throw new CompletionException(error.getCause());
                    }
                    if(record.status != DialogueRecord.DialogueStatusEnum.SUCCESS) {
                        synchronized (failedDiscoveryJSONStrings) {
                            if(failedDiscoveryJSONStrings.stream().noneMatch(json -> json.equalsIgnoreCase(jsonString))) {
                                failedDiscoveryJSONStrings.add(jsonString);
                            }
                        }
                        throw new CompletionException(new Throwable("Failed To Discover A Property"));
                    }
                    failedDiscoveryJSONStrings.removeIf(json -> json.equals(jsonString));
                    return record;
                });
            }
        } catch (InvalidParameterException e) {
            LOG.error("Failed To Discover One Property With Parameter '{}'", jsonString, e);
        }
        // Reached when the model throws InvalidParameterException or builds no dialogue record.
        // The future is already failed, so allOf in the caller fails too, but nothing is added to
        // the retry list in this case.
        CompletableFuture<DiscoverAttributeListRecord> future = new CompletableFuture<>();
        future.completeExceptionally(new Throwable("Failed To Build Discovery Record"));
        return future;
    }

    /**
     * Call the specified function defined in a JSON string and sends any necessary parameters in JSON as well.
     * @param jsonFunctionObject String representing a specific function call
     * @return A CompletableFuture tracking the status of the request
     * @throws InvalidInputException if the function call is invalid or the function does not exist
     */
    public CompletableFuture<String> callFunction(final String jsonFunctionObject) throws InvalidInputException {
        try {
            // Malformed JSON surfaces as JsonSyntaxException and is rethrown below as
            // InvalidInputException.
            FunctionObject fObj = gson.fromJson(jsonFunctionObject, FunctionObject.class);
            FunctionResult functionResult = deviceModel.getFunction(fObj.getName(), fObj.getParameters());
            if(functionResult == null) {
                LOG.error("Function did not exist.");
                throw new InvalidInputException("Function did not exist.");
            }
            CompletableFuture<DialogueRecord> cFuture = dialogueManager.submit(functionResult.dialogueRecord);
            // Success or failure is decided from functionResult's error state once the dialogue
            // finishes, and the record and thrown values passed in are not read. Error results not
            // listed below map to FAILED.
            CompletableFuture<String> commandResults = cFuture.handle((record, thrown) -> {
                if(functionResult.hasError()) {
                    ExceptionCode code;
                    switch(functionResult.getErrorResult()) {
                        case READ_ONLY:
                            code = ExceptionCode.READ_ONLY;
                            break;
                        case WRITE_ONLY:
                            code = ExceptionCode.WRITE_ONLY;
                            break;
                        case TIMEOUT:
                            code = ExceptionCode.TIMED_OUT;
                            break;
                        case DOES_NOT_EXIST:
                            code = ExceptionCode.DOES_NOT_EXIST;
                            break;
                        case UNSUPPORTED:
                            code = ExceptionCode.UNSUPPORTED;
                            break;
                        case UNREPORTABLE:
                            code = ExceptionCode.UNREPORTABLE;
                            break;
                        case INVALID_DATA_TYPE:
                            code = ExceptionCode.INVALID_DATA_TYPE;
                            break;
                        case INVALID_VALUE:
                            code = ExceptionCode.INVALID_VALUE;
                            break;
                        default:
                            code = ExceptionCode.FAILED;
                            break;
                    }
                    throw ExceptionUtils.completionException(code, fObj.getName());
                }
                return functionResult.getFunctionResultString();
            });
            return commandResults;
        } catch (JsonSyntaxException | InvalidParameterException e) {
            throw new InvalidInputException(e);
        }
    }

    /**
     * Attempts to update the associated Entity.Device's Property.
     * @param property The Property file being used to update the property
     * @return A PropertyCommandData tracking the status of the request
     */
    public PropertyCommandData updateProperty(final Property property) {
        // A null property is rejected synchronously rather than with a failed future.
        if(property == null) {
            throw new IllegalArgumentException("Property cannot be null");
        }
        PropertyCommandData computation = createWritePropertyComputation(property.getName(), property.getValue());
        computation.getFuture().handle((result, error) -> {
            if(error != null) {
                throw new CompletionException(error);
            }
            return result;
        });
        return computation;
    }

    /**
     * Builds and submits a write property request
     * @param propertyName The name of the DeviceProperty being updated
     * @param value The value of the DeviceProperty
     * @return A PropertyCommandData tracking the status of the request
     */
    private PropertyCommandData createWritePropertyComputation(final String propertyName, final String value) {
        Objects.requireNonNull(propertyName);
        Optional<DeviceProperty> devicePropertyOpt = deviceModel.getProperty(propertyName);
        if(devicePropertyOpt.isPresent()) {
            DeviceProperty deviceProperty = devicePropertyOpt.get();
            try {
                // An InvalidParameterException from the model is returned as a failed future
                // rather than thrown to the caller.
                WritePropertyResult writePropertyRecord = deviceProperty.writeProperty(value);
                if(writePropertyRecord.dialogueRecord == null){
                    LOG.warn("Null Dialogue Record For Updating Property \"{}\"", propertyName);
                    return new PropertyCommandData(createExceptionalCompletableFuture("Unable Update Property \"" + propertyName + "\""));
                }
                // Deferred until the dialogue reports SUCCESS. It then builds the property from
                // the value that was written, not the value cached before the write.
                Supplier<Property> propertySupplier = () -> {
                    DeviceProperty property = deviceModel.getProperty(propertyName).get();
                    return createProperty(property, writePropertyRecord);
                };
                // PropertyCommandData pairs the pending result with an immediate snapshot built
                // from the write result's cached value, so callers get a value before the device
                // answers.
                return createPropertyComputation(deviceProperty.name, createCacheProperty(deviceProperty, writePropertyRecord), writePropertyRecord.dialogueRecord, propertySupplier);
            } catch (InvalidParameterException e) {
                return new PropertyCommandData(createExceptionalCompletableFuture(e));
            }
        } else {
            return new PropertyCommandData(createExceptionalCompletableFuture("No Device By Property Name: '" + propertyName + "'"));
        }
    }

    /**
     * Submits the dialogue record of a property update and tracks its result
     * @param devicePropertyName The name of the DeviceProperty being updated
     * @param cacheProperty The cached property file representation
     * @param record DialogueRecord associated with the property
     * @param propertySupplier Property supplier
     * @return A PropertyCommandData that tracks status
     */
    private PropertyCommandData createPropertyComputation(String devicePropertyName, Property cacheProperty, DialogueRecord record, Supplier<Property> propertySupplier) {
        // A null record or dialogue throws here, synchronously, instead of producing a failed
        // future.
        Objects.requireNonNull(record);
        Objects.requireNonNull(record.dialogue);
        CompletableFuture<DialogueRecord> future = dialogueManager.submit(record);
        CompletableFuture<Property> propFuture = future.handle((rec, thrown) -> {
            if(thrown != null) {
                record.LOG.error("Problem with execution. {}", thrown);
                // The submitted record is marked FAILED on exception, so its status agrees with
                // the future's outcome.
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                throw new CompletionException(thrown);
            } else if(record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                return propertySupplier.get();
            }
            throw createCompletionException("Failed To Update Property " + devicePropertyName);
        });
        return new PropertyCommandData(propFuture, cacheProperty);
    }

    /**
     * Creates a CompletableFuture completed exceptionally with a Throwable carrying the specified message.
     * @param message message carried by the Throwable
     * @return CompletableFuture with exception
     */
    private CompletableFuture<Property> createExceptionalCompletableFuture(String message) {
        return createExceptionalCompletableFuture(new Throwable(message));
    }

    /**
     * Creates a CompletableFuture completed exceptionally with the specified Throwable.
     * @param throwable The Throwable the future is completed with
     * @return A CompletableFuture tracking the status of the request
     */
    private CompletableFuture<Property> createExceptionalCompletableFuture(Throwable throwable) {
        CompletableFuture<Property> completableFuture = new CompletableFuture<>();
        completableFuture.completeExceptionally(throwable);
        return completableFuture;
    }

    /**
     * Creates a CompletionException with a Throwable carrying the specified message
     * @param message The error message to be carried by the CompletionException's Throwable
     * @return The CompletionException with a properly constructed Throwable
     */
    private CompletionException createCompletionException(String message) {
        return new CompletionException(new Throwable(message));
    }

    /**
     * Creates a Property file with a DeviceProperty and WritePropertyResult that has cached only values
     * @param deviceProperty The reference DeviceProperty
     * @param record The reference WritePropertyResult
     * @return A Property file built with the DeviceProperty and WritePropertyResult
     */
    private Property createCacheProperty(DeviceProperty deviceProperty, WritePropertyResult record) {
        return createProperty(deviceProperty, record.cachedProperty);
    }

    /**
     * Creates a Property file with a DeviceProperty and the written value of a WritePropertyResult
     * @param deviceProperty the reference DeviceProperty
     * @param record the reference WritePropertyResult
     * @return A Property file combining the DeviceProperty and WritePropertyResult
     */
    private Property createProperty(DeviceProperty deviceProperty, WritePropertyResult record) {
        return createProperty(deviceProperty, record.writeProperty);
    }

    /**
     * Creates a Property with a given DeviceProperty and a value
     * @param deviceProperty The reference DeviceProperty
     * @param value The value to store in the Property
     * @return A Property file combining the DeviceProperty and value
     */
    private Property createProperty(DeviceProperty deviceProperty, String value) {
        Property.PropertyBuilder builder = new Property.PropertyBuilder();
        deviceProperty.getProperty();
        builder.setName(deviceProperty.name)
                .setType(deviceProperty.type)
                .setValue(value);
        deviceProperty.getMetaData().ifPresent(builder::setMetaData);
        // READ_WRITE maps to READ_WRITE_ONLY. Any other access value leaves access control unset
        // on the builder.
        switch (deviceProperty.getAccessControl()) {
            case READ_ONLY:
                builder.setAccessControl(AccessControl.READ_ONLY);
                break;
            case WRITE_ONLY:
                builder.setAccessControl(AccessControl.WRITE_ONLY);
                break;
            case READ_WRITE:
                builder.setAccessControl(AccessControl.READ_WRITE_ONLY);
                break;
            default:
                break;
        }

        return builder.create();
    }

    /**
     * Triggers a Property Update
     * @param property the new updated Property
     */
    private void triggerPropertyHandlers(final Property property) {
        // Each handler runs on the client executor, not the thread that raised the event. The list
        // is copy-on-write, so handlers may be added or removed during dispatch without affecting
        // this loop.
        for (BiConsumer<Device, Property> handler : propertyHandlers) {
            try {
                clientExecutor.execute(() -> handler.accept(Device.this, property));
            } catch (RejectedExecutionException ex) {
                // After the first rejection the remaining handlers are skipped for this event.
                LOG.error("Failed To Execute Property Update Handler On Property '{}'", property.getName(), ex);
                break;
            }
        }
    }

    /**
     * Triggers the callbacks for handling protocol messages.
     *
     * @param json Json representation of the protocol callback data.
     */
    private void triggerProtocolHandlers(final String json) {
        for(BiConsumer<Device, String> h : protocolHandlers) {
            try {
                clientExecutor.execute(() -> h.accept(Device.this, json));
            } catch (RejectedExecutionException ex) {
                LOG.error("Failed to call protocol handler with message {}", json, ex);
                // After the first rejection the remaining protocol handlers are skipped for this
                // message.
                break;
            }
        }
    }

    /**
     * Returns the DeviceType that is associated with the specified Entity.Device
     * @return DeviceType of the specified Entity.Device
     */
    public abstract DeviceType getDeviceType();

    /**
     * Attempts to unbind the device from the specified Entity.Device
     * @param destinationDeviceId The device that the constructing Entity.Device will be unbound from
     * @param propertyName The property to be requested to be unbound
     * @return A CompletableFuture tracking the status of the request
     * @throws InvalidInputException if the function call is invalid
     */
    public CompletableFuture<String> unbindDevice(final String destinationDeviceId, final String propertyName) throws InvalidInputException {
        final BindingFunctionParameter parameter = new BindingFunctionParameter(destinationDeviceId, deviceModel.getID(), propertyName);
        // For example, this yields {"name":"UnbindRequest", "parameters":{...}}, with the binding
        // parameter's own JSON as the value.
        final String functionCall = String.format("{\"%s\":\"%s\", \"%s\":%s}", "name", "UnbindRequest", "parameters", BindingFunctionParameter.toJson(parameter));
        try {
            return callFunction(functionCall);
        } catch (InvalidInputException e) {
            throw new InvalidInputException(e);
        }
    }

    /**
     * Attempts to bind the device from the specified Entity.Device
     * @param destinationDeviceId The device that the constructing Entity.Device will be bound to
     * @param propertyToBind  The property to be requested to be bound
     * @return A CompletableFuture tracking the status of the request
     * @throws InvalidInputException if the function call is invalid
     */
    public CompletableFuture<String> bindDevice(String destinationDeviceId, String propertyToBind) throws InvalidInputException {
        BindingFunctionParameter parameter = new BindingFunctionParameter(destinationDeviceId, deviceModel.getID(), propertyToBind);
        String functionCall = String.format("{\"%s\":\"%s\", \"%s\":%s}", "name", "BindRequest", "parameters",  BindingFunctionParameter.toJson(parameter));
        try {
            return callFunction(functionCall);
        } catch (InvalidInputException e) {
            throw new InvalidInputException(e);
        }
    }

    /**
     * Attempts to configure reporting features on a specific property on the Entity.Device
     * @param propertyToBind The Property to attempt to configure reporting on
     * @param parameters A list of Parameter containing information on the capabilities of the Entity.Device's connection
     * @return A CompletableFuture tracking the status of the request
     * @throws InvalidInputException if the function call is invalid
     */
    public CompletableFuture<String> configureReporting(String propertyToBind, List<Parameter> parameters) throws InvalidInputException {
        // Collectors.toMap throws IllegalStateException on two parameters with the same name and
        // NullPointerException on a null value.
        Map<String, String> parameterMap = parameters.stream().collect(Collectors.toMap(Parameter::getName, Parameter::getValue));
        // Values are inserted into the JSON text without escaping, so the device ID and property
        // name must not contain quotes or backslashes.
        String json = String.format("{\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":%s}", "sourceID", deviceModel.getID(), "propertyName", propertyToBind, "parameters", gson.toJson(parameterMap));
        String configureParameter = String.format("{\"%s\":\"%s\", \"%s\":%s}", "name", "ConfigureReporting", "parameters", json);
        try {
            return callFunction(configureParameter);
        } catch (InvalidInputException e) {
            throw new InvalidInputException(e);
        }
    }

    /**
     * Attempts to add the device to the specified group
     * @param groupId The ID of the group to be added to
     * @return A CompletableFuture tracking the status of the request
     */
    public CompletableFuture<String> addToGroup(int groupId) {
        try {
            Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");
            if (protocolProperty.isPresent()) {
                Property p = protocolProperty.get();
                JsonParser parser = new JsonParser();
                // The cached "ProtocolProperty" value must be a JSON object with "nodeId" and
                // "endpointId" members. A parse failure, a missing member or an
                // InvalidInputException from sendProtocolMessage is caught below and turned into a
                // failed future instead of being thrown.
                JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();
                ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage.ZCLUnicastMessageBuilder();
                builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
                builder.setProtocolName("zigbee");
                // The frame is a ZCL Groups cluster (0x0004) Add Group command (0x00). Its payload
                // is the 16-bit group ID followed by a group-name string, and the trailing "00" is
                // that string's length byte, so the name is empty. The payload is always "0x" plus
                // four hex digits for the ID plus "00", which is three bytes.
                builder.setProtocolVersion(3);
                builder.setMessageType(MessageType.ZCL_UNICAST);
                builder.setNodeID(jsonObject.get("nodeId").getAsString());
                builder.setEndpointID(jsonObject.get("endpointId").getAsString());
                builder.setClusterID("0x0004");
                builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
                builder.setFrameControl(ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_CLUSTER_CMD.toBitmap8());
                builder.setCommandID("0x00");
                String payloadStr = SerialUtil.toHexString(new UInt16(groupId).getBytes(), false, false);
                builder.setPayload("0x" + payloadStr + "00");

                ZCLUnicastMessage message = builder.build();
                return sendProtocolMessage(message.toJson());
            }
        } catch (Exception ex) {
            LOG.error("addToGroup error", ex);
        }
        // Reached when no "ProtocolProperty" is cached or when building or sending the message
        // threw.
        CompletableFuture<String> c = new CompletableFuture<String>();
        c.completeExceptionally(new Throwable(""));
        return c;
    }

    /**
     * Attempts to remove the device from the specified group
     * @param groupId The ID of the group to be removed from
     * @return A CompletableFuture tracking the status of the request
     */
    public CompletableFuture<String> removeFromGroup(int groupId) {
        try {
            Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");
            if (protocolProperty.isPresent()) {
                Property p = protocolProperty.get();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();
                ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage.ZCLUnicastMessageBuilder();
                builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
                builder.setProtocolName("zigbee");
                // The frame is a Groups cluster Remove Group command (0x03). Unlike Add Group it
                // carries only the 16-bit group ID, so no trailing name byte is appended.
                builder.setProtocolVersion(3);
                builder.setMessageType(MessageType.ZCL_UNICAST);
                builder.setNodeID(jsonObject.get("nodeId").getAsString());
                builder.setEndpointID(jsonObject.get("endpointId").getAsString());
                builder.setClusterID("0x0004");
                builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
                builder.setFrameControl(ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_CLUSTER_CMD.toBitmap8());
                builder.setCommandID("0x03");
                String payloadStr = SerialUtil.toHexString(new UInt16(groupId).getBytes(), false, false);
                builder.setPayload("0x" + payloadStr);

                ZCLUnicastMessage message = builder.build();
                return sendProtocolMessage(message.toJson());
            }
        } catch (Exception ex) {
            LOG.error("removeFromGroup error", ex);
        }
        CompletableFuture<String> c = new CompletableFuture<String>();
        c.completeExceptionally(new Throwable(""));
        return c;
    }

    /**
     * Attempt to enable default reporting on the specified Entity.Device
     * @return A CompletableFuture tracking the status of the request
     */
    public abstract CompletableFuture<String> enableDefaultReporting() throws IllegalStateException;

    /**
     * Registers a handler to be called once a property updates on the Entity.Device
     * @param handler The handler to register
     * @return If the method succeeded in adding the handler
     */
    public boolean addPropertyUpdateHandler(final BiConsumer<Device, Property> handler) {
        boolean added = false;
        // Duplicates are detected with equals, so registering the same handler instance twice is
        // refused and returns false.
        if (propertyHandlers.contains(handler)) {
            LOG.warn("Duplicate handler detected; handler was not added");
        } else if (propertyHandlers.add(handler)) {
            added = true;
            LOG.debug("Successfully registered PropertyUpdateHandler");
        } else {
            LOG.warn("Failed to add PropertyUpdateHandler");
        }
        return added;
    }

    /**
     * Unregisters the registered handler from being called once a property updates
     * @param handler The handler to unregister
     * @return If the method succeeded in removing the handler
     */
    public boolean removePropertyUpdateHandler(final BiConsumer<Device, Property> handler) {
        return propertyHandlers.remove(handler);
    }

    /**
     * Unregisters all registered handlers from being called once a property updates
     * @return If at least one handler was registered before the call
     */
    public boolean removeAllPropertyUpdateHandlers() {
        boolean removed = !propertyHandlers.isEmpty();
        propertyHandlers.clear();
        return removed;
    }

    /**
     * Adds the handler to the set of all protocol handlers.
     *
     * @param handler The new protocol handler.
     * @return Boolean indicating if the handler was added successfully.
     */
    public boolean addProtocolHandler(BiConsumer<Device, String> handler) {
        boolean added = false;
        // A duplicate protocol handler is refused silently, and the method returns false.
        if(!protocolHandlers.contains(handler)) {
            added = protocolHandlers.add(handler);
        }
        return added;
    }

    /**
     * Removes the handler from the set of all protocol handlers.
     *
     * @param handler The protocol handler to remove.
     * @return Boolean indicating if the handler was removed successfully.
     */
    public boolean removeProtocolHandler(BiConsumer<Device, String> handler) {
        return protocolHandlers.remove(handler);
    }

    /**
     * Removes all protocol handlers.
     *
     * @return Boolean indicating if at least one protocol handler was removed.
     */
    public boolean removeAllProtocolHandlers() {
        boolean removed = !protocolHandlers.isEmpty();
        protocolHandlers.clear();
        return removed;
    }

    /**
     * Attempt to make the device leave the network.
     */
    public void leaveNetwork() {
        try {
            String functionCall = String.format("{\"%s\":\"%s\", \"%s\":{\"%s\":\"%s\"}}", "name", "Remote Device Leave Network", "parameters", "id", getID());
            // The returned future is dropped, so only a synchronous invalid-input failure is
            // logged. The device's answer is never observed.
            callFunction(functionCall);
        } catch (InvalidInputException e) {
            LOG.error("Could not request remote device to leave network", e);
        }
    }

    /**
     * Ping the device to ensure connection is active
     * @return CompletableFuture tracking the status of the request
     */
    public CompletableFuture<String> ping() {
        try {
            LatencyRequestFunctionParameter parameter = new LatencyRequestFunctionParameter(deviceModel.getID());
            final String functionCall = String.format("{\"%s\":\"%s\", \"%s\":%s}",
                    "name", "Latency Request", "parameters", LatencyRequestFunctionParameter.toJson(parameter)
            );
            return callFunction(functionCall);
        } catch (InvalidInputException e) {
            LOG.error("Error requesting LatencyRequest", e);
            // Unlike bind and unbind, invalid input is reported as a failed future instead of
            // being thrown.
            return ExceptionUtils.exceptionalFuture(ExceptionCode.FAILED, "Could not ping device.");
        }
    }

    /**
     * Attempts to start an over-the-air firmware update for the device.
     * @return true if firmware update started, false otherwise.
     */
    public abstract boolean startOtaUpgrade();

    /**
     * Attempts to abort an over-the-air firmware update for the device.
     * @return true if firmware update aborted, false otherwise.
     */
    public abstract boolean abortOtaUpgrade();

    /**
     * Handles DevicePropertyEvents
     * @param deviceProperty DeviceProperty that experienced an update
     * @param devicePropertyEventEnum the Enum representation of the DeviceProperty
     */
    @Override
    public void accept(DeviceProperty deviceProperty, DeviceModel.DevicePropertyEventEnum devicePropertyEventEnum) {
        // Only UPDATE events reach the property handlers, and every other event kind is ignored.
        switch (devicePropertyEventEnum){
            case UPDATE:
                triggerPropertyHandlers(createProperty(deviceProperty, deviceProperty.getProperty().cachedProperty));
                break;
            default:
                break;
        }
    }

    /**
     * Passes a protocol message to the registered protocol handlers.
     * @param json Json representation of the protocol message
     */
    @Override
    public void accept(String json) {
        // The protocol JSON is forwarded unchanged to every registered protocol handler.
        triggerProtocolHandlers(json);
    }

    /**
     * Attempts to Send a json string representing a ZigBeeMessage.
     * Attempt to convert known message types to ZigBeeMessage primatives.
     *
     * @param json compatible with ZigBeeMessage
     * @return CompletableFuture of the future results.
     */
    public CompletableFuture<String> sendProtocolMessage(String json) throws InvalidInputException {
        try {
            ZigBeeMessage zigBeeMessage = gson.fromJson(json, ZigBeeMessage.class);
            // Response message types and any other unlisted type keep the name "UNKNOWN", which is
            // passed to the model as is. The function names must match the model's registered
            // names exactly, including spacing.
            String functionName = "UNKNOWN";
            switch (zigBeeMessage.getMessageType()) {
                case ZCL_UNICAST:
                    functionName = "ZCL Unicast Function";
                    break;
                case ZCL_MULTICAST:
                    functionName = "ZCL Multicast Function";
                    break;
                case ZCL_BROADCAST:
                    functionName = "ZCL Broadcast Function";
                    break;
                case ZDO_UNICAST:
                    functionName = "ZDO Unicast Function";
                    break;
                case ZDO_BROADCAST:
                    functionName = "ZDOBroadcastFunction";
                    break;
                default:
                    LOG.trace("Sent Invalid Protocol Message Type: '{}'", zigBeeMessage.getMessageType().toString());
                    break;
            }
            FunctionResult functionResult = deviceModel.getFunction(functionName, json);
            if(functionResult == null) {
                LOG.error("Function did not exist.");
                throw new InvalidInputException("Function did not exist.");
            }
            CompletableFuture<DialogueRecord> functionFuture = dialogueManager.submit(functionResult.dialogueRecord);
            // The result string is read only after the dialogue completes. A dialogue failure
            // propagates through thenApply and skips this step.
            return functionFuture.thenApply(record -> functionResult.getFunctionResultString());

        } catch (JsonParseException | InvalidParameterException ex) {
            throw new InvalidInputException(ex);
        }
    }
}
