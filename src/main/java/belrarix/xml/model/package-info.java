/**
 * Package-level JAXB schema settings for the model classes: the default namespace is empty,
 * elements are qualified, and the zcl prefix is bound to the clusters namespace and the type
 * prefix to the types namespace that several classes name explicitly.
 */
@XmlSchema(namespace = "", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = {@XmlNs(prefix = "zcl", namespaceURI = "http://zigbee.org/zcl/clusters"),
        @XmlNs(prefix = "type", namespaceURI = "http://zigbee.org/zcl/types")})
package belrarix.xml.model;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
