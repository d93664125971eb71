/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.dm.muws.events;

import org.w3c.dom.Element;

/**
 * A WSDM event component (source or reporter).
 */
public interface Component {

    Address getAddress();

    /** A muws1:ComponentAddress; its child is, for example, the component's EPR. */
    interface Address {

        Element toXML();
    }
}
