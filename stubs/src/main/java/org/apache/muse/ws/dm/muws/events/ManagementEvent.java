/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.dm.muws.events;

/**
 * A WSDM management event (muws1:ManagementEvent).
 */
public interface ManagementEvent {

    Component getSource();
}
