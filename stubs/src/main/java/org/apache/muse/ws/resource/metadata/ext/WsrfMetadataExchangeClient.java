/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.resource.metadata.ext;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapClient;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.resource.metadata.MetadataDescriptor;
import org.apache.muse.ws.resource.remote.WsResourceClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fetches a WS-Resource's metadata descriptor by WS-MetadataExchange.
 */
public class WsrfMetadataExchangeClient extends WsResourceClient {

    private static final String MEX_URI = "http://schemas.xmlsoap.org/ws/2004/09/mex";

    public WsrfMetadataExchangeClient(EndpointReference destination, EndpointReference source, SoapClient soapClient) {
        super(destination, source, soapClient);
    }

    /** GetMetadata with the RMD dialect; the reply's wsrmd:MetadataDescriptor is read. */
    public MetadataDescriptor getRMD() throws SoapFault {
        Document doc = XmlUtils.createDocument();
        Element request = XmlUtils.createElement(doc, new QName(MEX_URI, "GetMetadata", "wsx"),
                XmlUtils.createElement(doc, new QName(MEX_URI, "Dialect", "wsx"), MetadataDescriptor.NAMESPACE_URI));
        Element reply = invoke(MEX_URI + "/GetMetadata/Request", request);
        Element[] descriptor = XmlUtils.findInSubTree(reply, MetadataDescriptor.DESCRIPTOR_QNAME);
        if (descriptor.length == 0)
            throw new SoapFault("The GetMetadata reply holds no wsrmd:MetadataDescriptor");
        return new MetadataDescriptor(descriptor[0]);
    }
}
