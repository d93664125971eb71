/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.addressing.soap;

import javax.xml.namespace.QName;

/**
 * SOAP 1.2 names.
 */
public final class SoapConstants {

    public static final String NAMESPACE_URI = "http://www.w3.org/2003/05/soap-envelope";

    public static final String PREFIX = "soap";

    public static final QName ENVELOPE_QNAME = new QName(NAMESPACE_URI, "Envelope", PREFIX);

    public static final QName HEADER_QNAME = new QName(NAMESPACE_URI, "Header", PREFIX);

    public static final QName BODY_QNAME = new QName(NAMESPACE_URI, "Body", PREFIX);

    public static final QName FAULT_QNAME = new QName(NAMESPACE_URI, "Fault", PREFIX);

    public static final QName SENDER_QNAME = new QName(NAMESPACE_URI, "Sender", PREFIX);

    public static final QName RECEIVER_QNAME = new QName(NAMESPACE_URI, "Receiver", PREFIX);

    private SoapConstants() {
    }
}
