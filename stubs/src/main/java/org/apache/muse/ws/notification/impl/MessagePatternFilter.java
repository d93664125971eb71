/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification.impl;

import java.util.Map;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.notification.NotificationMessage;
import org.apache.muse.ws.notification.WsnConstants;
import org.apache.muse.ws.resource.basefaults.BaseFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XPath over the message content (wsnt:MessageContent).
 */
public class MessagePatternFilter extends XPathFilter {

    public MessagePatternFilter(String expression, Map<String, String> namespaces, String dialect) throws BaseFault {
        super(WsnConstants.MESSAGE_CONTENT_QNAME, expression, namespaces, dialect);
    }

    /**
     * Evaluated as the producer does: the content of wsnt:Message is the context node, in a
     * document whose root is (a copy of) the wsnt:NotificationMessage. Other message kinds pass.
     */
    public boolean accepts(NotificationMessage message) {
        if (!(message instanceof SimpleNotificationMessage))
            return true;
        Element original = ((SimpleNotificationMessage) message).getMessage();
        if (XmlUtils.getFirstElement(original) == null)
            return false;
        Document doc = XmlUtils.createDocument();
        doc.appendChild(doc.importNode(original.getParentNode(), true));
        Element copy = XmlUtils.getElement(doc, XmlUtils.getElementQName(original));
        return evaluate(XmlUtils.getFirstElement(copy));
    }
}
