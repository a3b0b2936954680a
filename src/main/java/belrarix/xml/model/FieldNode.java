/*
 * Carries a field's attributes and its optional restriction and bitmap child elements as JAXB
 * unmarshals them through the annotated setters. Values are kept exactly as the XML gives them,
 * and any defaults come from the field initialisers.
 */
package belrarix.xml.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Bound from a field element of a command or of a compound type's sequence. Absent array
 * attributes leave a plain field whose inline element count is one octet wide.
 */
@XmlRootElement(name = "field")
public class FieldNode
{
    private String name;
    private String type;
    /**
     * Starts at false, so getArray never returns null when the attribute is absent; JAXB calls
     * setArray only when the attribute is present.
     */
    private Boolean array = false;
    /**
     * Stays 1 unless arrayLengthSize is given, for example 2 for a two-octet count. This matches
     * the default of Field.FieldBuilder.
     */
    private Integer arrayLengthSize = 1;
    /**
     * Null when absent; it then names no earlier field as the source of the count.
     */
    private String arrayLengthField;
    private String presentIf;
    /**
     * Child element rather than attribute, so this holds the bound subtree, or null when the field
     * has no restriction.
     */
    private RestrictionNode restriction;
    /**
     * Likewise null unless a bitmap child element is present.
     */
    private BitmapNode bitmap;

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

    public Boolean getArray()
    {
        return array;
    }

    @XmlAttribute(name="array")
    public void setArray(Boolean array)
    {
        this.array = array;
    }

    public Integer getArrayLengthSize()
    {
        return arrayLengthSize;
    }

    @XmlAttribute(name="arrayLengthSize")
    public void setArrayLengthSize(Integer arrayLengthSize)
    {
        this.arrayLengthSize = arrayLengthSize;
    }

    public String getArrayLengthField()
    {
        return arrayLengthField;
    }

    @XmlAttribute(name="arrayLengthField")
    public void setArrayLengthField(String arrayLengthField)
    {
        this.arrayLengthField = arrayLengthField;
    }

    public String getPresentIf()
    {
        return presentIf;
    }

    @XmlAttribute(name="presentIf")
    public void setPresentIf(String presentIf)
    {
        this.presentIf = presentIf;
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

    public BitmapNode getBitmap()
    {
        return bitmap;
    }

    @XmlElement(name = "bitmap")
    public void setBitmap(BitmapNode bitmap)
    {
        this.bitmap = bitmap;
    }
}
