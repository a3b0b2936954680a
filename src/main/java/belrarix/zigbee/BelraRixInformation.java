package belrarix.zigbee;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.utilities.SerialUtil;
import belrarix.zigbee.converter.ZigBeeConverter;
import belrarix.zigbee.exception.InvalidValueException;

/**
 * Lookups by ID go straight to clusterMap. Lookups by name scan every cluster and compare names
 * ignoring case.
 */
public class BelraRixInformation implements ZigBeeInformationService {

    private final Logger LOG = LoggerFactory.getLogger(BelraRixInformation.class);

    protected final Map<ClusterID, Cluster> clusterMap;
    private final Collection<Type> typeInfoList;
    private final Map<String, ZigBeeConverter> zigBeeConverterMap;

    /**
     * The maps are kept as passed in, so later changes the caller makes to them are seen by every
     * lookup.
     */
    public BelraRixInformation(Map<ClusterID, Cluster> clusterMap, Collection<Type> typeInfoList, Map<String, ZigBeeConverter> zigBeeConverterMap) {
        this.clusterMap = clusterMap;
        this.typeInfoList = typeInfoList;
        this.zigBeeConverterMap = zigBeeConverterMap;
    }

    @Override
    public Optional<Cluster> getCluster(ClusterID clusterID) {
        Objects.requireNonNull(clusterID);
        Cluster cluster = clusterMap.get(clusterID);
        return Optional.ofNullable(cluster);
    }

    /**
     * Get cluster for a name. Warning, this is not case sensitive.
     * @param clusterName cluster name
     * @return cluster or empty if no cluster has that name
     */
    @Override
    public Optional<Cluster> getCluster(String clusterName) {
        Objects.requireNonNull(clusterName);
        Iterator<Entry<ClusterID, Cluster>> iter = clusterMap.entrySet().iterator();
        while (iter.hasNext()){
            Entry<ClusterID, Cluster> entry = iter.next();
            Cluster cluster = entry.getValue();
            // The first match in the map's iteration order wins. Two clusters whose names differ
            // only in case cannot both be found by name.
            if (cluster.getName().equalsIgnoreCase(clusterName)){
                return Optional.of(cluster);
            }
        }
        return Optional.empty();
    }

    /**
     * Get the Attribute object associated with it's Cluster ID and Attribute ID
     * @param clusterID {@link ClusterID}
     * @param clusterSideEnum {@link ClusterSideEnum}
     * @param attributeID {@link AttributeID}
     * @return attribute object or empty
     */
    @Override
    public Optional<Attribute> getAttribute(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID) {
        Objects.requireNonNull(clusterID);
        Objects.requireNonNull(clusterSideEnum);
        Objects.requireNonNull(attributeID);
        Optional<Cluster> clusterOpt = getCluster(clusterID);
        if (clusterOpt.isPresent()){
            Cluster cluster = clusterOpt.get();
            return getAttribute(cluster, clusterSideEnum, attributeID);
        } else {
            return Optional.empty();
        }
    }

    private Optional<Attribute> getAttribute(Cluster cluster, ClusterSideEnum clusterSideEnum, AttributeID attributeID) {
        for (Attribute attribute : cluster.getAttributes()){
            // Both the side and the ID must match, because one attribute ID can exist on the
            // client side and the server side.
            if (attribute.getClusterSide().equals(clusterSideEnum)
                    && attribute.getAttributeID().equals(attributeID)){
                return Optional.of(attribute);
            }
        }
        return Optional.empty();
    }

    /**
     * Get the {@link Command} object associated with it's ClusterID, ClusterSide Enum and Command ID
     * @param clusterID {@link ClusterID}
     * @param clusterSideEnum {@link ClusterSideEnum}
     * @param commandID {@link UInt8}
     * @return command object or empty
     */
    @Override
    public Optional<Command> getCommand(ClusterID clusterID, ClusterSideEnum clusterSideEnum, UInt8 commandID) {
        Objects.requireNonNull(clusterID);
        Objects.requireNonNull(clusterSideEnum);
        Objects.requireNonNull(commandID);
        Optional<Cluster> clusterOptional = getCluster(clusterID);
        if (clusterOptional.isPresent()){
            Cluster cluster = clusterOptional.get();
            // If several commands match side and ID, the first one in the cluster's command
            // collection is returned.
            return cluster.getCommands().stream()
                    .filter(
                            command -> command.getClusterSide().equals(clusterSideEnum)
                                    && (command.getCommandID().equals(commandID))
                    )
                    .findFirst();
        }
        return Optional.empty();
    }

    /**
     * Get {@link Attribute} name for a given cluster and attribute
     * @param clusterID cluster id
     * @param attributeID attribute id
     * @return attribute name or empty
     */
    @Override
    public Optional<String> getAttributeName(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID) {
        return getAttribute(clusterID, clusterSideEnum, attributeID)
                .map(Attribute::getName);
    }

    /**
     * Get type for a given cluster and attribute
     * @param clusterID cluster id
     * @param attributeID attribute id
     * @return type name
     */
    @Override
    public Optional<String> getAttributeTypeName(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID) {
        return getAttribute(clusterID, clusterSideEnum, attributeID)
                .map(attribute -> {
                    // An enumeration type name takes precedence over the base type. The name
                    // returned here is the key used in zigBeeConverterMap, so that map needs
                    // entries for enumeration short names too.
                    if (attribute.getEnumerationType().isPresent()) {
                        // write the enumeration name if it exists
                        return attribute.getEnumerationType().get().getShortName();
                    } else {
                        return attribute.getType().getShortName();
                    }
                });
    }

    /**
     * Gets a human readable String for a attribute value in a specific cluster, server/client side and for a attributeID<br>
     * @param clusterID {@link ClusterID} should not be Null
     * @param clusterSideEnum {@link ClusterSideEnum} should not be Null
     * @param attributeID {@link AttributeID} should not be Null
     * @param value {@link AnyType} should not be Null
     * @return Optional<String> if the attribute exists<br>
     * the String is a "human-readable" value which can be double, int, String or any readable format<br>
     * empty if it cannot be converted
     */
    @Override
    public Optional<String> getHumanReadableValue(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID, AnyType value) {
        Objects.requireNonNull(clusterID);
        Objects.requireNonNull(clusterSideEnum);
        Objects.requireNonNull(attributeID);
        Objects.requireNonNull(value);
        return getAttributeTypeName(clusterID, clusterSideEnum, attributeID)
                .map(typeName -> {
                    ZigBeeConverter converter = zigBeeConverterMap.get(typeName);
                    if (converter == null) {
                        LOG.warn("Could Not Find A Converter for type '{}'", typeName);
                        // Returning null here makes map() yield an empty Optional, so a missing
                        // converter looks the same to callers as an unknown attribute.
                        return null;
                    } else {
                        try {
                            return converter.getHumanReadableValue(value);
                        } catch (IllegalArgumentException | ClassCastException ex){
                            // The three identifiers are hex-formatted with reverse set to true,
                            // while the raw value below is printed with reverse false.
                            final String clusterIDHexString = zigbeeTypeToHexString(clusterID, true);
                            final String clusterSideEnumHexString = zigbeeTypeToHexString(clusterSideEnum, true) + "(" +clusterSideEnum.getLabel() + ")";
                            final String attributeIDHexString = zigbeeTypeToHexString(attributeID, true);
                            final String valueHex = zigbeeTypeToHexString(value, false);
                            LOG.error("Failed To Get Human Readable Value For Cluster: '{}' ClusterSide: '{}' AttributeID: '{}' Value: '{}'", clusterIDHexString, clusterSideEnumHexString, attributeIDHexString, valueHex, ex);
                            // A value the converter rejects also comes back empty rather than
                            // throwing. The failure is only visible in the log.
                            return null;
                        }
                    }
                });
    }

    /**
     * An unknown type gives an empty Optional. A known type whose converter rejects the text
     * throws InvalidValueException, which carries only the input value.
     */
    @Override
    public Optional<AnyType> getZigBeeValue(String type, String value) throws InvalidValueException {
        ZigBeeConverter converter = zigBeeConverterMap.get(type);
        if (converter != null) {
            try {
                return Optional.of(converter.getZigBeeValue(value));
            } catch (IllegalArgumentException | ClassCastException ex){
                throw new InvalidValueException(value);
            }

        } else {
            LOG.warn("No Valid Conversion Value For type: '{}' value: '{}'", type, value);
            return Optional.empty();
        }
    }

    /**
     * A null name finds nothing, since equalsIgnoreCase returns false for null. Only the first
     * match across all clusters is returned; use getAttributes to get every cluster's match.
     */
    @Override
    public Optional<Attribute> getAttribute(String attributeName) {
        Iterator<Entry<ClusterID, Cluster>> iter = clusterMap.entrySet().iterator();
        while (iter.hasNext()){
            Entry<ClusterID, Cluster> entry = iter.next();
            Cluster cluster = entry.getValue();
            for (Attribute attribute : cluster.getAttributes()){
                if (attribute.getName().equalsIgnoreCase(attributeName)){
                    return Optional.of(attribute);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Collection<Attribute> getAttributes(String attributeName) {
        Collection<Attribute> attributes = new ArrayList<>();
        for (Cluster cluster : clusterMap.values()){
            for (Attribute attribute : cluster.getAttributes()){
                if (attribute.getName().equalsIgnoreCase(attributeName)){
                    attributes.add(attribute);
                }
            }
        }
        return attributes;
    }

    private String zigbeeTypeToHexString(AZigBeeType aZigBeeType, boolean reverse){
        // The "0x" prefix is added here; the byte order follows the reverse argument.
        return "0x" + SerialUtil.toHexString(aZigBeeType.getBytes(), false, reverse);
    }

    /**
     * All attributes of every cluster are printed first, then all commands in a second pass.
     */
    public void debugPrintAll(){
        Iterator<Entry<ClusterID, Cluster>> it = clusterMap.entrySet().iterator();
        while (it.hasNext()){
            Entry<ClusterID, Cluster> entry = it.next();
            Cluster cluster = entry.getValue();
            debugPrintAttributes(cluster);
        }
        it = clusterMap.entrySet().iterator();
        while (it.hasNext()){
            Entry<ClusterID, Cluster> entry = it.next();
            Cluster cluster = entry.getValue();
            debugPrintCommands(cluster);
        }
    }

    private void debugPrintAttributes(Cluster cluster){
        for (Attribute a : cluster.getAttributes()){
            String cName = cluster.getName();
            String aName = a.getName();
            String aType = a.getType().getShortName();
            boolean writable = a.isWritable();
            StringBuilder sb = new StringBuilder();
            sb.append("cluster: ").append( cName ).append(", attribute: ").append( aName ).append(", type: ").append( aType );
            // The writable flag is printed only when it is true.
            if (writable) sb.append(", writable: ").append( writable );
            System.out.println(sb);
        }
    }

    private void debugPrintCommands(Cluster cluster){
        String clusterName = cluster.getName();
        for (Command c : cluster.getCommands()){
            StringBuilder sb = new StringBuilder();
            sb.append("cluster: ").append( clusterName ).append(", command: ").append( c.getName() ).append(", side: ").append(c.getClusterSide());
            Collection<Field> fields = c.getFields();
            sb.append(", fields (").append(fields.size()).append("):");
            for (Field f : c.getFields()){
                sb.append(" (").append(f.getType().getName()).append(" ").append(f.getName()).append("),");
            }
            // With no fields, the character removed is the ':' after the count, so the line ends
            // in "fields (0)".
            sb.deleteCharAt(sb.length() - 1); // delete last (,)
            System.out.println(sb);
        }
    }
}
