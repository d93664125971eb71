/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.resource.remote;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapClient;
import org.apache.muse.ws.addressing.soap.SoapConstants;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A proxy of a remote WS-Resource (WS-ResourceProperties, WS-ResourceLifetime).
 */
public class WsResourceClient {

    private static final String RP_URI = "http://docs.oasis-open.org/wsrf/rp-2";

    private static final String RL_URI = "http://docs.oasis-open.org/wsrf/rl-2";

    private final EndpointReference destination;

    private final EndpointReference source;

    private final SoapClient soapClient;

    public WsResourceClient(EndpointReference destination, EndpointReference source, SoapClient soapClient) {
        this.destination = destination;
        this.source = source;
        this.soapClient = soapClient;
    }

    public EndpointReference getEndpointReference() {
        return destination;
    }

    /**
     * Sends one body element and answers the first element of the reply's Body; a soap:Fault
     * there (or no reply at all) is thrown.
     */
    protected Element invoke(String action, Element body) throws SoapFault {
        Element[] reply = soapClient.send(source, destination, action, new Element[] {body});
        if (reply == null || reply.length == 0)
            throw new SoapFault("No reply to " + action + " from " + destination.getAddress());
        if (XmlUtils.getElementQName(reply[0]).equals(SoapConstants.FAULT_QNAME))
            throw new SoapFault(reply[0]);
        return reply[0];
    }

    /** The resource property document's root element. */
    public Element getResourcePropertyDocument() throws SoapFault {
        Element reply = invoke("http://docs.oasis-open.org/wsrf/rpw-2/GetResourcePropertyDocument/GetResourcePropertyDocumentRequest",
                XmlUtils.createElement(new QName(RP_URI, "GetResourcePropertyDocument", "wsrf-rp")));
        Element document = XmlUtils.getFirstElement(reply);
        if (document == null)
            throw new SoapFault("The reply holds no resource property document");
        return document;
    }

    /** Replaces the values of the property by the given ones (wsrf-rp:Update). */
    public void updateResourceProperty(QName property, Element[] values) throws SoapFault {
        Document doc = XmlUtils.createDocument();
        Element update = XmlUtils.createElement(doc, new QName(RP_URI, "Update", "wsrf-rp"));
        for (Element value : values) {
            Element copy = (Element) doc.importNode(value, true);
            if (!XmlUtils.getElementQName(copy).equals(property))
                copy = (Element) doc.renameNode(copy, property.getNamespaceURI(),
                        property.getPrefix().isEmpty() ? property.getLocalPart() : property.getPrefix() + ':' + property.getLocalPart());
            update.appendChild(copy);
        }
        invoke("http://docs.oasis-open.org/wsrf/rpw-2/UpdateResourceProperties/UpdateResourcePropertiesRequest",
                XmlUtils.createElement(doc, new QName(RP_URI, "UpdateResourceProperties", "wsrf-rp"), update));
    }

    /** Immediate destruction (WS-ResourceLifetime). */
    public void destroy() throws SoapFault {
        invoke("http://docs.oasis-open.org/wsrf/rlw-2/ImmediateResourceTermination/DestroyRequest",
                XmlUtils.createElement(new QName(RL_URI, "Destroy", "wsrf-rl")));
    }
}
