/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.dm.muws.events;

import org.w3c.dom.Element;

/**
 * Builds the parts of WSDM events from their XML.
 */
public interface WefFactory {

    /** A component from a muws1:SourceComponent (or ReporterComponent) element. */
    Component createComponent(Element xml);
}
