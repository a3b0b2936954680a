/*
 * JAXB binding for a global element, holding type definitions from the types namespace and
 * commands from a commands wrapper element. Both lists are created up front and grow only by
 * appending.
 */
package belrarix.xml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="zcl:global")
public class GlobalTypesNode
{
    private List<TypeNode> typeList = new ArrayList<>();
    private List<CommandNode> commands = new ArrayList<>();

    public List<TypeNode> getTypeList()
    {
        return typeList;
    }

    /**
     * Binds type elements in the namespace mapped to the type prefix in package-info.
     */
    @XmlElement(name = "type", namespace = "http://zigbee.org/zcl/types")
    public void setTypeList(List<TypeNode> typeList)
    {
        this.typeList.addAll(typeList);
    }

    public List<CommandNode> getCommands()
    {
        return commands;
    }

    @XmlElementWrapper(name = "commands")
    @XmlElement(name = "command")
    public void setCommands(List<CommandNode> commands)
    {
        // Appends, so commands from repeated calls accumulate; null throws NullPointerException.
        this.commands.addAll(commands);
    }
}
