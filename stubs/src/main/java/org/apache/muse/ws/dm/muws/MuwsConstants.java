/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.dm.muws;

import javax.xml.namespace.QName;

/**
 * WSDM MUWS names.
 */
public final class MuwsConstants {

    public static final String MUWS1_URI = "http://docs.oasis-open.org/wsdm/muws1-2.xsd";

    public static final String MUWS1_PREFIX = "muws1";

    public static final QName MANAGEABILITY_CAPABILITY_QNAME = new QName(MUWS1_URI, "ManageabilityCapability", MUWS1_PREFIX);

    public static final QName ADV_ME_DESTRUCTION_TOPIC = new QName("http://docs.oasis-open.org/wsdm/muwse2-2.xml", "ManageabilityEndpointDestruction", "muwse2");

    private MuwsConstants() {
    }
}
