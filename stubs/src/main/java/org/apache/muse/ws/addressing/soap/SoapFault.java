/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.addressing.soap;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SOAP 1.2 fault: code, optional subcode, reason, optional role and detail.
 */
public class SoapFault extends Exception {

    private static final QName CODE = new QName(SoapConstants.NAMESPACE_URI, "Code", SoapConstants.PREFIX);

    private static final QName SUBCODE = new QName(SoapConstants.NAMESPACE_URI, "Subcode", SoapConstants.PREFIX);

    private static final QName VALUE = new QName(SoapConstants.NAMESPACE_URI, "Value", SoapConstants.PREFIX);

    private static final QName REASON = new QName(SoapConstants.NAMESPACE_URI, "Reason", SoapConstants.PREFIX);

    private static final QName TEXT = new QName(SoapConstants.NAMESPACE_URI, "Text", SoapConstants.PREFIX);

    private static final QName ROLE = new QName(SoapConstants.NAMESPACE_URI, "Role", SoapConstants.PREFIX);

    private static final QName DETAIL = new QName(SoapConstants.NAMESPACE_URI, "Detail", SoapConstants.PREFIX);

    private QName code = SoapConstants.RECEIVER_QNAME;

    private QName subCode;

    private String role;

    private Element detail;

    public SoapFault(String message) {
        super(message);
    }

    public SoapFault(String message, Throwable cause) {
        super(message, cause);
    }

    public SoapFault(Throwable cause) {
        super(cause);
    }

    /** Reads a soap:Fault element back, e.g. from the body of a reply. */
    public SoapFault(Element fault) {
        super(XmlUtils.getElementText(XmlUtils.getElement(fault, REASON), TEXT));
        Element codeElement = XmlUtils.getElement(fault, CODE);
        Element value = XmlUtils.getFirstElement(codeElement);
        if (value != null)
            code = XmlUtils.getQName(value);
        Element subValue = XmlUtils.getElement(XmlUtils.getElement(codeElement, SUBCODE), VALUE);
        if (subValue != null)
            subCode = XmlUtils.getQName(subValue);
        role = XmlUtils.getElementText(fault, ROLE);
        detail = XmlUtils.getFirstElement(XmlUtils.getElement(fault, DETAIL));
    }

    public QName getCode() {
        return code;
    }

    public void setCode(QName code) {
        this.code = code;
    }

    public QName getSubCode() {
        return subCode;
    }

    public void setSubCode(QName subCode) {
        this.subCode = subCode;
    }

    public String getReason() {
        return getMessage() != null ? getMessage() : getClass().getName();
    }

    public String getRoleURI() {
        return role;
    }

    public Element getDetail() {
        return detail;
    }

    protected void setDetail(Element detail) {
        this.detail = detail;
    }

    public Element toXML() {
        return toXML(XmlUtils.createDocument());
    }

    public Element toXML(Document doc) {
        Element fault = XmlUtils.createElement(doc, SoapConstants.FAULT_QNAME);
        Element codeElement = XmlUtils.createElement(doc, CODE);
        fault.appendChild(codeElement);
        codeElement.appendChild(XmlUtils.createElement(doc, VALUE, code));
        if (subCode != null)
            codeElement.appendChild(XmlUtils.createElement(doc, SUBCODE, XmlUtils.createElement(doc, VALUE, subCode)));
        Element text = XmlUtils.createElement(doc, TEXT, getReason());
        text.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", "en");
        fault.appendChild(XmlUtils.createElement(doc, REASON, text));
        if (role != null)
            fault.appendChild(XmlUtils.createElement(doc, ROLE, role));
        if (detail != null)
            fault.appendChild(XmlUtils.createElement(doc, DETAIL, detail));
        return fault;
    }
}
