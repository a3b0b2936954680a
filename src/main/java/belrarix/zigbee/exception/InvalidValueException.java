package belrarix.zigbee.exception;

/**
 * Checked exception for a text value that a converter cannot turn into a ZigBee value.
 */
public class InvalidValueException extends Exception
{
    public InvalidValueException(final String value)
    {
        super(value);
    }
}
