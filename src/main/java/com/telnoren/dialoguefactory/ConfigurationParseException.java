/*
 * Checked exception for configuration parsing failures, built from either a message or a wrapped
 * cause.
 */
package com.telnoren.dialoguefactory;

public class ConfigurationParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationParseException(String message)
    {
        super(message);
    }

    public ConfigurationParseException(Throwable cause)
    {
        super(cause);
    }

}
