/*
 * JAXB binding for a cluster element. The id goes through ClusterIDAdapter. name, manufacturer,
 * inheritsFrom and revision are plain strings. The server and client children each become one
 * node, and type children in the types namespace collect into a list. Scalar members stay null
 * when absent from the XML. The types list is created up front and only grows through setTypes.
 */
package belrarix.xml.model;

import com.telnoren.serial.types.ClusterID;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import belrarix.xml.adapter.ClusterIDAdapter;

@XmlRootElement(name="zcl:cluster")
public class ClusterNode
{
    /**
     * Null until setID runs; after adaptation it holds at most 16 bits, for example "0300" gives
     * 768.
     */
    private ClusterID id = null;
    private String name = null;
    private String manufacturer = null;
    /**
     * Kept as the name text; this class does not look up or merge any inherited cluster.
     */
    private String inheritsFrom = null;
    private ServerNode server = null;
    private ClientNode client = null;
    /**
     * A string, not a number, so it is compared or parsed by whoever reads it.
     */
    private String revision;
    /**
     * Never null; empty when the cluster declares no types.
     */
    private List<TypeNode> types = new ArrayList<>();

    public List<TypeNode> getTypes()
    {
        return types;
    }

    /**
     * Matches type elements only in the namespace bound to the type prefix in package-info; type
     * elements in any other namespace are not bound here.
     */
    @XmlElement(name = "type", namespace = "http://zigbee.org/zcl/types")
    public void setTypes(List<TypeNode> types)
    {
        // Adds to the existing types instead of replacing them, and a null list throws
        // NullPointerException.
        this.types.addAll(types);
    }

    public ClusterID getID()
    {
        return id;
    }

    @XmlJavaTypeAdapter(ClusterIDAdapter.class)
    @XmlAttribute(name="id")
    public void setID(ClusterID id)
    {
        this.id = id;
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

    public String getManufacturer()
    {
        return manufacturer;
    }

    @XmlAttribute(name="manufacturer")
    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    @XmlAttribute(name="inheritsFrom")
    public void setInheritsFrom(String inheritsFrom)
    {
        this.inheritsFrom = inheritsFrom;
    }
    public String getInheritsFrom()
    {
        return inheritsFrom;
    }

    @XmlAttribute(name="revision")
    public void setRevision(String revision)
    {
        this.revision = revision;
    }
    public String getRevision()
    {
        return revision;
    }

    /**
     * Null when the cluster has no server element, so callers must check before walking its
     * attributes or commands.
     */
    public ServerNode getServer()
    {
        return server;
    }

    @XmlElement(name = "server")
    public void setServer(ServerNode server)
    {
        this.server = server;
    }

    /**
     * Null when the cluster has no client element.
     */
    public ClientNode getClient()
    {
        return client;
    }

    @XmlElement(name = "client")
    public void setClient(ClientNode client)
    {
        this.client = client;
    }
}
