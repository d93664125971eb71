/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.addressing;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.muse.util.uuid.RandomUuidFactory;
import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.soap.SoapConstants;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WS-Addressing headers of a SOAP message, plus its other header blocks (reference
 * parameters and the like).
 */
public class MessageHeaders {

    private final Document owner = XmlUtils.createDocument();

    private URI to;

    private String action;

    private String messageId;

    private String relatesTo;

    private EndpointReference from;

    private EndpointReference replyTo;

    private EndpointReference faultTo;

    private final List<Element> others = new ArrayList<Element>();

    private MessageHeaders() {
    }

    /** Reads a soap:Header; a message without wsa:Action is refused. */
    public MessageHeaders(Element soapHeader) throws SoapFault {
        for (Element child : XmlUtils.getAllElements(soapHeader)) {
            QName name = XmlUtils.getElementQName(child);
            String text = child.getTextContent().trim();
            if (name.equals(WsaConstants.TO_QNAME))
                to = URI.create(text);
            else if (name.equals(WsaConstants.ACTION_QNAME))
                action = text;
            else if (name.equals(WsaConstants.MESSAGE_ID_QNAME))
                messageId = text;
            else if (name.equals(WsaConstants.RELATES_TO_QNAME))
                relatesTo = text;
            else if (name.equals(WsaConstants.FROM_QNAME))
                from = new EndpointReference(child);
            else if (name.equals(WsaConstants.REPLY_TO_QNAME))
                replyTo = new EndpointReference(child);
            else if (name.equals(WsaConstants.FAULT_TO_QNAME))
                faultTo = new EndpointReference(child);
            else
                others.add((Element) owner.importNode(child, true));
        }
        if (action == null) {
            SoapFault fault = new SoapFault("The message has no wsa:Action header.");
            fault.setCode(SoapConstants.SENDER_QNAME);
            fault.setSubCode(WsaConstants.HEADER_REQUIRED_FAULT_QNAME);
            throw fault;
        }
    }

    public String getAction() {
        return action;
    }

    public String getMessageID() {
        return messageId;
    }

    /** To = ReplyTo, else From, else anonymous; Action = request action + "Response". */
    public MessageHeaders createReplyHeaders() {
        return createResponse(replyTo != null ? replyTo : from, action + "Response");
    }

    /** As createReplyHeaders, but to FaultTo first and with the WS-Addressing fault action. */
    public MessageHeaders createFaultHeaders() {
        return createResponse(faultTo != null ? faultTo : replyTo != null ? replyTo : from, WsaConstants.FAULT_ACTION);
    }

    private MessageHeaders createResponse(EndpointReference target, String responseAction) {
        MessageHeaders reply = new MessageHeaders();
        reply.to = target == null ? WsaConstants.ANONYMOUS_EPR : target.getAddress();
        reply.action = responseAction;
        reply.relatesTo = messageId;
        reply.messageId = "uuid:" + RandomUuidFactory.getInstance().createUUID();
        if (target != null)
            for (Element parameter : target.getParameters()) {
                Element block = (Element) reply.owner.importNode(parameter, true);
                block.setAttributeNS(WsaConstants.NAMESPACE_URI, "wsa:IsReferenceParameter", "true");
                reply.others.add(block);
            }
        return reply;
    }

    public Element toXML() {
        return toXML(XmlUtils.createDocument());
    }

    /** A soap:Header holding all the headers. */
    public Element toXML(Document doc) {
        Element header = XmlUtils.createElement(doc, SoapConstants.HEADER_QNAME);
        if (to != null)
            header.appendChild(XmlUtils.createElement(doc, WsaConstants.TO_QNAME, to.toString()));
        header.appendChild(XmlUtils.createElement(doc, WsaConstants.ACTION_QNAME, action));
        if (messageId != null)
            header.appendChild(XmlUtils.createElement(doc, WsaConstants.MESSAGE_ID_QNAME, messageId));
        if (relatesTo != null)
            header.appendChild(XmlUtils.createElement(doc, WsaConstants.RELATES_TO_QNAME, relatesTo));
        if (from != null)
            header.appendChild(new EndpointReference(from, WsaConstants.FROM_QNAME).toXML(doc));
        if (replyTo != null)
            header.appendChild(new EndpointReference(replyTo, WsaConstants.REPLY_TO_QNAME).toXML(doc));
        if (faultTo != null)
            header.appendChild(new EndpointReference(faultTo, WsaConstants.FAULT_TO_QNAME).toXML(doc));
        for (Element other : others)
            header.appendChild(doc.importNode(other, true));
        return header;
    }
}
