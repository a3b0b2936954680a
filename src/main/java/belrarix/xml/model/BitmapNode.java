/*
 * JAXB binding for a bitmap element, collecting its element children as ElementNode objects in one
 * list that is created up front.
 */
package belrarix.xml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "bitmap")
public class BitmapNode
{
    private List<ElementNode> elements = new ArrayList<>();

    public List<ElementNode> getElements()
    {
        return elements;
    }

    @XmlElement(name = "element")
    public void setElements(List<ElementNode> elements)
    {
        // Appends rather than replaces, so a second call adds to the items already held; a null
        // argument makes addAll throw NullPointerException.
        this.elements.addAll(elements);
    }
}
