/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.resource.basefaults;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A WS-BaseFaults fault; its detail is a wsrf-bf:BaseFault with Timestamp and Description.
 */
public class BaseFault extends SoapFault {

    private static final String NAMESPACE_URI = "http://docs.oasis-open.org/wsrf/bf-2";

    public BaseFault(String message, Throwable cause) {
        super(message, cause);
        Document doc = XmlUtils.createDocument();
        Element fault = XmlUtils.createElement(doc, new QName(NAMESPACE_URI, "BaseFault", "wsrf-bf"));
        fault.appendChild(XmlUtils.createElement(doc, new QName(NAMESPACE_URI, "Timestamp", "wsrf-bf"),
                DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat()));
        fault.appendChild(XmlUtils.createElement(doc, new QName(NAMESPACE_URI, "Description", "wsrf-bf"), getReason()));
        setDetail(fault);
    }
}
