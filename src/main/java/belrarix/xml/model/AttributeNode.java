/*
 * JAXB binding for one attribute element of a cluster server or client. Each XML attribute is
 * bound through an annotated setter, and the id goes through AttributeIDAdapter. Boolean flags
 * start with defaults that stay in place when unmarshalling never calls their setters. The
 * conditional flags and the min and max bounds are kept as raw strings. An optional restriction
 * child element is bound to a RestrictionNode.
 */
package belrarix.xml.model;

import com.telnoren.serial.types.AttributeID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import belrarix.xml.adapter.AttributeIDAdapter;

@XmlRootElement(name = "attribute")
public class AttributeNode
{
    /**
     * Holds the value AttributeIDAdapter parsed from hex, for example "0010" gives 16; it stays
     * null until setID runs.
     */
    private AttributeID id;
    private String name;
    private String type;
    /**
     * The only flag that defaults to true, so an attribute with no readable attribute in the XML
     * reads as readable.
     */
    private Boolean readable = true;
    /**
     * Every other Boolean flag defaults to false. A setter called with null replaces that default,
     * so callers that unbox a getter result must allow for null.
     */
    private Boolean reportable = false;
    private Boolean writable = false;
    private Boolean writeOptional = false;
    /**
     * Stored as the text from the XML; nothing in this class parses or evaluates it.
     */
    private String writableIf;
    private Boolean reportRequired = false;
    private Boolean sceneRequired = false;
    private Boolean required = false;
    private String requiredIf;
    private Boolean deprecated = false;
    /**
     * min and max stay strings, with no parsing and no check that min is at most max, so numeric
     * handling is left to whoever reads them.
     */
    private String min;
    private String max;
    /**
     * Stays null when the attribute element has no restriction child.
     */
    private RestrictionNode restriction;

    public AttributeID getID()
    {
        return id;
    }

    /**
     * The annotations sit on the setter, so the id property is bound through setID.
     */
    @XmlJavaTypeAdapter(AttributeIDAdapter.class)
    @XmlAttribute(name="id", required=true)
    public void setID(AttributeID id)
    {
        this.id = id;
    }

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

    public Boolean getRequired()
    {
        return required;
    }

    @XmlAttribute(name="required")
    public void setRequired(Boolean required)
    {
        this.required = required;
    }

    @XmlAttribute(name="readable")
    public void setReadable(Boolean readable)
    {
        this.readable = readable;
    }
    public Boolean getReadable()
    {
        return readable;
    }
    public Boolean getReportable()
    {
        return reportable;
    }

    @XmlAttribute(name="reportable")
    public void setReportable(Boolean reportable)
    {
        this.reportable = reportable;
    }

    public Boolean getWritable()
    {
        return writable;
    }

    @XmlAttribute(name="writable")
    public void setWritable(Boolean writable)
    {
        this.writable = writable;
    }

    @XmlAttribute(name="writeOptional")
    public void setWriteOptional(Boolean writeOptional)
    {
        this.writeOptional = writeOptional;
    }
    public Boolean getWriteOptional()
    {
        return writeOptional;
    }

    @XmlAttribute(name="writableIf")
    public void setWritableIf(String writableIf)
    {
        this.writableIf = writableIf;
    }

    public String getWritableIf()
    {
        return writableIf;
    }

    public Boolean getReportRequired()
    {
        return reportRequired;
    }

    @XmlAttribute(name="reportRequired")
    public void setReportRequired(Boolean reportRequired)
    {
        this.reportRequired = reportRequired;
    }

    @XmlAttribute(name="sceneRequired")
    public void setSceneRequired(Boolean sceneRequired)
    {
        this.sceneRequired = sceneRequired;
    }

    public Boolean getSceneRequired()
    {
        return sceneRequired;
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

    public Boolean getDeprecated()
    {
        return deprecated;
    }

    @XmlAttribute(name="deprecated")
    public void setDeprecated(Boolean deprecated)
    {
        this.deprecated = deprecated;
    }

    @XmlAttribute(name="min")
    public void setMin(String min)
    {
        this.min = min;
    }

    public String getMin()
    {
        return min;
    }

    @XmlAttribute(name="max")
    public void setMax(String max)
    {
        this.max = max;
    }

    public String getMax()
    {
        return max;
    }

    public RestrictionNode getRestriction()
    {
        return restriction;
    }

    /**
     * Unlike the other members this is bound as a child element, not an XML attribute.
     */
    @XmlElement(name = "restriction")
    public void setRestriction(RestrictionNode restriction)
    {
        this.restriction = restriction;
    }
}
