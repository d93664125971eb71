/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification;

import javax.xml.namespace.QName;

import org.apache.muse.ws.addressing.EndpointReference;
import org.w3c.dom.Element;

/**
 * A wsnt:NotificationMessage.
 */
public interface NotificationMessage {

    /** The subscription it was sent for, or null. */
    EndpointReference getSubscriptionReference();

    /** The topic, or null. */
    QName getTopic();

    /** The child of wsnt:Message with that name, or null. */
    Element getMessageContent(QName name);
}
