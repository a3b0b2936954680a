/*
 * Reads an attribute id written as hexadecimal text into an AttributeID for JAXB; unmarshal parses
 * the string in base 16 and stores the full int with no masking.
 */
package belrarix.xml.adapter;

import com.telnoren.serial.types.AttributeID;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AttributeIDAdapter extends XmlAdapter<String, AttributeID>
{
    @Override
    public AttributeID unmarshal(String v) throws Exception
    {
        try
        {
            AttributeID attributeID = new AttributeID();
            // Example: "0400" stores 1024; "FFFFFFFF" is above Integer.MAX_VALUE, so parseInt
            // throws NumberFormatException, which the catch passes on unchanged.
            attributeID.setValue(Integer.parseInt(v, 16));
            return attributeID;
        }
        catch (NumberFormatException ex)
        {
            throw ex;
        }
    }

    @Override
    public String marshal(AttributeID v) throws Exception
    {
        return "";
    }
}
