/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.addressing.soap;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.muse.util.uuid.RandomUuidFactory;
import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.WsaConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds SOAP 1.2 requests with WS-Addressing headers; the transport is left to subclasses.
 */
public abstract class SimpleSoapClient implements SoapClient {

    public Element[] send(EndpointReference source, EndpointReference destination, String wsaAction, Element[] body) {
        return send(source, destination, wsaAction, body, null);
    }

    public abstract Element[] send(EndpointReference source, EndpointReference destination, String wsaAction, Element[] body, Element[] extraHeaders);

    /**
     * A soap:Envelope whose Header holds wsa:To, wsa:Action, wsa:MessageID, wsa:From (when a
     * source is given), the destination's reference parameters and the extra headers.
     */
    protected Element createMessage(EndpointReference source, EndpointReference destination, String wsaAction, Element[] body, Element[] extraHeaders) {
        Document doc = XmlUtils.createDocument();
        Element envelope = XmlUtils.createElement(doc, SoapConstants.ENVELOPE_QNAME);
        doc.appendChild(envelope);
        Element header = XmlUtils.createElement(doc, SoapConstants.HEADER_QNAME);
        envelope.appendChild(header);
        header.appendChild(XmlUtils.createElement(doc, WsaConstants.TO_QNAME, destination.getAddress().toString()));
        header.appendChild(XmlUtils.createElement(doc, WsaConstants.ACTION_QNAME, wsaAction));
        header.appendChild(XmlUtils.createElement(doc, WsaConstants.MESSAGE_ID_QNAME, "uuid:" + RandomUuidFactory.getInstance().createUUID()));
        if (source != null)
            header.appendChild(new EndpointReference(source, WsaConstants.FROM_QNAME).toXML(doc));
        for (Element parameter : destination.getParameters()) {
            Element block = (Element) doc.importNode(parameter, true);
            block.setAttributeNS(WsaConstants.NAMESPACE_URI, "wsa:IsReferenceParameter", "true");
            header.appendChild(block);
        }
        if (extraHeaders != null)
            for (Element extra : extraHeaders)
                header.appendChild(doc.importNode(extra, true));
        Element soapBody = XmlUtils.createElement(doc, SoapConstants.BODY_QNAME);
        envelope.appendChild(soapBody);
        if (body != null)
            for (Element part : body)
                soapBody.appendChild(doc.importNode(part, true));
        return envelope;
    }

    /** No handler is configured here; subclasses may answer one. */
    protected SoapConnectionHandler getConnectionHandler() {
        return null;
    }

    /** The destination's address as a URL; the anonymous address cannot be sent to. */
    protected URL getDestinationURL(EndpointReference destination) throws MalformedURLException {
        if (WsaConstants.ANONYMOUS_EPR.equals(destination.getAddress()))
            throw new MalformedURLException("Cannot send to the anonymous address " + WsaConstants.ANONYMOUS_EPR);
        return destination.getAddress().toURL();
    }
}
