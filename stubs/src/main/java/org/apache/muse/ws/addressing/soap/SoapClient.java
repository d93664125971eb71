/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.addressing.soap;

import org.apache.muse.ws.addressing.EndpointReference;
import org.w3c.dom.Element;

/**
 * Sends a SOAP request and answers the children of the reply's Body (a soap:Fault on failure).
 */
public interface SoapClient {

    Element[] send(EndpointReference source, EndpointReference destination, String wsaAction, Element[] body);

    Element[] send(EndpointReference source, EndpointReference destination, String wsaAction, Element[] body, Element[] extraHeaders);
}
