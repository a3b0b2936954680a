/*
 * Builds the ZigBee model once and hands out the services built from it. The constructor runs the
 * XML model processor and indexes its clusters by ID. It then passes that same map to two
 * information services and the command parser, so all three read one shared map. getInstance
 * creates the single instance on first call and returns it afterwards, and main prints the full
 * model through the first service.
 */
package belrarix.zigbee;

import com.telnoren.serial.types.ClusterID;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import belrarix.xml.ZigbeeModelProcessor;
import belrarix.xml.ZigbeeXMLParser;

public class ZigBeeInformationServiceProvider {

    /**
     * Stays null until the first getInstance call builds the model.
     */
    private static ZigBeeInformationServiceProvider provider = null;
    private final ZigBeeInformationService zigBeeInformationService;
    private final UniqueAttributeNameBelraRixInformation uniqueAttributeNameBelraRixInformation;
    private final ZigBeeCommandParser zigBeeCommandParser;

    private ZigBeeInformationServiceProvider() {
        ZigbeeXMLParser parser = new ZigbeeXMLParser();
        ZigbeeModelProcessor processor = new ZigbeeModelProcessor(parser);
        // The processor is run before its cluster list, type list and converters are read below.
        processor.process();

        Collection<Cluster> clusterList = processor.getClusterList();
        // Collectors.toMap throws IllegalStateException if two clusters share an ID, so
        // construction fails on duplicate IDs.
        Map<ClusterID, Cluster> clusterMap = clusterList.stream().collect(Collectors.toMap(Cluster::getClusterID, Function.identity()));

        zigBeeInformationService = new BelraRixInformation(clusterMap, processor.getTypeList(), processor.getZigBeeConverters());
        // Built from the same cluster map, type list and converters as the first service, and
        // exposed separately by its own getter.
        uniqueAttributeNameBelraRixInformation = new UniqueAttributeNameBelraRixInformation(clusterMap, processor.getTypeList(),
                processor.getZigBeeConverters());
        zigBeeCommandParser = new ZigBeeCommandParser(clusterMap);
    }

    public ZigBeeInformationService getZigBeeInformationService() {
        return zigBeeInformationService;
    }

    public ZigBeeInformationService getUniqueAttributeNameZigBeeInformationService() {
        return uniqueAttributeNameBelraRixInformation;
    }

    public ZigBeeCommandParser getZigBeeCommandParser() {
        return zigBeeCommandParser;
    }

    public static ZigBeeInformationServiceProvider getInstance() {
        // The model is parsed only on the first call, and later calls reuse the stored instance.
        if (provider == null) {
            provider = new ZigBeeInformationServiceProvider();
        }
        return provider;
    }

    /**
     * The cast holds because the constructor always creates a BelraRixInformation for this
     * service.
     */
    public static void main(String[] args) {
        ((BelraRixInformation) ZigBeeInformationServiceProvider.getInstance().getZigBeeInformationService()).debugPrintAll();
    }
}
