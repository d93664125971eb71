/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification.impl;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.notification.NotificationMessage;
import org.apache.muse.ws.notification.WsnConstants;
import org.w3c.dom.Element;

/**
 * Reads a wsnt:NotificationMessage: SubscriptionReference, Topic and Message.
 */
public class SimpleNotificationMessage implements NotificationMessage {

    private EndpointReference subscription;

    private QName topic;

    private Element message;

    public SimpleNotificationMessage(Element xml) {
        for (Element child : XmlUtils.getAllElements(xml)) {
            QName name = XmlUtils.getElementQName(child);
            if (name.equals(WsnConstants.SUBSCRIPTION_EPR_QNAME))
                subscription = new EndpointReference(child);
            else if (name.equals(WsnConstants.TOPIC_QNAME))
                topic = XmlUtils.getQName(child);
            else if (name.equals(WsnConstants.MESSAGE_QNAME))
                message = child;
        }
    }

    public EndpointReference getSubscriptionReference() {
        return subscription;
    }

    public QName getTopic() {
        return topic;
    }

    public Element getMessageContent(QName name) {
        for (Element child : XmlUtils.getAllElements(message))
            if (XmlUtils.getElementQName(child).equals(name))
                return child;
        return null;
    }

    /** The wsnt:Message element, or null. */
    Element getMessage() {
        return message;
    }
}
