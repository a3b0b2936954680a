package belrarix.zigbee;

import com.telnoren.serial.types.Int16;
import com.telnoren.serial.types.Int24;
import com.telnoren.serial.types.Int8;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt24;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;

import belrarix.zigbee.evaluator.SymbolTable;

/**
 * Holds one command's specification together with the field payloads observed in one packet. Call
 * updateSymbolTable(Command) before any lookup and clearSymbolTable() between packets.
 */
public class CommandParserSymbolTable implements SymbolTable {

    private final Collection<CommandField> commandFields;
    private Command command;

    public CommandParserSymbolTable() {
        commandFields = new ArrayList<>();
        command = null;
    }

    /**
     * Once a command has been parsed, the symbol table should be
     * reset, clearing it of any field value associations.
     */
    public void clearSymbolTable() {
        this.command = null;
        this.commandFields.clear();
    }
    /**
     * Set the command whose field specifications are used for symbol lookups.
     *
     * @param command The command specification from the cluster library.
     */
    public void updateSymbolTable(Command command) {
        // This does not clear earlier field payloads. Only clearSymbolTable() does that.
        this.command = command;
    }

    /**
     * Update the symbol table to associate a field name with
     * a byte payload.
     *
     * @param commandField The commandField to add to the symbol table associated with the command fields in a zigbee packet.
     */
    public void updateSymbolTable(CommandField commandField) {
        // Fields are appended with no duplicate check. Lookups by name return the first one added.
        commandFields.add(commandField);
    }

    /**
     * Gets the string representation of the payload associated with a
     * specific field as specified in the command specification in the cluster library.
     *
     * @param fieldName The name of the field being queried.
     *                  <p>
     *                  A field name is an association
     *                  between the content of a packet field (as observed by a sniffer)
     *                  and a field defined in a command specification in a cluster library.
     * @return The value of the field if it exists.
     * An {@link Optional#empty() empty Optional} if the field does not exist in the symbol table.
     */
    @Override
    public Optional<String> getFieldValue(String fieldName) {
        // The payload is always decoded as unsigned with the field's type length. A one-octet
        // payload of 0xFF yields "255".
        CommandField field = getCommandField(fieldName);
        if (field != null) {
            Type type = getType(field.getName());
            Integer val = getValue(type.getOctetLength(), false, field.getPayload());
            return val != null ? Optional.of(val.toString()) : Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Gets the bit evaluation value associated with a specific bit in a specific field octet
     * and associated with the subtype specified.
     *
     * @param fieldName The name of the field being queried
     * @param subtype   The subtype of the bit value being evaluated
     * @return The boolean value associated with the field and subtype
     * if it exists.
     * An {@link Optional#empty() empty Optional} if a value does not exist in the cluster library.
     */
    @Override
    public Optional<Boolean> getFieldValue(String fieldName, String subtype) {
        // This gives an empty result when the command has no field with this name, the field has
        // no bitmap, or the subtype is not one of its elements.
        Field field = getField(fieldName);
        if (field != null) {
            Optional<FieldBitmap> fieldBitmapOpt = field.getFieldBitmap();
            if (fieldBitmapOpt.isPresent()) {
                FieldBitmap fieldBitmap = fieldBitmapOpt.get();
                if (fieldBitmap.contains(subtype)) {
                    CommandField commandField = getCommandField(fieldName);
                    if (commandField == null) {
                        return Optional.empty();
                    }
                    // The value is decoded as unsigned using the specification field's type
                    // length, not the observed field's type.
                    Integer value = getValue(field.getType().getOctetLength(), false, commandField.getPayload());
                    return value != null ? Optional.of(fieldBitmap.evaluate(subtype, value)) : Optional.empty();
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Linear search in insertion order. The first match wins, and null means no payload was
     * recorded for that name.
     */
    private CommandField getCommandField(String fieldName) {
        Iterator<CommandField> iter = commandFields.iterator();
        while (iter.hasNext()) {
            CommandField field = iter.next();
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * This requires a command set through updateSymbolTable(Command), because command is null
     * after construction and after clearing.
     */
    private Field getField(String fieldName) {
        for (Field field : command.getFields()) {
            if (field.getName().equals(fieldName))
                return field;
        }
        return null;
    }

    private Type getTypeFromField(String fieldName) {
        for (Field field : command.getFields()) {
            if (field.getName().equals(fieldName))
                return field.getType();
        }
        return null;
    }

    private Type getType(String fieldName) {
        for (Field field : command.getFields()) {
            if (field.getName().equals(fieldName))
                return field.getType();
        }
        return null;
    }

    /**
     * Only lengths 1 to 3 are decoded, and any other length returns null. isSigned selects between
     * the signed and unsigned serial types of that width.
     */
    public Integer getValue(int octetLength, boolean isSigned, byte[] payload) {
        switch (octetLength) {
            case 1:
                if (isSigned) {
                    Int8 int8 = new Int8();
                    int8.setBytes(payload);
                    return (int) int8.getValue();
                } else {
                    UInt8 uInt8 = new UInt8();
                    uInt8.setBytes(payload);
                    return (int) uInt8.getValue();
                }
            case 2:
                if (isSigned) {
                    Int16 int16 = new Int16();
                    int16.setBytes(payload);
                    return int16.getValue();
                } else {
                    UInt16 uint16 = new UInt16();
                    uint16.setBytes(payload);
                    return uint16.getValue();
                }
            case 3:
                if (isSigned) {
                    Int24 int24 = new Int24();
                    int24.setBytes(payload);
                    return int24.getValue();
                } else {
                    UInt24 uInt24 = new UInt24();
                    uInt24.setBytes(payload);
                    return uInt24.getValue();
                }
        }
        return null;
    }
}
