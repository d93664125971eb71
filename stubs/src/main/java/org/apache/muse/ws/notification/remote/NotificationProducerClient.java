/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification.remote;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.util.xml.XsdUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapClient;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.notification.Filter;
import org.apache.muse.ws.notification.WsnConstants;
import org.apache.muse.ws.resource.remote.WsResourceClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A proxy of a remote WS-N notification producer.
 */
public class NotificationProducerClient extends WsResourceClient {

    private final EndpointReference source;

    private final SoapClient soapClient;

    public NotificationProducerClient(EndpointReference destination, EndpointReference source, SoapClient soapClient) {
        super(destination, source, soapClient);
        this.source = source;
        this.soapClient = soapClient;
    }

    /**
     * wsnt:Subscribe with the consumer, the filter (when not null) and the initial termination
     * time (when not null); answers a proxy of the subscription created.
     */
    public SubscriptionClient subscribe(EndpointReference consumer, Filter filter, Date termination) throws SoapFault {
        Document doc = XmlUtils.createDocument();
        Element subscribe = XmlUtils.createElement(doc, WsnConstants.SUBSCRIBE_QNAME);
        subscribe.appendChild(new EndpointReference(consumer, WsnConstants.CONSUMER_QNAME).toXML(doc));
        if (filter != null)
            subscribe.appendChild(filter.toXML(doc));
        if (termination != null) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(termination);
            String time = DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(calendar).toXMLFormat();
            subscribe.appendChild(XmlUtils.createElement(doc, WsnConstants.INITIAL_TERMINATION_TIME_QNAME, time));
        }
        Element reply = invoke(WsnConstants.SUBSCRIBE_URI, subscribe);
        Element reference = XmlUtils.getElement(reply, WsnConstants.SUBSCRIPTION_EPR_QNAME);
        if (reference == null)
            throw new SoapFault("The SubscribeResponse holds no wsnt:SubscriptionReference");
        SubscriptionClient subscription = new SubscriptionClient(new EndpointReference(reference), source, soapClient);
        String time = XmlUtils.getElementText(reply, WsnConstants.TERMINATION_TIME_QNAME);
        try {
            if (time != null && !time.trim().isEmpty())
                subscription.setTerminationTime(XsdUtils.getLocalTime(time));
        } catch (ParseException e) {
            // the subscription exists all the same; its termination time stays unknown
        }
        return subscription;
    }
}
