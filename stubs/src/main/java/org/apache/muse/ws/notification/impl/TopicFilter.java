/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification.impl;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.notification.Filter;
import org.apache.muse.ws.notification.NotificationMessage;
import org.apache.muse.ws.notification.WsnConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Accepts the messages on one topic (WS-Topics Concrete dialect).
 */
public class TopicFilter implements Filter {

    private final QName topic;

    public TopicFilter(QName topic) {
        this.topic = topic;
    }

    public QName getTopic() {
        return topic;
    }

    public boolean accepts(NotificationMessage message) {
        return topic.equals(message.getTopic());
    }

    public Element toXML() {
        return toXML(XmlUtils.createDocument());
    }

    public Element toXML(Document doc) {
        Element expression = XmlUtils.createElement(doc, WsnConstants.TOPIC_EXPRESSION_QNAME, topic);
        expression.setAttribute("Dialect", WsnConstants.CONCRETE_TOPIC_URI);
        return XmlUtils.createElement(doc, WsnConstants.FILTER_QNAME, expression);
    }
}
