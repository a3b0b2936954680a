/*
 * Reads a cluster id written as hexadecimal text into a ClusterID for JAXB, keeping the low 16
 * bits of the parsed int.
 */
package belrarix.xml.adapter;

import com.telnoren.serial.types.ClusterID;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ClusterIDAdapter extends XmlAdapter<String, ClusterID>
{
    @Override
    public ClusterID unmarshal(String v) throws Exception
    {
        ClusterID clusterID = new ClusterID();
        // Example: "0006" and "10006" both store 6, and "-1" stores 65535; text that is not
        // hexadecimal throws NumberFormatException uncaught.
        clusterID.setValue(Integer.parseInt(v, 16) & 0xFFFF);
        return clusterID;
    }

    @Override
    public String marshal(ClusterID v) throws Exception
    {
        return "n/a";
    }
}
