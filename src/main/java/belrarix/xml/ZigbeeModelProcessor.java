package belrarix.xml;

import com.telnoren.serial.types.ClusterSideEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.xml.model.AttributeNode;
import belrarix.xml.model.ClusterNode;
import belrarix.xml.model.CommandNode;
import belrarix.xml.model.ElementNode;
import belrarix.xml.model.EnumerationNode;
import belrarix.xml.model.FieldNode;
import belrarix.xml.model.GlobalTypesNode;
import belrarix.xml.model.LibraryNode;
import belrarix.xml.model.RestrictionNode;
import belrarix.xml.model.TypeInfoNode;
import belrarix.xml.model.TypeNode;
import belrarix.xml.model.ZigBeeTypeInformationNode;
import belrarix.zigbee.Attribute;
import belrarix.zigbee.BitmapElement;
import belrarix.zigbee.Cluster;
import belrarix.zigbee.Command;
import belrarix.zigbee.Field;
import belrarix.zigbee.FieldBitmap;
import belrarix.zigbee.FieldEnumerationType;
import belrarix.zigbee.Type;
import belrarix.zigbee.converter.ConverterFactory;
import belrarix.zigbee.converter.ZigBeeConverter;
import belrarix.zigbee.zcl.ZCLDataType;

/**
 * This Class Is Designed To Process/Populate the {@link Cluster}, {@link Type} and {@link ZigBeeConverter}
 * model objects from the parsed XML nodes.
 */
public class ZigbeeModelProcessor {

    private final Logger LOG = LoggerFactory.getLogger(ZigbeeModelProcessor.class);


    private final ZigbeeXMLParser parser;
    private final List<Cluster> clusterList;
    private final Map<String, Type> typeMap;
    /**
     * Keyed by TypeInfoNode name. getTypeInfo matches it against a type's short name, long name or
     * inheritsFrom.
     */
    private final Map<String, TypeInfoNode> typeInfoNodeMap; //Map of typeInfoNode used to align with XML
    private final Map<String, ZigBeeConverter> converterMap;


    private static final String SPECIAL_TYPE = "zclType";
    private static final String UNKNOWN_TYPE = "unk";

    /**
     * Constructor That Accpets The {@link ZigbeeXMLParser} that provides the raw parsed XML Information,
     * that this class will process and produce the model objects.
     *
     * @param parser
     */
    public ZigbeeModelProcessor(ZigbeeXMLParser parser) {

        this.parser = parser;
        this.clusterList = new ArrayList<>();
        this.typeMap = new HashMap<>();
        this.typeInfoNodeMap = new HashMap<>();
        this.converterMap = new HashMap<>();

    }

    /**
     * Return all the {@link Cluster} objects processed on the call of {@link #process()}.
     *
     * @return
     */
    public Collection<Cluster> getClusterList() {
        return clusterList;
    }

    /**
     * Return all the processed {@link Type} objects
     *
     * @return
     */
    public Collection<Type> getTypeList() {
        return new ArrayList<>(typeMap.values());
    }

    /**
     * Return the Converter Map, indexed via {@link Type#getShortName()}
     *
     * @return
     */
    public Map<String, ZigBeeConverter> getZigBeeConverters() {
        return converterMap;
    }


    /**
     * Method that will process all standard xml config files.
     */
    public void process() {
        // The order matters. Type info must come first because getOctetLength and isVariable read
        // typeInfoNodeMap. Library types must be in typeMap before global and cluster types, whose
        // fields and attributes resolve through getType.
        processTypeInformation(parser.getZigBeeTypeInformationNode());
        processLibraryNode(parser.getZCLLibraryNode());
        processGlobalTypeNodes(parser.getGlobalTypesNode());
        processClusterNodes(parser.getClusterNodes());
    }

    /**
     * Method Used to Process the ZigBeeTypeInformation Node, which is a cross reference
     * for certain attributes per data type.
     *
     * @param zigBeeTypeInformationNode
     */
    private void processTypeInformation(ZigBeeTypeInformationNode zigBeeTypeInformationNode) {

        final List<TypeInfoNode> typeInfoNodeList = zigBeeTypeInformationNode.getTypeInfos();
        for (TypeInfoNode node : typeInfoNodeList) {
            this.typeInfoNodeMap.put(node.getName(), node);
        }


    }

    /**
     * Method Used to Process Library Nodes From the ZCLLibrary.xml
     * {@link ZigbeeXMLParser#getZCLLibraryNode()}
     * into {@link Type} objects and their converters.
     */
    private void processLibraryNode(LibraryNode libraryNode) {

        // One builder serves every type node. Each pass sets all five properties again before
        // create().
        Type.Builder builder = new Type.Builder();


        for (TypeNode typeNode : libraryNode.getTypes()) {

            builder.setName(typeNode.getName())
                    .setShortName(typeNode.getShortName())
                    .setOctetLength(getOctetLength(typeNode))
                    .setTypeID(typeNode.getID())
                    .setIsVariable(isVariable(typeNode));
            final Type zigBeeType = builder.create();

            //Items Are Keyed on their Short Name
            typeMap.put(typeNode.getShortName(), zigBeeType);

            //Check For The Enumeration Case
            if ((typeNode.getRestriction() != null) && (!typeNode.getRestriction().getEnumerations().isEmpty())) {
                processTypeNodeWithEnumeration(typeNode);
            } else {

                //The Converter, Is Writen With The Data Type ID, or ZCLDataType In Mind.
                //In Order For Converter Lookups To Be Done Generically via ID.
                final ZCLDataType zclDataType = ZCLDataType.getInstance(typeNode.getID().byteValue());
                final ZigBeeConverter converter = ConverterFactory.createConverter(zclDataType);

                //Bit Hacky But This Allows Lookups To Work Appropriately
                converterMap.put(zigBeeType.getShortName(), converter);
            }
        }

    }

    /**
     * Method Used To Process GlobalTypesNode into Converters, that can be looked up
     * via xml short name.
     *
     * @param globalTypesNode
     */
    private void processGlobalTypeNodes(GlobalTypesNode globalTypesNode) {
        LOG.info("Processing Global Type Nodes");

        processTypeNode(globalTypesNode.getTypeList());


    }


    /**
     * Method To Process The Cluster Nodes OnTo A List Of {@link Cluster} Objects
     *
     * @param clusterNodes
     */
    private void processClusterNodes(List<ClusterNode> clusterNodes) {

        LOG.info("Processing Cluster Nodes");

        for (ClusterNode clusterNode : clusterNodes) {

            LOG.trace("Processing ClusterNode '{}'", clusterNode.getName());

            // Clusters with inheritsFrom are left out of clusterList entirely, attributes and
            // commands included.
            if (clusterNode.getInheritsFrom() != null) {
                //TODO: Process Inherited Cluster Types
                LOG.info("Skipping Cluster '{}'. Inheritance Not Supported At The Moment", clusterNode.getName());
                continue;
            }

            final Cluster.Builder builder = new Cluster.Builder();

            // The cluster's own types go in before its attributes and commands so getType can find
            // them. They stay in typeMap, so later clusters see them too.
            processTypeNode(clusterNode.getTypes());

            if (clusterNode.getClient() != null) {

                // The client side pairs with isServer=false for attributes.
                final ClusterSideEnum clusterSide = new ClusterSideEnum(ClusterSideEnum.ConcreteClusterSideEnum.CLIENT.getCode());
                builder.addAttributes(processAttributeNode(clusterNode.getClient().getAttributes(), false));
                builder.addCommands(processCommandNode(clusterNode.getClient().getCommands(), clusterSide));
            }

            if (clusterNode.getServer() != null) {
                final ClusterSideEnum clusterSide = new ClusterSideEnum(ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode());
                builder.addAttributes(processAttributeNode(clusterNode.getServer().getAttributes(), true));
                builder.addCommands(processCommandNode(clusterNode.getServer().getCommands(), clusterSide));
            }


            builder.setName(clusterNode.getName());
            builder.setClusterID(clusterNode.getID());

            final Cluster cluster = builder.create();
            clusterList.add(cluster);
        }
    }

    /**
     * Method To Process A List Of {@link AttributeNode} into {@link Attribute} objects.
     * Attributes whose type cannot be found are skipped.
     *
     * @param attributeNodes
     */
    private List<Attribute> processAttributeNode(List<AttributeNode> attributeNodes, boolean isServer) {

        final List<Attribute> attributes = new ArrayList<>(attributeNodes.size());

        for (AttributeNode attributeNode : attributeNodes) {
            // Attributes whose type cannot be resolved come back empty and are dropped with a
            // warning. The cluster is still built.
            final Optional<Attribute> attribute = createAttribute(attributeNode, isServer);
            if (attribute.isPresent()) {
                attributes.add(attribute.get());
            } else {
                LOG.warn("Cannot Create Attribute Object For Attribute '{}'", attributeNode.getName());
            }
        }

        return attributes;
    }

    private Optional<Attribute> createAttribute(AttributeNode attributeNode, boolean isServer) {

        LOG.trace("Processing Attribute '{}'", attributeNode.getName());

        final Attribute.AttributeBuilder builder = new Attribute.AttributeBuilder();

        builder.setAttributeID(attributeNode.getID());
        builder.setName(attributeNode.getName());
        final ClusterSideEnum clusterSide = new ClusterSideEnum((isServer ? ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode()
                : ClusterSideEnum.ConcreteClusterSideEnum.CLIENT.getCode()));

        builder.setClusterSide(clusterSide);
        builder.setReadable(attributeNode.getReadable());
        builder.setWritable(attributeNode.getWritable());
        builder.setReportable(attributeNode.getReportable());
        builder.setSceneRequired(attributeNode.getSceneRequired());

        // Lookup is by exact short name first, then by case-insensitive long name.
        final Type typeNode = getType(attributeNode.getType());
        if (typeNode != null) {
            builder.setType(typeNode);

            //This Case Occurs, When We Have A Type that has restrictions
            //With enumerations as children
            if ((attributeNode.getRestriction() != null) && (!attributeNode.getRestriction().getEnumerations().isEmpty())) {
                // Only an attribute with a resolved base type and a non-empty enumeration list
                // gets an enumerated type.
                Type enumeratedType = processEnumeratedValues(attributeNode, typeNode);
                builder.setEnumerationType(enumeratedType);
            }

            return Optional.of(builder.create());
        } else {
            LOG.warn("Unable to find type '{}'", attributeNode.getType());


        }

        return Optional.empty();


    }

    /**
     * Internal Method, that Handles Setting Up The Pieces For A Special Enumerated Type
     * used by attributes, and registers its converter.
     *
     * @param attributeNode
     * @return
     */
    private Type processEnumeratedValues(AttributeNode attributeNode, Type baseType) {

        final Type.Builder enumeratedTypeBuidler = new Type.Builder();


        //Need To Name This Something
        final String baseName = attributeNode.getName().replace(" ", "") + "Enum";
        String name = baseName;
        for (int i = 2; this.converterMap.containsKey(name); i++) {
            name = baseName + i;
        }

        enumeratedTypeBuidler.setName(name);
        enumeratedTypeBuidler.setShortName(name);

        //Add Each Enumeration To This Type
        for (EnumerationNode enumerationNode : attributeNode.getRestriction().getEnumerations()) {
            // Values are parsed as hex without a prefix: "0A" gives 10. "0x0A" throws
            // NumberFormatException and stops processing.
            enumeratedTypeBuidler.addEnumeration(enumerationNode.getName(), Integer.parseInt(enumerationNode.getValue(), 16));
        }


        //they have the same type ID, and the same byte length
        enumeratedTypeBuidler.setTypeID(baseType.getTypeID());
        enumeratedTypeBuidler.setOctetLength(baseType.getOctetLength());


        //This Enumerated Type Is To Be Used By Attributes.
        final Type enumeratedType = enumeratedTypeBuidler.create();

        //Create a Converter
        //We SHOULD get a converter back that's an enumeration
        final ZigBeeConverter converter = ConverterFactory.createEnumeratedConverter(
                enumeratedType.getEnumerationMap(),
                enumeratedType.getOctetLength(),
                ZCLDataType.getInstance(baseType.getTypeID()));

        //then we'll put the converter into the converter map
        this.converterMap.put(enumeratedType.getShortName(), converter);

        return enumeratedType;

    }

    /**
     * Method Used To Process {@link CommandNode} into fully Fledged {@link Command} Objects
     *
     * @param commandNodes  -- List Of Nodes To Process
     * @param clusterSideEnum -- CLUSTER SIDE ENUM
     * @return
     */
    private List<Command> processCommandNode(final List<CommandNode> commandNodes, final ClusterSideEnum clusterSideEnum) {

        final List<Command> commands = new ArrayList<>(commandNodes.size());

        for (CommandNode node : commandNodes) {

            final Command.CommandBuilder commandBuilder = new Command.CommandBuilder();

            //Set The Cluster Enum Side
            commandBuilder.setClusterSide(clusterSideEnum);

            //Set The Command ID
            commandBuilder.setCommandID(node.getID().byteValue());

            node.getFields().forEach(field -> {

                // Unlike attributes, a field whose type is not found is not skipped. getType
                // returns null and that null is passed on as the field's type.
                final Type type = getType(field.getType());

                final Field.FieldBuilder fieldBuilder = new Field.FieldBuilder();
                fieldBuilder.setName(field.getName());

                // With enumerations, the field type becomes a FieldEnumerationType that wraps the
                // base type. Otherwise the base type is used as is.
                handleFieldRestrictionNode(field, fieldBuilder, type);

                handleFieldBitmapNodes(field, fieldBuilder);

                fieldBuilder.setArrayLength(field.getArrayLengthSize());
                fieldBuilder.setIsArray(field.getArray());

                fieldBuilder.setArrayLengthField(field.getArrayLengthField());
                fieldBuilder.setPresentIf(field.getPresentIf());

                commandBuilder.addField(fieldBuilder.create());
            });

            commandBuilder.setName(node.getName());

            commands.add(commandBuilder.create());

        }

        return commands;
    }

    private void handleFieldRestrictionNode(FieldNode field, Field.FieldBuilder fieldBuilder, Type baseType) {
        RestrictionNode restrictionNode = field.getRestriction();
        if (restrictionNode != null && !restrictionNode.getEnumerations().isEmpty()) {
            //we have an enumeration

            //we'll set the base type to the baseType, and handle all enumerations internally.
            final FieldEnumerationType.Builder builder = new FieldEnumerationType.Builder();

            builder.setType(baseType);

            restrictionNode.getEnumerations().forEach(enumerationNode ->
                    builder.addEnumeration(enumerationNode.getName(), Integer.parseInt(enumerationNode.getValue(), 16)));

            fieldBuilder.setType(builder.create());

        } else {
            fieldBuilder.setType(baseType);
        }
    }

    private void handleFieldBitmapNodes(FieldNode field, Field.FieldBuilder fieldBuilder) {
        // A FieldBitmap is set only when at least one element exists. An empty bitmap node leaves
        // the field without one.
        if (field.getBitmap() != null && !field.getBitmap().getElements().isEmpty()) {
            final List<ElementNode> elementNodes = field.getBitmap().getElements();
            final List<BitmapElement> bitmapElements = elementNodes.stream()
                    .map(elementNode -> {
                        final BitmapElement.Builder elementBuilder = new BitmapElement.Builder();
                        elementBuilder.setName(elementNode.getName())
                                .setTypeName(elementNode.getType())
                                .setMask(elementNode.getMask())
                                .setShiftRight(elementNode.getShiftRight());
                        return elementBuilder.create();
                    })
                    .collect(Collectors.toList());
            fieldBuilder.setFieldBitmap(new FieldBitmap(bitmapElements));
        }
    }

    /**
     * Method To Handle Processing {@link TypeNode} into {@link Type}, {@link ZigBeeConverter} object pairs
     * <p>
     * Put {@link Type}s into {@link #typeMap},
     * Put {@link ZigBeeConverter} into converter map, {@link #converterMap}
     * <p>
     * Type nodes with field restrictions are processed as compound types.
     * Type nodes with enumeration restrictions get an enumerated {@link ZigBeeConverter},
     * built from the enumerations located in the {@link TypeNode#getRestriction()}.
     *
     * @param typeNodes -- List Of Definite Type Nodes To Process.
     */
    private void processTypeNode(List<TypeNode> typeNodes) {

        for (TypeNode typeNode : typeNodes) {

            final Type.Builder builder = new Type.Builder();
            builder.setName(typeNode.getName())
                    .setShortName(typeNode.getShortName())
                    .setOctetLength(getOctetLength(typeNode))
                    .setTypeID(typeNode.getID())
                    .setIsVariable(isVariable(typeNode));

            // Compound fields are added before create(), and the type is registered only after
            // that. A field can therefore only refer to types registered earlier, not to this type
            // itself.
            if (typeNode.getRestriction() != null && !typeNode.getRestriction().getFields().isEmpty()) {
                processCompoundType(typeNode, builder);
            }

            final Type zigBeeType = builder.create();
            //Keyed On Type Short Name
            typeMap.put(typeNode.getShortName(), zigBeeType);

            //ALSO, we are still looking for a converter.
            //So, let's look for one.
            //TODO: GENERIC CONVERTS NEED TO BE CONFIGURABLE

            if ((typeNode.getRestriction() != null) && (!typeNode.getRestriction().getEnumerations().isEmpty())) {

                processTypeNodeWithEnumeration(typeNode);

            } else {

                //Look Up ZCL Data Type By Number Here
                final ZCLDataType zclDataType = ZCLDataType.getInstance(typeNode.getID().byteValue());
                final ZigBeeConverter converter = ConverterFactory.createConverter(zclDataType);

                //Bit Hacky But This Allows Lookups To Work Appropriately
                converterMap.put(zigBeeType.getShortName(), converter);
            }


        }
    }

    /**
     * The enumerated converter is keyed by short name and replaces any converter already stored
     * there. Values are parsed as hex, e.g. "1F" gives 31.
     */
    private void processTypeNodeWithEnumeration(TypeNode typeNode) {

        final RestrictionNode restrictionNode = typeNode.getRestriction();

        //Cool We Now have a Non Null, enumeration list
        //Let's Try To Create A Converter With This.
        final Map<String, Integer> enumerationMap = new HashMap<>(restrictionNode.getEnumerations().size());

        for (EnumerationNode node : restrictionNode.getEnumerations()) {
            //Create The Map That Goes Into The ZigBeeConverter
            final Integer val = Integer.parseInt(node.getValue(), 16);
            enumerationMap.put(node.getName(), val);
        }

        final ZigBeeConverter conveter = ConverterFactory.createEnumeratedConverter(enumerationMap, getOctetLength(typeNode));
        this.converterMap.put(typeNode.getShortName(), conveter);


    }

    /**
     * This Guy Handles Processing Compound Types
     *
     * @param typeNode
     * @param typeBuilder
     */
    private void processCompoundType(TypeNode typeNode, Type.Builder typeBuilder) {

        // Fields are collected first and added to the builder only after the loop. An early return
        // therefore leaves the type with no fields at all, including ones already built.
        final List<FieldNode> fieldNodes = typeNode.getRestriction().getFields();
        final List<Field> fields = new ArrayList<>(fieldNodes.size());
        //For Each Of The FieldNodes
        for (FieldNode field : fieldNodes) {

            final Field.FieldBuilder fieldBuilder = new Field.FieldBuilder();
            fieldBuilder.setName(field.getName());

            //Check If The Type Is Excluded
            if (excludedType(field.getType())) {
                LOG.warn("Found Excluded Type {}, In Field {}, For Type {}, Cannot process this type at this time",
                        field.getType(), field.getName(), typeNode.getShortName());
                // An excluded field type (zclType or unk, in any case) stops the whole compound
                // type from getting fields.
                return;
            }

            final Type type = getType(field.getType());
            if (type == null) {
                LOG.warn("Found Unknown Type {}, In Field {}, For Type {}, Cannot process this type at this time",
                        field.getType(), field.getName(), typeNode.getShortName());
                return;
            }

            fieldBuilder.setType(type);

            //Handle Conditionals Being Present
            if (doesElementExist(field.getPresentIf())) {
                fieldBuilder.setPresentIf(field.getPresentIf());
            }

            //Handle Array Length Fields
            if (doesElementExist(field.getArrayLengthField())) {
                fieldBuilder.setArrayLengthField(field.getArrayLengthField());
            }

            //Handle Is Array
            fieldBuilder.setIsArray(field.getArray());

            //Handle Array Length Size
            fieldBuilder.setArrayLength(field.getArrayLengthSize());

            //TODO: HANDLE BIT MAPPED FIELDS

            fields.add(fieldBuilder.create());

        }

        //Now Lets Add All Field Back Into The Compound Type
        fields.forEach(typeBuilder::addField);
    }

    /**
     * Return true if present and not empty
     *
     * @param value
     * @return
     */
    private boolean doesElementExist(String value) {
        return (value != null && !value.isEmpty());
    }

    private boolean excludedType(String typeName) {
        // The match ignores case, so "UNK" is excluded as well.
        return (typeName.equalsIgnoreCase(SPECIAL_TYPE) || typeName.equalsIgnoreCase(UNKNOWN_TYPE));
    }


    private Type getType(String name) {
        Type type = typeMap.get(name);
        if (type == null) {
            //Let's Try Looking For It By Long Name
            type = findType(name);
        }

        return type;
    }

    private Type findType(String longName) {

        // HashMap order is unspecified. If two types share a long name, either one may be
        // returned.
        final Iterator<Map.Entry<String, Type>> iter = this.typeMap.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<String, Type> entry = iter.next();
            final Type type = entry.getValue();
            if (type.getName().equalsIgnoreCase(longName)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Type info wins. Otherwise the length is the sum of the field types' lengths, e.g. fields of
     * 2 and 1 octets give 3. Unresolved fields add 0. With no info and no restriction the result
     * is 0. A restriction with only enumerations also gives 0, without a warning.
     */
    private int getOctetLength(TypeNode typeNode) {

        final Optional<TypeInfoNode> node = getTypeInfo(typeNode);
        int octetLength = 0;
        if (node.isPresent()) {
            octetLength = node.get().getOctetLength();
        } else if (typeNode.getRestriction() != null) {
            //If we have no octet length,
            //we'll have to generate it from the type information
            for (FieldNode field : typeNode.getRestriction().getFields()) {

                Type type = getType(field.getType());
                if (type == null) {
                    LOG.error("No Type Information For Field '{}' of Type '{}'", field.getName(), field.getType());
                } else {
                    octetLength += type.getOctetLength();
                }
            }
        } else {
            LOG.warn("Unable to find type information for '{}'", typeNode.getShortName());
        }

        return octetLength;
    }

    private boolean isVariable(TypeNode typeNode) {

        final Optional<TypeInfoNode> node = getTypeInfo(typeNode);

        // True only when type info exists and its variable flag is true. A null flag counts as
        // false.
        return node.filter(typeInfoNode -> typeInfoNode.getVariable() != null ? typeInfoNode.getVariable() : false).isPresent();
    }

    /**
     * Get The Potentially Optional {@link TypeInfoNode}
     * <p>
     * This looks up by short name, or longName, or InheritsFrom name
     *
     * @param typeNode
     * @return
     */
    private Optional<TypeInfoNode> getTypeInfo(TypeNode typeNode) {

        // The lookup tries short name, then long name, then inheritsFrom. An empty inheritsFrom is
        // not looked up.
        TypeInfoNode node = this.typeInfoNodeMap.get(typeNode.getShortName());
        if (node == null) {
            //LEts See if we don't have a type information for the long name
            node = this.typeInfoNodeMap.get(typeNode.getName());
            if (node == null && typeNode.getInheritsFrom() != null && !typeNode.getInheritsFrom().isEmpty()) {
                //Try Looking for InheritsFrom (check for null)
                node = this.typeInfoNodeMap.get(typeNode.getInheritsFrom());
            }
        }
        return Optional.ofNullable(node);
    }
}
