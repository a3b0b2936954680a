/*
 * JAXB binding for a library element, gathering its type children from the types namespace into
 * one list that starts empty.
 */
package belrarix.xml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="zcl:library")
public class LibraryNode
{
    private List<TypeNode> types = new ArrayList<>();

    public List<TypeNode> getTypes()
    {
        return types;
    }

    @XmlElement(name = "type", namespace="http://zigbee.org/zcl/types")
    public void setTypes(List<TypeNode> types)
    {
        // Appends to the existing list rather than replacing it; null throws NullPointerException.
        this.types.addAll(types);
    }
}
