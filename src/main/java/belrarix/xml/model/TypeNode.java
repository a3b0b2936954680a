/*
 * JAXB binding for one data type definition. The id is read through ByteAdapter, the short and
 * long names and discrete and inheritsFrom come from XML attributes, and an optional restriction
 * child element holds enumerations or fields. Clusters, the global element and the library all
 * collect TypeNode lists.
 */
package belrarix.xml.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import belrarix.xml.adapter.ByteAdapter;

/**
 * The root element namespace given here ends in "type", while the namespace that parents use for
 * type children ends in "types".
 */
@XmlRootElement(name="type:type", namespace="http://zigbee.org/zcl/type")
public class TypeNode
{
    /**
     * Signed byte, so ids at 0x80 and above read back negative; for example "81" gives -127.
     */
    private Byte id;
    private String shortName;
    private String name;
    /**
     * False unless the XML sets discrete.
     */
    private Boolean discrete = false;
    /**
     * Holds the parent type name as text; this class never resolves it to another TypeNode.
     */
    private String inheritsFrom;
    /**
     * Null when the type has no restriction child.
     */
    private RestrictionNode restriction;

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

    public String getShortName()
    {
        return shortName;
    }

    /**
     * The XML attribute is named "short", and it maps to this shortName property.
     */
    @XmlAttribute(name="short")
    public void setShortName(String shortName)
    {
        this.shortName = shortName;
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

    public Boolean getDiscrete()
    {
        return discrete;
    }

    @XmlAttribute(name="discrete")
    public void setDiscrete(Boolean discrete)
    {
        this.discrete = discrete;
    }

    public String getInheritsFrom()
    {
        return inheritsFrom;
    }

    @XmlAttribute(name="inheritsFrom")
    public void setInheritsFrom(String inheritsFrom)
    {
        this.inheritsFrom = inheritsFrom;
    }

    public RestrictionNode getRestriction()
    {
        return restriction;
    }

    @XmlElement(name = "restriction")
    public void setRestriction(RestrictionNode restriction)
    {
        this.restriction = restriction;
    }
}
