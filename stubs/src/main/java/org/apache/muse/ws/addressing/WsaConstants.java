/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.addressing;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * WS-Addressing 1.0 names.
 */
public final class WsaConstants {

    public static final String NAMESPACE_URI = "http://www.w3.org/2005/08/addressing";

    public static final String PREFIX = "wsa";

    public static final URI ANONYMOUS_EPR = URI.create(NAMESPACE_URI + "/role/anonymous");

    public static final String FAULT_ACTION = NAMESPACE_URI + "/fault";

    public static final QName EPR_QNAME = new QName(NAMESPACE_URI, "EndpointReference", PREFIX);

    public static final QName ADDRESS_QNAME = new QName(NAMESPACE_URI, "Address", PREFIX);

    public static final QName PARAMETERS_QNAME = new QName(NAMESPACE_URI, "ReferenceParameters", PREFIX);

    public static final QName IS_PARAMETER_QNAME = new QName(NAMESPACE_URI, "IsReferenceParameter", PREFIX);

    public static final QName TO_QNAME = new QName(NAMESPACE_URI, "To", PREFIX);

    public static final QName ACTION_QNAME = new QName(NAMESPACE_URI, "Action", PREFIX);

    public static final QName MESSAGE_ID_QNAME = new QName(NAMESPACE_URI, "MessageID", PREFIX);

    public static final QName RELATES_TO_QNAME = new QName(NAMESPACE_URI, "RelatesTo", PREFIX);

    public static final QName FROM_QNAME = new QName(NAMESPACE_URI, "From", PREFIX);

    public static final QName REPLY_TO_QNAME = new QName(NAMESPACE_URI, "ReplyTo", PREFIX);

    public static final QName FAULT_TO_QNAME = new QName(NAMESPACE_URI, "FaultTo", PREFIX);

    public static final QName INVALID_HEADER_FAULT_QNAME = new QName(NAMESPACE_URI, "InvalidAddressingHeader", PREFIX);

    public static final QName HEADER_REQUIRED_FAULT_QNAME = new QName(NAMESPACE_URI, "MessageAddressingHeaderRequired", PREFIX);

    public static final QName ACTION_NOT_SUPPORTED_FAULT_QNAME = new QName(NAMESPACE_URI, "ActionNotSupported", PREFIX);

    private WsaConstants() {
    }
}
