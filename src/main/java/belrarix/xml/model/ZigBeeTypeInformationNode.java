/*
 * JAXB binding for a ZigBeeTypeInformation root element, collecting its typeInfo children into one
 * TypeInfoNode list that starts empty.
 */
package belrarix.xml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ZigBeeTypeInformation")
public class ZigBeeTypeInformationNode
{
    /**
     * The 2 is only an initial capacity, not a limit; the list grows as entries are added.
     */
    private List<TypeInfoNode> typeInfos = new ArrayList<>(2);

    public List<TypeInfoNode> getTypeInfos()
    {
        return typeInfos;
    }

    @XmlElement(name = "typeInfo")
    public void setTypeInfos(List<TypeInfoNode> typeInfos)
    {
        // Appends to the list; a null argument throws NullPointerException.
        this.typeInfos.addAll(typeInfos);
    }
}
