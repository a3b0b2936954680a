package belrarix.xml.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One name and value of a restriction. The value is hex text without a prefix.
 */
@XmlRootElement(name = "enumeration", namespace = "http://zigbee.org/zcl/types")
public class EnumerationNode
{
    private String name;
    private String value;

    public String getName()
    {
        return name;
    }

    @XmlAttribute(name="name", required=true)
    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    @XmlAttribute(name="value", required=true)
    public void setValue(String value)
    {
        this.value = value;
    }
}
