/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.resource.metadata;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.w3c.dom.Element;

/**
 * A WSRF resource metadata descriptor (wsrmd:MetadataDescriptor): per property its
 * modifiability, mutability and valid values.
 */
public class MetadataDescriptor {

    public static final String NAMESPACE_URI = "http://docs.oasis-open.org/wsrf/rmd-1";

    public static final QName DESCRIPTOR_QNAME = new QName(NAMESPACE_URI, "MetadataDescriptor", "wsrmd");

    private static final QName PROPERTY_QNAME = new QName(NAMESPACE_URI, "Property", "wsrmd");

    private static final QName VALID_VALUES_QNAME = new QName(NAMESPACE_URI, "ValidValues", "wsrmd");

    /** Property name to {modifiability, mutability}. */
    private final Map<QName, String[]> properties = new HashMap<QName, String[]>();

    private final Map<QName, Element[]> validValues = new HashMap<QName, Element[]>();

    /** Reads the wsrmd:Property children; modifiability defaults to read-only, mutability to constant. */
    public MetadataDescriptor(Element descriptor) {
        for (Element property : XmlUtils.getElements(descriptor, PROPERTY_QNAME)) {
            String text = property.getAttribute("name").trim();
            int colon = text.indexOf(':');
            String prefix = colon < 0 ? null : text.substring(0, colon);
            String ns = property.lookupNamespaceURI(prefix);
            QName name = new QName(ns == null ? "" : ns, text.substring(colon + 1));
            String modifiability = property.getAttribute("modifiability");
            String mutability = property.getAttribute("mutability");
            properties.put(name, new String[] {modifiability.isEmpty() ? "read-only" : modifiability,
                    mutability.isEmpty() ? "constant" : mutability});
            validValues.put(name, XmlUtils.getAllElements(XmlUtils.getElement(property, VALID_VALUES_QNAME)));
        }
    }

    public boolean hasProperty(QName name) {
        return properties.containsKey(name);
    }

    public boolean isReadOnlyExternal(QName name) {
        return hasProperty(name) && "read-only".equals(properties.get(name)[0]);
    }

    /** True for mutable properties: their values may be replaced. */
    public boolean canUpdate(QName name) {
        return hasProperty(name) && "mutable".equals(properties.get(name)[1]);
    }

    /**
     * True when the property lists no valid values, or when one has the value's name and text.
     */
    public boolean isValidValue(QName name, Element value) {
        Element[] valid = validValues.get(name);
        if (valid == null || valid.length == 0)
            return true;
        for (Element candidate : valid)
            if (XmlUtils.getElementQName(candidate).equals(XmlUtils.getElementQName(value))
                    && candidate.getTextContent().trim().equals(value.getTextContent().trim()))
                return true;
        return false;
    }
}
