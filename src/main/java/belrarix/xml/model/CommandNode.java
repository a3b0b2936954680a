/*
 * JAXB binding for a command element. The id is read through ByteAdapter, the name, required,
 * requiredIf and deprecated values come from XML attributes, and field children are read from a
 * fields wrapper element. The constructor creates the field list so that setFields has a list to
 * append to.
 */
package belrarix.xml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import belrarix.xml.adapter.ByteAdapter;

@XmlRootElement(name = "command")
public class CommandNode
{
    /**
     * A signed Byte, so ids from 0x80 to 0xFF read back negative, for example "FF" gives -1; use
     * Byte.toUnsignedInt for the 0 to 255 value.
     */
    private Byte id;
    private String name;
    /**
     * False unless the XML sets it; requiredIf stays null when absent.
     */
    private Boolean required = false;
    private String requiredIf;
    /**
     * A String here, while AttributeNode holds deprecated as a Boolean, so the two are read
     * differently.
     */
    private String deprecated;
    private List<FieldNode> fields;

    public CommandNode()
    {
        id = null;
        name = null;
        // Creating the list here lets getFields return an empty list instead of null for a command
        // with no fields.
        fields = new ArrayList<>();
    }

    @XmlJavaTypeAdapter(ByteAdapter.class)
    @XmlAttribute(name="id",required = true)
    public void setID(Byte id)
    {
        this.id = id;
    }

    public Byte getID()
    {
        return id;
    }

    @XmlAttribute(name="name", required = true)
    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @XmlAttribute(name="required")
    public void setRequired(Boolean required)
    {
        this.required = required;
    }

    public Boolean getRequired()
    {
        return required;
    }

    @XmlAttribute(name="requiredIf")
    public void setRequiredIf(String requiredIf)
    {
        this.requiredIf = requiredIf;
    }

    public String getRequiredIf()
    {
        return requiredIf;
    }

    @XmlAttribute(name="deprecated")
    public void setDeprecated(String deprecated)
    {
        this.deprecated = deprecated;
    }

    public String getDeprecated()
    {
        return deprecated;
    }

    /**
     * Only field elements nested inside a fields wrapper element are bound.
     */
    @XmlElementWrapper(name = "fields")
    @XmlElement(name = "field")
    public void setFields(List<FieldNode> fields)
    {
        // Appends to any fields already held; a null list throws NullPointerException.
        this.fields.addAll(fields);
    }

    public List<FieldNode> getFields()
    {
        return fields;
    }
}
