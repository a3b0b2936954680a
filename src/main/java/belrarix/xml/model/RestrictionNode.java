/*
 * JAXB binding for a restriction element, used under attributes and types. Enumeration children in
 * the types namespace collect into one list. Field children are read from a sequence wrapper
 * element in that namespace into another list. Both lists start empty, so a restriction that has
 * neither still returns non-null lists.
 */
package belrarix.xml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restriction")
public class RestrictionNode
{
    private List<EnumerationNode> enumerations = new ArrayList<>();
    private List<FieldNode> fields = new ArrayList<>();

    public List<EnumerationNode> getEnumerations()
    {
        return enumerations;
    }

    /**
     * Enumeration elements are read directly under restriction, with no wrapper element.
     */
    @XmlElement(name = "enumeration", namespace = "http://zigbee.org/zcl/types")
    public void setEnumerations(List<EnumerationNode> enumerations)
    {
        this.enumerations.addAll(enumerations);
    }

    public List<FieldNode> getFields()
    {
        return fields;
    }

    /**
     * The sequence wrapper is in the types namespace, while the inner field element names no
     * namespace and so takes the package default.
     */
    @XmlElementWrapper(name = "sequence", namespace = "http://zigbee.org/zcl/types")
    @XmlElement(name = "field")
    public void setFields(List<FieldNode> fields)
    {
        // Appends, so repeated calls accumulate fields; null throws NullPointerException.
        this.fields.addAll(fields);
    }
}
