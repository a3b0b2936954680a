/*
 * JAXB binding for one typeInfo element, holding a data type's id, name, byte length and whether
 * its length varies. The id is read through ByteAdapter, and the other values are plain XML
 * attributes with defaults for when they are absent.
 */
package belrarix.xml.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import belrarix.xml.adapter.ByteAdapter;

@XmlRootElement(name = "typeInfo")
public class TypeInfoNode
{
    /**
     * Signed after ByteAdapter, so a hex id such as "E0" reads back as -32; Byte.toUnsignedInt
     * recovers 224.
     */
    private Byte id;
    private String name;
    /**
     * 0 when the XML gives no octetLength, which callers can't tell apart from an explicit zero.
     */
    private Integer octetLength = 0;
    /**
     * False unless the XML marks the type as variable length.
     */
    private Boolean variable = false;

    public Byte getID()
    {
        return id;
    }

    @XmlJavaTypeAdapter(ByteAdapter.class)
    @XmlAttribute(name="id")
    public void setID(Byte id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    @XmlAttribute(name="name")
    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getOctetLength()
    {
        return octetLength;
    }

    /**
     * JAXB converts the attribute text to an Integer before this setter runs.
     */
    @XmlAttribute(name="octetLength")
    public void setOctetLength(Integer octetLength)
    {
        this.octetLength = octetLength;
    }

    public Boolean getVariable()
    {
        return variable;
    }

    @XmlAttribute(name="variable")
    public void setVariable(Boolean variable)
    {
        this.variable = variable;
    }
}
