/*
 * Declares read-only lookups over ZigBee cluster definitions: clusters by ID or name, attributes
 * and commands by cluster, side and ID, attribute names and types, and conversion of values to and
 * from text. Most results are Optional, so an unknown entry is reported as empty; getAttributes
 * returns a collection instead.
 */
package belrarix.zigbee;

import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.Collection;
import java.util.Optional;

import belrarix.zigbee.exception.InvalidValueException;

public interface ZigBeeInformationService {

    Optional<Cluster> getCluster(ClusterID clusterID);

    Optional<Cluster> getCluster(String clusterName);

    Optional<Attribute> getAttribute(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID);

    Optional<Command> getCommand(ClusterID clusterID, ClusterSideEnum clusterSideEnum, UInt8 commandID);

    Optional<String> getAttributeName(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID);

    Optional<String> getAttributeTypeName(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID);

    Optional<String> getHumanReadableValue(ClusterID clusterID, ClusterSideEnum clusterSideEnum, AttributeID attributeID,
            AnyType value);

    /**
     * The only method that declares a checked exception, so callers must handle
     * InvalidValueException as well as an empty result.
     */
    Optional<AnyType> getZigBeeValue(String type, String value) throws InvalidValueException;

    Optional<Attribute> getAttribute(String attributeName);

    Collection<Attribute> getAttributes(String attributeName);
}
