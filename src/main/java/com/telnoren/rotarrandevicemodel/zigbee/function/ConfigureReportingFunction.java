/*
 * Turns a JSON function parameter into a ZigBee configure-reporting request for one attribute of
 * another device model, and reports the outcome back through the FunctionResult. buildFunction
 * decodes the parameter with a Gson instance that uses a custom deserializer. It resolves the
 * source model through deviceModelFunction and requires that model to have the named
 * AttributeProperty and a NodeId. The attribute's data type and reportable change come from the
 * attribute record, or from the information service when the record has no type; the direction and
 * intervals come from ConfigureReportingParameter. One configuration record goes to the
 * AttributeReportManager, and a callback later writes the success or error state into the same
 * FunctionResult.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueRecord;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.AttributeReportManager;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.AttributeReportingConfigurationRecord;
import com.telnoren.rapidconnectdevice.zigbee.ConfigureReportingRecord;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.ConfigureReportingFunctionDeserializer;
import com.telnoren.rotarrandevicemodel.zigbee.ComputationResultEnum;
import com.telnoren.rotarrandevicemodel.zigbee.property.AttributeProperty;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import belrarix.zigbee.Attribute;
import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.ZCLDataType;

/**
 * Device Function to Configure Reporting
 */
public class ConfigureReportingFunction extends DeviceFunction<ConfigureReportingRecord> {

    public static final String NAME = "ConfigureReporting";

    private final AttributeReportManager manager;
    /**
     * Sent as the local endpoint of every configure-reporting request, next to the source model's
     * own endpoint.
     */
    private final UInt8 localEndpointID;
    /**
     * Maps the parameter's source ID to a device model; a null result is reported as a source that
     * does not exist.
     */
    private final Function<String, DeviceModel> deviceModelFunction;
    /**
     * Consulted only when the attribute record does not carry its own ZCL data type.
     */
    private final ZigBeeInformationService informationService;
    private final Gson gson;

    /**
     * Construct a function object to configure reporting
     *
     * @param manager             The Rapid Connect Attribute Manager that handles managing and sending the messages
     * @param localEndpointID     The endpoint ID to associate with the reporting configuration
     * @param deviceModelFunction A function that maps an ID to a DeviceModel. This is required to determine the source ID of different models form.
     * @param informationService  Used to look up the data type of attributes whose type is not known
     */
    public ConfigureReportingFunction(AttributeReportManager manager, UInt8 localEndpointID, Function<String, DeviceModel> deviceModelFunction,
                                      ZigBeeInformationService informationService) {
        super(NAME);
        this.manager = manager;
        this.localEndpointID = localEndpointID;
        this.deviceModelFunction = deviceModelFunction;
        this.informationService = informationService;

        // Gson is built once per function object, with the custom deserializer registered only for
        // ConfigureReportingFunctionParameter, so decoding that class goes through it while every
        // other type keeps Gson's defaults.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ConfigureReportingFunctionParameter.class, new ConfigureReportingFunctionDeserializer());
        this.gson = builder.create();
    }

    /**
     * The function parameter is a {@link com.telnoren.rotarrandevicemodel.zigbee.function.ConfigureReportingFunctionParameter}
     *
     * @param functionResult Function result object that the builder should populate the function object in.
     * @return The reporting record
     * @throws com.telnoren.rotarrandevicemodel.exception.InvalidParameterException The parameter to construct the function is invalid or null
     */
    @Override
    protected ConfigureReportingRecord buildFunction(FunctionResult<ConfigureReportingRecord> functionResult) throws InvalidParameterException {
        try {
            // Gson returns null for null or empty JSON text, and the next check turns that into an
            // InvalidParameterException rather than a NullPointerException further down.
            ConfigureReportingFunctionParameter parameter = gson.fromJson(functionResult.functionParameters, ConfigureReportingFunctionParameter.class);
            if (parameter == null) {
                throw new InvalidParameterException("Function parameters are null or empty");
            }
            // The source model is looked up by the parameter's source ID, and a model that is not
            // found is rejected here.
            DeviceModel sourceDeviceModel = deviceModelFunction.apply(parameter.getSourceID());
            if (sourceDeviceModel == null) {
                throw new InvalidParameterException("Source ID " + parameter.getSourceID() + " does not exist");
            }
            String propertyName = parameter.getPropertyName();
            Optional<DeviceProperty> propertyOpt = sourceDeviceModel.getProperty(propertyName);
            if (!propertyOpt.isPresent()) {
                throw new InvalidParameterException("Invalid Parameter: " + parameter.getPropertyName() + ". No Property Exist");
            }
            DeviceProperty property = propertyOpt.get();
            // The source model's NodeId is the destination of the request, so a model without one
            // cannot be configured.
            Optional<NodeId> sourceDestinationNodeId = sourceDeviceModel.getID(NodeId.class);
            if (!sourceDestinationNodeId.isPresent()) {
                throw new InvalidParameterException("Source ID " + parameter.getSourceID() + " does not have a NodeID");
            }
            // Only an AttributeProperty carries the AttributeRecord that supplies the cluster,
            // attribute ID and type, so any other kind of property is refused.
            if (!(property instanceof AttributeProperty)) {
                throw new InvalidParameterException("Property " + parameter.getPropertyName() + " cannot be configured for reporting");
            }
            AttributeProperty attributeProperty = (AttributeProperty) property;
            AttributeRecord attributeRecord = attributeProperty.getAttributeRecord();
            // The source endpoint is the model's UInt8 ID.
            UInt8 srcEndpoint = sourceDeviceModel.getID(UInt8.class).get();
            ClusterID clusterID = attributeRecord.clusterDescriptor.clusterId;
            // Keys missing from the parameter map fall back to defaults: direction 0, minimum
            // interval 10, maximum interval 30 and timeout 60. Supplied values are read as hex.
            ConfigureReportingParameter reportParameter = ConfigureReportingParameter.fromMap(parameter.getParameters());
            UInt8 direction = reportParameter.directionToUInt8();
            AttributeID attributeID = attributeRecord.attributeId;
            Optional<ZCLDataType> dataType = attributeRecord.getZCLDataType();
            UInt8 attributeDataType = null;
            // When the record has a type, the reportable change is fitted to the byte width of
            // this copy's attribute value.
            AttributeRecord recordCopy = attributeRecord.getCopy();
            AnyType reportableChange = null;
            // With no data type on the record, the type comes from the information service by
            // cluster, side and attribute ID, and the reportable change takes that type.
            if (!dataType.isPresent()) {
                ClusterSideEnum clusterSideEnum = new ClusterSideEnum(attributeRecord.clusterDescriptor.clientOrServer);
                Optional<Attribute> attributeInformation = informationService.getAttribute(clusterID, clusterSideEnum, attributeID);
                if (attributeInformation.isPresent()) {
                    byte typeID = attributeInformation.get().getType().getTypeID();
                    ZCLDataType zclDataType = ZCLDataType.getInstance(typeID);
                    // Masking with 0xFF turns the signed byte into 0 to 255, so a type ID byte of
                    // -16 becomes 240 instead of a negative value.
                    attributeDataType = new UInt8((short) (typeID & 0xFF));
                    // A fresh instance of the looked-up type gives the reportable change the width
                    // of that type.
                    reportableChange = reportParameter.reportableChangeToAnyType(zclDataType.getInstance());
                }
                // attributeDataType is still null only when the service had no entry for this
                // attribute, and then the request cannot be built.
                if (attributeDataType == null) {
                    throw new InvalidParameterException("Unable to get Data Type Information For Attribute " + SerialUtil.toHexString(attributeID.getBytes(), false, true) + " From Cluster: " + SerialUtil.toHexString(clusterID.getBytes(), false, true));
                }
            } else {
                attributeDataType = new UInt8(dataType.get().getValue());
                reportableChange = reportParameter.reportableChangeToAnyType(recordCopy.attribute);
            }
            UInt16 minReportingInterval = reportParameter.minReportingIntervalToUInt16();
            UInt16 maxReportingInterval = reportParameter.maxReportingIntervalToUInt16();
            UInt16 timeoutPeriod = reportParameter.timeoutToUInt16();
            AttributeReportingConfigurationRecord attributeReportingConfigurationRecord = new AttributeReportingConfigurationRecord(direction, attributeID, attributeDataType, minReportingInterval, maxReportingInterval, reportableChange, timeoutPeriod);
            // The request carries exactly one configuration record, for the single attribute named
            // in the parameter.
            List<AttributeReportingConfigurationRecord> reportRecords = new ArrayList<>(1);
            reportRecords.add(attributeReportingConfigurationRecord);
            // Runs when the reporting dialogue ends and fills in the FunctionResult that
            // buildFunction received. A successful dialogue with a ZCL status is mapped by
            // handleZCLStatus, and a successful one without a status counts as SUCCESS. Any other
            // dialogue status sets both the result string FAILED and the FAILED error result.
            DefaultRecordCallback<ConfigureReportingRecord> callback = record -> {
                LOG.trace("Finished Configuring Property " + propertyName + " sourceID: " + parameter.getSourceID() + " id: " + record.id + " status: " + record.status);
                if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                    Optional<ZCLStatusEnum> zclStatus = record.getZCLStatus();
                    if (zclStatus.isPresent()) {
                        ZCLStatusEnum status = zclStatus.get();
                        handleZCLStatus(status, functionResult);
                    } else {
                        functionResult.setFunctionResultString("SUCCESS");
                    }
                } else {

                    functionResult.setFunctionResultString("FAILED");
                    functionResult.setErrorResult(ComputationResultEnum.FAILED);
                }
            };
            // The manager's record is returned at once, and the outcome reaches functionResult
            // later, only through the callback above.
            return manager.configureReporting(sourceDestinationNodeId.get(), srcEndpoint, localEndpointID, clusterID, reportRecords, null, callback);
        } catch (IllegalStateException | JsonParseException ex) {
            throw new InvalidParameterException(String.format("Error while parsing parameters '%s'", functionResult.functionParameters), ex);
        }
    }

    /**
     * Handle the specific ZCL response code and either set the function result string or function error result
     *
     * @param zclStatusEnum  The status of the ZCL response
     * @param functionResult The function result to modify
     */
    private void handleZCLStatus(ZCLStatusEnum zclStatusEnum, FunctionResult<ConfigureReportingRecord> functionResult) {
        // The raw status code is converted to the concrete enum so that it can be switched on.
        ZCLStatusEnum.ConcreteZCLStatusEnum status = ZCLStatusEnum.getConcreteZCLStatusEnum(zclStatusEnum.getCode());
        switch (status) {
            // Only SUCCESS sets the result string. The five listed error statuses set only the
            // error result and leave the string as it was.
            case SUCCESS:
                functionResult.setFunctionResultString("SUCCESS");
                break;
            case UNSUPPORTED_ATTRIBUTE:
                functionResult.setErrorResult(ComputationResultEnum.UNSUPPORTED);
                break;
            case UNREPORTABLE_ATTRIBUTE:
                functionResult.setErrorResult(ComputationResultEnum.UNREPORTABLE);
                break;
            case INVALID_DATA_TYPE:
                functionResult.setErrorResult(ComputationResultEnum.INVALID_DATA_TYPE);
                break;
            case INVALID_VALUE:
                functionResult.setErrorResult(ComputationResultEnum.INVALID_VALUE);
                break;
            case TIMEOUT:
                functionResult.setErrorResult(ComputationResultEnum.TIMEOUT);
                break;
            // Any other status becomes the result string under its enum name, without setting an
            // error result.
            default:
                functionResult.setFunctionResultString(ZCLStatusEnum.getConcreteZCLStatusEnum(status.getCode()).name());
        }

    }


}
