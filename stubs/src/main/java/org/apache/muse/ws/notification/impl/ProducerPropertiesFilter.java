/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification.impl;

import java.util.Map;

import org.apache.muse.ws.notification.NotificationMessage;
import org.apache.muse.ws.notification.WsnConstants;
import org.apache.muse.ws.resource.basefaults.BaseFault;

/**
 * An XPath over the producer's resource property document (wsnt:ProducerProperties).
 */
public class ProducerPropertiesFilter extends XPathFilter {

    public ProducerPropertiesFilter(String expression, Map<String, String> namespaces, String dialect) throws BaseFault {
        super(WsnConstants.PRODUCER_PROPERTIES_QNAME, expression, namespaces, dialect);
    }

    /** The properties live at the producer, which applies this filter before sending. */
    public boolean accepts(NotificationMessage message) {
        return true;
    }
}
