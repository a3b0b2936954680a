/*
 * Decodes a ZigBee cluster command payload into an ordered list of named CommandField values,
 * using command definitions looked up in a cluster map. The public parseCommand finds the command
 * by cluster, command ID and side. The synchronized private parseCommand then walks the command's
 * fields in order while advancing one byte index, and hands compound fields to
 * processFieldWithCompoundType, which reports how many bytes it consumed. The symbol table is
 * shared state: it is loaded with the command, receives each decoded top-level field so later
 * presentIf conditions can test earlier values, and is cleared once the field loop ends or a
 * caught parse error stops it. Decoded values of fixed-size scalar fields are kept by name so a
 * later array can take its element count from them.
 */
package belrarix.zigbee;

import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt24;
import com.telnoren.serial.types.UInt8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.utilities.SerialUtil;
import belrarix.zigbee.evaluator.PresentIfEvaluator;
import belrarix.zigbee.evaluator.XPathEvaluator;
import belrarix.zigbee.evaluator.XPathEvaluatorWrapper;

public class ZigBeeCommandParser {

    private final Logger LOG = LoggerFactory.getLogger(ZigBeeCommandParser.class);
    /**
     * Stored as given and read only by getCommand.
     */
    private final Map<ClusterID, Cluster> clusterMap;
    private final XPathEvaluator parser;
    /**
     * The same instance is handed to the presentIf evaluator below, so it is shared across calls;
     * this is why the private parseCommand is synchronized.
     */
    private final CommandParserSymbolTable symbolTable;

    public ZigBeeCommandParser(Map<ClusterID, Cluster> clusterMap) {

        this.clusterMap = clusterMap;
        symbolTable = new CommandParserSymbolTable();
        // The evaluator reads this parser's symbol table, so presentIf expressions see whatever
        // fields have been pushed into it during the current parse.
        parser = new XPathEvaluatorWrapper(new PresentIfEvaluator(symbolTable));

    }

    /**
     * Returns an empty list whatever command ID and payload are passed.
     */
    public List<CommandField> parseGlobalCommand(UInt8 commandID, byte[] payload) {
        return Collections.emptyList();
    }

    /**
     * An empty payload or an unknown cluster/command/side combination gives an empty list; a null
     * clusterID or null payload throws NullPointerException.
     */
    public List<CommandField> parseCommand(ClusterID clusterID, UInt8 commandID, ClusterSideEnum clusterSideEnum, byte[] payload) {
        Objects.requireNonNull(clusterID);
        if (payload.length == 0) {
            return Collections.emptyList();
        }
        Command command = getCommand(clusterID, commandID, clusterSideEnum);
        if (command == null) {
            return Collections.emptyList();
        }
        return parseCommand(command, payload);
    }

    /**
     * Fields are consumed strictly in declaration order, so each field's offset depends on every
     * field decoded before it. On a caught error the fields decoded so far are returned.
     */
    private synchronized List<CommandField> parseCommand(Command command, byte[] payload) {
        Objects.requireNonNull(command);
        // Loading the command first lets presentIf expressions refer to it before any field is
        // pushed.
        symbolTable.updateSymbolTable(command);
        int index = 0;
        List<CommandField> commandFields = new ArrayList<>();
        // Filled only by fixed-size scalar fields, with their decoded unsigned value. Arrays,
        // compounds and variable-length fields never appear here.
        Map<String, Integer> fieldToLength = new HashMap<>(command.getFields().size());

        try {
            for (Field field : command.getFields()) {
                Type type = field.getType();
                int octetLength = type.getOctetLength();
                // A field with a non-empty presentIf that evaluates true skips the compound and
                // array branches below and is decoded by the scalar code at the bottom of the
                // loop.
                if (field.getPresentIf() != null && !field.getPresentIf().isEmpty()) {
                    if (!parser.evaluate(field.getPresentIf()).getEvaluationResult()) {
                        continue;
                    }
                } else if (!field.isArray() && field.getType().isCompoundType()) {
                    // The helper starts at the current index and returns the bytes it consumed,
                    // which moves the index past the whole compound.
                    CompoundTypeData data = processFieldWithCompoundType(field, payload, index);
                    symbolTable.updateSymbolTable(data.getCommandField());
                    commandFields.add(data.getCommandField());
                    index += data.getTotalLength();
                    continue;
                } else if (field.isArray()) {
                    if (field.getType().isCompoundType()) {
                        // Compound arrays go to the same helper, which repeats passes over the
                        // sub-fields itself rather than using a count.
                        CompoundTypeData data = processFieldWithCompoundType(field, payload, index);
                        symbolTable.updateSymbolTable(data.getCommandField());
                        commandFields.add(data.getCommandField());
                        index += data.getTotalLength();
                        continue;
                    }

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    int numberOfFieldElements = 0;
                    if (field.getArrayLengthField().isPresent()) {
                        // If the named field was not decoded into the map (absent, variable or
                        // array), get returns null and unboxing throws NullPointerException, which
                        // the catches below do not handle.
                        numberOfFieldElements = fieldToLength.get(field.getArrayLengthField().get());
                    } else {
                        // The count prefix is little-endian over getArrayLength bytes, e.g. two
                        // bytes 0x03 0x01 give 3 + (1 << 8) = 259 elements; the prefix bytes are
                        // also written, so the value starts with its count.
                        for (int i = 0; i < field.getArrayLength(); i++) {
                            final byte val = payload[index++];
                            numberOfFieldElements += (val & 0xFF) << (8 * i);
                            bos.write(val);
                        }
                    }

                    for (int element = 0; element < numberOfFieldElements; element++) {

                        int typeIndex;
                        // A variable element carries its own little-endian length prefix of
                        // octetLength bytes. For example, with octetLength 1 the bytes 0x02 'a'
                        // 'b' give len 2 and a 3-byte element that keeps its prefix.
                        if (type.isVariable()) {
                            final byte[] lenArray = new byte[octetLength];
                            typeIndex = 0;
                            System.arraycopy(payload, index, lenArray, typeIndex, octetLength);
                            index += octetLength;

                            int len = 0;
                            //This value is little endian encoded
                            for (int i = 0; i < octetLength; i++) {
                                len += (lenArray[i] & 0xFF) << (8 * i);
                            }
                            typeIndex = 0;
                            // Throws ArrayIndexOutOfBoundsException when the declared length runs
                            // past the payload end; the catch below logs it and returns the fields
                            // decoded so far.
                            final byte[] typePayload = new byte[requireAvailable(payload, index, len) + octetLength];
                            System.arraycopy(lenArray, 0, typePayload, typeIndex, lenArray.length);
                            typeIndex += lenArray.length;
                            System.arraycopy(payload, index, typePayload, typeIndex, len);
                            index += len;

                            try {
                                bos.write(typePayload);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Fixed-size elements are copied as exactly octetLength bytes each.
                            final byte[] typePayload = new byte[octetLength];
                            typeIndex = 0;
                            System.arraycopy(payload, index, typePayload, typeIndex, octetLength);
                            index += octetLength;
                            try {
                                bos.write(typePayload);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The array value is not recorded in fieldToLength, so it can never serve as a
                    // count for a later array.
                    CommandField commandField = new CommandField(field.getName(), field.getType(), bos.toByteArray());
                    symbolTable.updateSymbolTable(commandField);
                    commandFields.add(commandField);
                    continue;
                }


                // Fixed types copy octetLength bytes. Variable types first read a prefix, and the
                // stored value keeps that prefix followed by len data bytes.
                int len = octetLength;
                byte[] lenArray = new byte[octetLength];
                byte[] typePayload = new byte[len];
                int typeIndex = 0;
                if (type.isVariable()) {
                    //Variable Types must be constructed like Long Char Strings, Octet Strings, and Long Octet Strings
                    len = 0;
                    typeIndex = 0;
                    System.arraycopy(payload, index, lenArray, typeIndex, octetLength);
                    index += octetLength;
                    //This value is little endian encoded
                    for (int i = 0; i < octetLength; i++) {
                        len += (lenArray[i] & 0xFF) << (8 * i);
                    }
                    typePayload = new byte[requireAvailable(payload, index, len) + octetLength];
                    typeIndex = 0;
                    System.arraycopy(lenArray, 0, typePayload, typeIndex, lenArray.length);
                    typeIndex += lenArray.length;
                }

                // For fixed types typeIndex is still 0 and len is octetLength; for variable types
                // the data lands right after the copied prefix.
                System.arraycopy(payload, index, typePayload, typeIndex, len);
                index += len;
                if (!type.isVariable()) {
                    // Example: a one-byte field holding 0x05 stores 5 under its name, which a
                    // later array can use as its element count.
                    fieldToLength.put(field.getName(), getValue(type.getOctetLength(), typePayload));
                }

                CommandField commandField = new CommandField(field.getName(), field.getType(), typePayload);
                symbolTable.updateSymbolTable(commandField);
                commandFields.add(commandField);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            LOG.error("Invalid Parse Error for Cluster {}, ClusterSide {}, Command {} : {} Payload {}",
                    SerialUtil.toFormattedHexString(command.getCluster().getClusterID().getBytes(), true),
                    SerialUtil.toHexString(command.getClusterSide().getBytes()),
                    SerialUtil.toHexString(command.getCommandID().getBytes()),
                    command.getName(), SerialUtil.toFormattedHexString(payload), ex);
        } catch (IOException ex) {
            // IOException can only come from the compound helper, whose signature declares it.
            LOG.trace("Error In Parser", ex);
        }
        // Clearing here keeps values from this command out of the next parse's presentIf
        // evaluation.
        symbolTable.clearSymbolTable();

        return commandFields;
    }

    /**
     * A non-array compound makes one pass over its sub-fields. A compound array repeats the passes
     * until index reaches the end of the payload or a pass consumes no bytes. Sub-fields are not
     * added to the symbol table, so their conditions see only outer fields. Returns the value
     * together with the bytes consumed.
     */
    private CompoundTypeData processFieldWithCompoundType(Field compoundField, byte[] payload, int startingIndex) throws IOException {
        int index = startingIndex;
        Map<String, Integer> fieldToLength = new HashMap<>(compoundField.getType().getFields().size());
        ByteArrayOutputStream fieldBOS = new ByteArrayOutputStream();
        int totalLength = 0;

        // When startingIndex already equals the payload length, no pass runs and the compound has
        // an empty value and a length of 0.
        while (index != payload.length) {
            int passStart = index;
            // fieldToLength lives across passes, so each pass overwrites earlier values by name; a
            // count field must sit inside this compound, because outer values are not visible
            // here.
            for (Field field : compoundField.getType().getFields()) {
                Type type = field.getType();
                int octetLength = type.getOctetLength();
                if (field.getPresentIf() != null && !field.getPresentIf().isEmpty()) {
                    if (!parser.evaluate(field.getPresentIf()).getEvaluationResult()) {
                        continue;
                    }
                } else if (field.isArray()) {

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    int numberOfFieldElements = 0;
                    boolean onlyArrayElement = false;
                    if (field.getArrayLengthField().isPresent()) {
                        // A name missing from the local map unboxes null and throws
                        // NullPointerException.
                        numberOfFieldElements = fieldToLength.get(field.getArrayLengthField().get());
                    } else {
                        int length = field.getArrayLength();
                        //Handle 8 bit case as if it's the octetlength, 8bit value types don't have octettype
                        if (length == 1) {
                            length = octetLength;
                            onlyArrayElement = true;
                        }
                        for (int i = 0; i < length; i++) {
                            // Count bytes are added to totalLength but are not written to the
                            // value, unlike in the top-level array branch.
                            numberOfFieldElements += (payload[index++] & 0xFF) << (8 * i);
                            totalLength++;
                        }
                    }

                    for (int element = 0; element < numberOfFieldElements; element++) {

                        int typeIndex;
                        // Throughout this method totalLength grows by exactly what index advances,
                        // so it always equals index minus startingIndex.
                        if (type.isVariable() && !onlyArrayElement) {
                            final byte[] lenArray = new byte[octetLength];
                            typeIndex = 0;
                            System.arraycopy(payload, index, lenArray, typeIndex, octetLength);
                            index += octetLength;

                            int len = 0;
                            //This value is little endian encoded
                            for (int i = 0; i < octetLength; i++) {
                                len += (lenArray[i] & 0xFF) << (8 * i);
                            }
                            typeIndex = 0;
                            final byte[] typePayload = new byte[requireAvailable(payload, index, len) + octetLength];
                            System.arraycopy(lenArray, 0, typePayload, typeIndex, lenArray.length);
                            typeIndex += lenArray.length;
                            totalLength += lenArray.length;
                            System.arraycopy(payload, index, typePayload, typeIndex, len);
                            index += len;
                            totalLength += len;

                            try {
                                bos.write(typePayload);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (onlyArrayElement) {
                            bos.write(payload[index++]);
                            totalLength++;
                        } else {
                            final byte[] typePayload = new byte[octetLength];
                            typeIndex = 0;
                            System.arraycopy(payload, index, typePayload, typeIndex, octetLength);
                            index += octetLength;
                            totalLength += octetLength;
                            try {
                                bos.write(typePayload);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Array elements are appended to the compound's value without their count
                    // prefix.
                    fieldBOS.write(bos.toByteArray());
                    continue;
                }

                int len = octetLength;
                byte[] lenArray = new byte[octetLength];
                byte[] typePayload = new byte[len];
                int typeIndex = 0;
                if (type.isVariable()) {
                    //Variable Types must be constructed like Long Char Strings, Octet Strings, and Long Octet Strings
                    len = 0;
                    typeIndex = 0;
                    System.arraycopy(payload, index, lenArray, typeIndex, octetLength);
                    index += octetLength;
                    //This value is little endian encoded
                    for (int i = 0; i < octetLength; i++) {
                        len += (lenArray[i] & 0xFF) << (8 * i);
                    }
                    typePayload = new byte[requireAvailable(payload, index, len) + octetLength];
                    typeIndex = 0;
                    System.arraycopy(lenArray, 0, typePayload, typeIndex, lenArray.length);
                    typeIndex += lenArray.length;
                    totalLength += lenArray.length;
                }

                System.arraycopy(payload, index, typePayload, typeIndex, len);
                index += len;
                totalLength += len;
                if (!type.isVariable()) {
                    // Same fixed-size bookkeeping as the top-level loop, but into this compound's
                    // own map.
                    fieldToLength.put(field.getName(), getValue(type.getOctetLength(), typePayload));
                }
                fieldBOS.write(typePayload);
            }
            // Stopping when a pass consumed nothing prevents an endless loop when every sub-field
            // is skipped or empty.
            if (!compoundField.isArray() || index == passStart) {
                break;
            }
        }
        // The value is the concatenation of every sub-field's bytes over all passes.
        CommandField commandField = new CommandField(compoundField.getName(), compoundField.getType(), fieldBOS.toByteArray());
        return new CompoundTypeData(totalLength, commandField);
    }

    /**
     * Returns len unchanged when 0 <= len <= remaining bytes, otherwise throws. Example: a 10-byte
     * payload, index 4 and len 7 fails because only 6 bytes remain. len can also be negative when
     * a 4-byte prefix has its top bit set, because the shift overflows int.
     */
    private static int requireAvailable(byte[] payload, int index, int len) {
        if (len < 0 || len > payload.length - index) {
            throw new ArrayIndexOutOfBoundsException("Length " + len + " exceeds remaining payload at index " + index);
        }
        return len;
    }

    /**
     * Pairs a compound's decoded value with the number of bytes consumed, so the caller can
     * advance its index.
     */
    private static class CompoundTypeData {
        private final int totalLength;
        private final CommandField commandField;

        public CompoundTypeData(int totalLength, CommandField commandField) {
            this.totalLength = totalLength;
            this.commandField = commandField;
        }

        public int getTotalLength() {
            return totalLength;
        }

        public CommandField getCommandField() {
            return commandField;
        }
    }

    /**
     * Returns null when the cluster is unknown or no command matches both ID and side; the first
     * match in the cluster's list wins.
     */
    private Command getCommand(ClusterID clusterID, UInt8 commandID, ClusterSideEnum clusterSide) {
        Cluster cluster = clusterMap.get(clusterID);
        if (cluster == null) {
            return null;
        }
        for (Command command : cluster.getCommands()) {
            if (command.getCommandID().equals(commandID) && command.getClusterSide().equals(clusterSide)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Lengths 1 to 3 are decoded through the library integer types. Any other length, including 0
     * (which gives 0), is summed little-endian, so a 4-byte value with its top bit set comes out
     * negative.
     */
    public Integer getValue(int octetLength, byte[] payload) {
        switch (octetLength) {
            case 1:
                UInt8 uInt8 = new UInt8();
                uInt8.setBytes(payload);
                return (int) uInt8.getValue();
            case 2:
                UInt16 uint16 = new UInt16();
                uint16.setBytes(payload);
                return uint16.getValue();
            case 3:
                UInt24 uInt24 = new UInt24();
                uInt24.setBytes(payload);
                return uInt24.getValue();
            default:
                int len = 0;
                for (int i = 0; i < octetLength; i++) {
                    // A payload shorter than octetLength throws ArrayIndexOutOfBoundsException
                    // here.
                    len += (payload[i] & 0xFF) << (8 * i);
                }
                return len;
        }
    }
}
