/*
 * Holds one bitmap element's attributes as JAXB reads them. The setters carry the attribute
 * bindings, so unmarshalling fills each field through its setter, and the getters return the text
 * unconverted.
 */
package belrarix.xml.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One named element of a field's bitmap. The mask is hex text without a prefix.
 */
@XmlRootElement(name = "element")
public class ElementNode
{
    private String name;
    private String type;
    private String mask;
    /**
     * Boxed, so an element without a shiftRight attribute leaves this null. Readers must test for
     * null before unboxing it.
     */
    private Integer shiftRight;

    public String getName()
    {
        return name;
    }

    @XmlAttribute(name="name", required=true)
    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    @XmlAttribute(name="type", required=true)
    public void setType(String type)
    {
        this.type = type;
    }

    public String getMask()
    {
        return mask;
    }

    @XmlAttribute(name="mask", required=true)
    public void setMask(String mask)
    {
        this.mask = mask;
    }

    public Integer getShiftRight()
    {
        return shiftRight;
    }

    @XmlAttribute(name="shiftRight")
    public void setShiftRight(Integer shiftRight)
    {
        this.shiftRight = shiftRight;
    }
}
