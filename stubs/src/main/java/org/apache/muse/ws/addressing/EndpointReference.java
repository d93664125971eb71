/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.addressing;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A WS-Addressing endpoint reference: address plus reference parameters. Two references are equal
 * when their addresses and parameters (name and text, in order) are, whatever their root names.
 */
public class EndpointReference {

    private final Document owner = XmlUtils.createDocument();

    private final URI address;

    private final List<Element> parameters = new ArrayList<Element>();

    private final QName root;

    public EndpointReference(URI address) {
        this.address = address;
        this.root = WsaConstants.EPR_QNAME;
    }

    /** Reads Address and ReferenceParameters from the element, whatever its name. */
    public EndpointReference(Element xml) {
        URI uri = null;
        for (Element child : XmlUtils.getAllElements(xml)) {
            String name = child.getLocalName();
            if ("Address".equals(name))
                uri = URI.create(child.getTextContent().trim());
            else if ("ReferenceParameters".equals(name))
                for (Element parameter : XmlUtils.getAllElements(child))
                    addParameter(parameter);
        }
        if (uri == null)
            throw new NullPointerException("No wsa:Address in " + XmlUtils.getElementQName(xml));
        this.address = uri;
        this.root = XmlUtils.getElementQName(xml);
    }

    public EndpointReference(EndpointReference copy, QName root) {
        this.address = copy.address;
        this.root = root;
        for (Element parameter : copy.parameters)
            addParameter(parameter);
    }

    public URI getAddress() {
        return address;
    }

    public QName getRootTypeName() {
        return root;
    }

    public Element[] getParameters() {
        return parameters.toArray(new Element[0]);
    }

    public void addParameter(Element parameter) {
        parameters.add((Element) owner.importNode(parameter, true));
    }

    public void addParameter(QName name, String value) {
        parameters.add(XmlUtils.createElement(owner, name, value));
    }

    public Element toXML() {
        return toXML(XmlUtils.createDocument());
    }

    public Element toXML(Document doc) {
        Element epr = XmlUtils.createElement(doc, root);
        epr.appendChild(XmlUtils.createElement(doc, WsaConstants.ADDRESS_QNAME, address.toString()));
        if (!parameters.isEmpty()) {
            Element holder = XmlUtils.createElement(doc, WsaConstants.PARAMETERS_QNAME);
            for (Element parameter : parameters)
                holder.appendChild(doc.importNode(parameter, true));
            epr.appendChild(holder);
        }
        return epr;
    }

    private List<String> parameterKeys() {
        List<String> keys = new ArrayList<String>();
        for (Element parameter : parameters)
            keys.add(XmlUtils.getElementQName(parameter) + "=" + parameter.getTextContent().trim());
        return keys;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EndpointReference))
            return false;
        EndpointReference that = (EndpointReference) other;
        return address.equals(that.address) && parameterKeys().equals(that.parameterKeys());
    }

    @Override
    public int hashCode() {
        return 31 * address.hashCode() + parameterKeys().hashCode();
    }

    @Override
    public String toString() {
        return XmlUtils.toString(toXML(), false, false);
    }
}
