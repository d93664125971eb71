/*
 * Handles incoming WS-Eventing Publish messages. It reads the client identifier from the
 * addressing headers, finds the matching eventing subscription, marks it ACTIVE and passes the
 * wse:Publish element to that subscription's actuator. It returns null because the exchange is
 * one-way.
 */
package be.ac.ua.pats.adss.ws.handlers.wse;

import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.gui.components.wizard.EventingResultProducer;
import be.ac.ua.pats.adss.ws.handlers.MessageHandler;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.MessageHeaders;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Element;

/**
 * Message handler for the WS-Eventing PublishMessage operation.
 * 
 */
public class PublishMessageHandler extends MessageHandler
{	
	/**
	 * Configures the handler to process WS-Eventing PublishMessage messages.
	 */
	public PublishMessageHandler()
	{
		super("http://ws.apache.org/ws/2007/05/eventing-extended/Publish");
	}


	/**
	 * @see be.ac.ua.pats.adss.ws.handlers.MessageHandler#process(Element, MessageHeaders)
	 */
	public Element process(Element body, MessageHeaders headers) throws SoapFault
	{
		try
		{
			// Find respective subscription
			String clientID = XmlUtils.getElementText(headers.toXML(), EventingResultProducer.SUBSCRIPTION_CLIENT_IDENTIFIER);
			// If no subscription matches the identifier and entry is null, the next line throws
			// NullPointerException, which the catch below turns into a SoapFault.
			Map.Entry<EndpointReference, EventingResultProducer.EventingSubscriptionData> entry = SubscriptionsTablePanel.findEventingSubscription(clientID);
			// actuate skips null data and data without an actuator factory. Such a subscription is
			// still marked ACTIVE, but nothing is run.
			EventingResultProducer.EventingSubscriptionData data = entry.getValue();
			
			// Mark as active
			SubscriptionsTablePanel.updateSubscription(entry.getKey(), SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.ACTIVE);
	
			// Actuate
			actuate(data, XmlUtils.getElement(body, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Publish", "wse")));
			
			// Return immediately (1-way MEP)
			return null;
		}
		catch (NullPointerException exception)
		{
			// Any NullPointerException from missing headers, elements or subscription data is
			// printed and then rethrown as a SoapFault, so process only fails with its declared
			// exception type.
			exception.printStackTrace();
			throw new SoapFault(exception);
		}
	}
}
