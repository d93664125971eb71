/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A subscription filter; its XML form is a wsnt:Filter (or the specification's own) element.
 */
public interface Filter {

    boolean accepts(NotificationMessage message);

    Element toXML();

    Element toXML(Document doc);
}
