package belrarix.zigbee;

/**
 * A command field for a particular command as sent by a device.
 * The payload is set for each field instance depending on the parameters of
 * a specific command sent in an observed packet.
 *
 * <p>
 *     The payload is a raw byte representation of some
 *     underlying base type that can be converted into a string representation
 *     on demand, relative to the context of the field description.
 * </p>
 */
public class CommandField {

    private final String fieldName;
    private final Type type;

    /**
     * This array is stored and returned as passed without a copy, so changes made by the caller
     * show through.
     */
    private final byte[] payload;

    public CommandField(String fieldName, Type type, byte[] payload) {
        this.fieldName = fieldName;
        this.type = type;
        this.payload = payload;
    }

    public String getName() {
        return fieldName;
    }

    public Type getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }
}
