/*
 * Loads the bundled ZigBee XML resources into JAXB model nodes: type information, the ZCL library,
 * global types and one node per cluster file. Each getter opens its resource stream through
 * ZigBeeFiles, makes a fresh Unmarshaller from one lazily built JAXBContext, and unmarshals the
 * root as the requested node class. Cluster resources are first copied to a temporary UTF-8 file
 * with every U+FEFF character dropped, then unmarshalled from that copy. Failures are logged and
 * returned as null, or as an empty list for clusters, so callers must be ready for those results.
 */
package belrarix.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import belrarix.xml.model.ClusterNode;
import belrarix.xml.model.GlobalTypesNode;
import belrarix.xml.model.LibraryNode;
import belrarix.xml.model.ZigBeeTypeInformationNode;

public class ZigbeeXMLParser {

    /**
     * Compared with each character read from a cluster resource, so any U+FEFF in the text is left
     * out of the copy, not only a leading byte order mark.
     */
    private final int UTF_16_BYTE_ORDER_MARK = 0xFEFF;
    private final Logger LOG = LoggerFactory.getLogger(ZigbeeXMLParser.class);


    private static final String MODEL_PACKAGE_NAME = "belrarix.xml.model";
    /**
     * Built on the first getJAXBContext call and then shared by every later unmarshal.
     */
    private JAXBContext context;

    public ZigbeeXMLParser() {

    }

    /**
     * Loads GlobalTypes.xml
     *
     * @return
     */
    public GlobalTypesNode getGlobalTypesNode() {

        try {
            final InputStream is = ZigBeeFiles.getGlobalTypesFileStream();
            final Unmarshaller um = this.getJAXBContext().createUnmarshaller();
            final JAXBElement<GlobalTypesNode> root = um.unmarshal(new StreamSource(is), GlobalTypesNode.class);
            return root.getValue();

        } catch (JAXBException e) {
            LOG.error("Error While Parsing Global Types Node", e);
        }

        // Reached only when unmarshalling throws JAXBException; the caller then gets null instead
        // of a node.
        return null;
    }

    /**
     * Loads ZigBeeTypeInformation.xml
     *
     * @return
     */
    public ZigBeeTypeInformationNode getZigBeeTypeInformationNode() {

        try {
            final InputStream is = ZigBeeFiles.getZigBeeTypeInformationStream();
            final Unmarshaller um = this.getJAXBContext().createUnmarshaller();
            final JAXBElement<ZigBeeTypeInformationNode> root = um.unmarshal(new StreamSource(is), ZigBeeTypeInformationNode.class);
            return root.getValue();

        } catch (JAXBException e) {
            LOG.error("Error While Parsing ZigBeeTypeInformation XML", e);
            return null;
        }
    }

    /**
     * Loads ZCLLibrary.xml from the resources.
     *
     * @return {@link LibraryNode}
     */
    public LibraryNode getZCLLibraryNode() {

        LOG.info("Parsing Library Nodes...");

        try {
            final InputStream is = ZigBeeFiles.getZCLLibraryFileStream();
            final Unmarshaller um = this.getJAXBContext().createUnmarshaller();
            final JAXBElement<LibraryNode> root = um.unmarshal(new StreamSource(is), LibraryNode.class);
            return root.getValue();

        } catch (JAXBException e) {
            LOG.error("Error While Parsing Library Node", e);
        }
        return null;
    }

    public List<ClusterNode> getClusterNodes() {

        LOG.info("Parsing Cluster Nodes...");

        final List<String> clusterFileNames = ZigBeeFiles.getClusterFileNames();

        final List<ClusterNode> clusterNodes = new ArrayList<>(clusterFileNames.size());

        // One try covers the whole loop, so a failure on any file discards the nodes already read
        // and the method returns an empty list.
        try {

            for (String fileName : clusterFileNames) {

                //Copy The Resource Into A Temporary File Without The Byte Order Mark
                final File clusterfile = createClusterFile(fileName);

                //Now Let's Extract Them All
                clusterNodes.add(getClusterNode(clusterfile));

            }

            return clusterNodes;

        } catch (IOException | SAXException | JAXBException e) {
            LOG.error("Error While Parsing Cluster Node", e);
        }

        return Collections.emptyList();
    }


    private File createClusterFile(String fileName) throws IOException {


        // The resource name becomes the temp file prefix, and File.createTempFile requires that
        // prefix to be at least three characters long.
        final File newFile = File.createTempFile(fileName, ".tmp");
        // The copy stays on disk until the JVM exits; it is not removed after parsing.
        newFile.deleteOnExit();

        // Resources close in reverse order, so the writer is closed first and flushes its encoded
        // output before the file stream is closed.
        try (InputStream inputStream = ZigBeeFiles.getResourceFileStream(fileName);
             Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             FileOutputStream fos = new FileOutputStream(newFile);
             Writer writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);) {
            int c;

            // Each read returns one UTF-16 code unit, so a surrogate pair passes through as two
            // units and the writer encodes them back together.
            while ((c = reader.read()) != -1) {
                if (c == UTF_16_BYTE_ORDER_MARK) {
                    //Skip Over The Byte Order Mark
                    continue;
                }
                writer.write(c);
            }

        }

        return newFile;
    }

    /**
     * Unmarshalling by declared type makes ClusterNode the result without relying on the root
     * element name being mapped.
     */
    private ClusterNode getClusterNode(File clusterFile) throws JAXBException, SAXException {
        Objects.requireNonNull(clusterFile);

        final Unmarshaller um = this.getJAXBContext().createUnmarshaller();
        final JAXBElement<ClusterNode> root = um.unmarshal(new StreamSource(clusterFile), ClusterNode.class);
        return root.getValue();
    }

    private Schema getClusterSchema() throws SAXException {

        final SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        return schemaFactory.newSchema(new StreamSource(ZigBeeFiles.getClusterSchemaStream()));
    }

    private Schema getSchemaFile(File schemaFile) throws SAXException {
        final SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        return schemaFactory.newSchema(schemaFile);
    }


    /**
     * Creating the context from a package name needs the package's ObjectFactory or jaxb.index;
     * this class's loader is passed so that lookup uses the same class loader.
     */
    private JAXBContext getJAXBContext() throws JAXBException {
        if (context == null) {
            final ClassLoader cl = this.getClass().getClassLoader();
            context = JAXBContext.newInstance(MODEL_PACKAGE_NAME, cl);
        }

        return context;
    }

}
