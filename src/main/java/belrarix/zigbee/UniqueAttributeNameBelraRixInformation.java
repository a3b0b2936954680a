package belrarix.zigbee;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import belrarix.zigbee.converter.ZigBeeConverter;

/**
 * This is a Child class of {@link BelraRixInformation} with unique {@link Attribute} name
 * <p>
 * Some attributes share the same name.
 * This class gives each of them a unique name of the form ClusterName_AttributeName.
 *
 * @see BelraRixInformation#getAttributeName(ClusterID, ClusterSideEnum, AttributeID)
 */
public class UniqueAttributeNameBelraRixInformation extends BelraRixInformation {

    /**
     * Attributes whose name is not unique, keyed by ClusterName + "_" + AttributeName
     */
    private Map<String, Attribute> alternativeNameMap;

    public UniqueAttributeNameBelraRixInformation(Map<ClusterID, Cluster> clusterMap, Collection<Type> typeInfoList, Map<String, ZigBeeConverter> zigBeeConverterMap) {
        super(clusterMap, typeInfoList, zigBeeConverterMap);
        // Built once here from the cluster map the superclass has just stored, so clusters changed
        // later are not renamed.
        alternativeNameMap = getDuplicateAttributeName();
    }

    /**
     * Every attribute whose name occurs more than once across all clusters is keyed by cluster and
     * name, e.g. "X" in clusters A and B gives "A_X" and "B_X". Attributes with unique names are
     * left out. Keys must be distinct, since Collectors.toMap throws on a repeated key.
     */
    private Map<String, Attribute> getDuplicateAttributeName() {
        /* Collect the attributes of all clusters */
        Collection<Attribute> attributeCollection = clusterMap.values().stream().map(Cluster::getAttributes).flatMap(Collection::stream).collect(Collectors.toList());

        /* Get duplicate name in a map*/
        Map<String, Long> duplicateAttributeNameMap = attributeCollection.stream()
                .map(Attribute::getName)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet()
                .stream()
                .filter(entrySet -> entrySet.getValue() > 1)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        /* get the attributes with duplicate name and set new name for them */
        return attributeCollection.stream()
                .filter(attribute -> duplicateAttributeNameMap.containsKey(attribute.getName()))
                .collect(Collectors.toMap(attribute -> attribute.getCluster().getName() + "_" + attribute.getName(), Function.identity()));
    }

    @Override
    public Optional<String> getAttributeName(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID) {
        Optional<Attribute> attributeOptional = super.getAttribute(clusterID, clusterSideEnum, attributeID);
        if (!attributeOptional.isPresent()) {
            return Optional.empty();
        }
        Attribute attribute = attributeOptional.get();
        // Reverse lookup by equals, scanning every renamed attribute on each call.
        Iterator<Map.Entry<String, Attribute>> iter = alternativeNameMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Attribute> entry = iter.next();
            if (attribute.equals(entry.getValue())) {
                return Optional.of(entry.getKey());
            }
        }
        // Not in the map, so its plain name is already unique.
        return super.getAttributeName(clusterID, clusterSideEnum, attributeID);
    }

    @Override
    public Optional<Attribute> getAttribute(String attributeName) {
        // A bare duplicated name such as "X" is not a key here and is resolved by the superclass.
        if (alternativeNameMap.containsKey(attributeName)) {
            return Optional.of(alternativeNameMap.get(attributeName));
        }
        return super.getAttribute(attributeName);
    }
}
