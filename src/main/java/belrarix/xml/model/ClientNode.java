/*
 * JAXB binding for a client element, holding the attribute and command nodes read from its
 * attributes and commands wrapper elements. Both lists exist from construction, so getters never
 * return null.
 */
package belrarix.xml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "client")
public class ClientNode
{
    private List<AttributeNode> attributes = new ArrayList<>();
    private List<CommandNode> commands = new ArrayList<>();

    public List<AttributeNode> getAttributes()
    {
        // Returns the live list, so changes a caller makes to it change this node.
        return attributes;
    }

    /**
     * Only attribute elements nested inside an attributes wrapper element are bound here.
     */
    @XmlElementWrapper(name = "attributes")
    @XmlElement(name = "attribute")
    public void setAttributes(List<AttributeNode> attributes)
    {
        // Appends to the existing list, so repeated calls accumulate entries and null throws
        // NullPointerException.
        this.attributes.addAll(attributes);
    }

    public List<CommandNode> getCommands()
    {
        return commands;
    }

    @XmlElementWrapper(name = "commands")
    @XmlElement(name = "command")
    public void setCommands(List<CommandNode> commands)
    {
        this.commands.addAll(commands);
    }
}
