/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.resource.sg.remote;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapClient;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.resource.remote.WsResourceClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A proxy of a remote WS-ServiceGroup.
 */
public class ServiceGroupClient extends WsResourceClient {

    private static final String SG_URI = "http://docs.oasis-open.org/wsrf/sg-2";

    public ServiceGroupClient(EndpointReference destination, EndpointReference source, SoapClient soapClient) {
        super(destination, source, soapClient);
    }

    /** Adds a member with its content (none when null); answers the wsrf-sg:AddResponse. */
    public Element add(EndpointReference member, Element content) throws SoapFault {
        Document doc = XmlUtils.createDocument();
        Element add = XmlUtils.createElement(doc, new QName(SG_URI, "Add", "wsrf-sg"));
        add.appendChild(new EndpointReference(member, new QName(SG_URI, "MemberEPR", "wsrf-sg")).toXML(doc));
        add.appendChild(XmlUtils.createElement(doc, new QName(SG_URI, "Content", "wsrf-sg"), content));
        return invoke("http://docs.oasis-open.org/wsrf/sgw-2/ServiceGroupRegistration/AddRequest", add);
    }
}
