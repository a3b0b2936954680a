/*
 * Reads hexadecimal text into a Byte for JAXB; CommandNode, TypeInfoNode and TypeNode use it for
 * their id attributes.
 */
package belrarix.xml.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ByteAdapter extends XmlAdapter<String, Byte>
{
    @Override
    public Byte unmarshal(String v) throws Exception
    {
        try
        {
            Integer parsedValue = Integer.parseInt(v, 16);
            // Only the low eight bits survive: "FF" parses to 255 and casts to byte -1, and "1FF"
            // (511) masks to 0xFF, so it also gives -1.
            return (byte)(parsedValue & 0x00FF);
        }
        catch (NumberFormatException ex)
        {
            // The stack trace is printed and the exception still propagates to the unmarshaller.
            ex.printStackTrace();
            throw ex;
        }
    }

    @Override
    public String marshal(Byte v) throws Exception
    {
        return null;
    }
}
