/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.dm.muws.events;

import javax.xml.namespace.QName;

import org.apache.muse.ws.dm.muws.MuwsConstants;

/**
 * WSDM Event Format names.
 */
public final class WefConstants {

    public static final QName MGMT_EVENT_QNAME = new QName(MuwsConstants.MUWS1_URI, "ManagementEvent", MuwsConstants.MUWS1_PREFIX);

    public static final QName SOURCE_COMP_QNAME = new QName(MuwsConstants.MUWS1_URI, "SourceComponent", MuwsConstants.MUWS1_PREFIX);

    public static final QName COMPONENT_ADDRESS_QNAME = new QName(MuwsConstants.MUWS1_URI, "ComponentAddress", MuwsConstants.MUWS1_PREFIX);

    private WefConstants() {
    }
}
