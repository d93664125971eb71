/*
 * Handles WS-Eventing SubscriptionEnd messages. It pulls the SubscriptionManager EPR out of the
 * body and uses it to find the local subscription. It then logs the end using that subscription's
 * client identifier and marks the subscription TERMINATED_SRV, meaning the server ended it. Null
 * is returned, so nothing is sent back as a response body.
 */
package be.ac.ua.pats.adss.ws.handlers.wse;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.gui.components.wizard.EventingResultProducer;
import be.ac.ua.pats.adss.ws.handlers.MessageHandler;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.MessageHeaders;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Element;

/**
 * Message handler for the WS-Eventing SubscriptionEnd operation.
 * 
 */
public class SubscriptionEndMessageHandler extends MessageHandler
{	
	/**
	 * Configures the handler to process WS-Eventing SubscriptionEnd operations.
	 */
	public SubscriptionEndMessageHandler()
	{
		super("http://schemas.xmlsoap.org/ws/2004/08/eventing/SubscriptionEnd");
	}
	
	
	/**
	 * @see be.ac.ua.pats.adss.ws.handlers.MessageHandler#process(Element, MessageHeaders)
	 */
	public Element process(Element body, MessageHeaders headers) throws SoapFault
	{
		try
		{
			// parse SOAP body (payload)
			Element end = XmlUtils.getElement(body, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "SubscriptionEnd", "wse"));
			
			// parse EPR of subscription manager to identify subscription
			EndpointReference mgr = new EndpointReference(XmlUtils.getElement(end, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "SubscriptionManager", "wse")));
			
			// parse reason for termination
			String[] status = XmlUtils.getElementsText(end, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Status"));
			// Only the first Status text is kept. An empty result throws
			// ArrayIndexOutOfBoundsException, which passes straight through the
			// NullPointerException catch below.
			String reason = status[0];
			
			// Identify subscription
			SubscriptionsTablePanel.SubscriptionData subscription = SubscriptionsTablePanel.findSubscription(mgr);
			// The cast requires the subscription registered under this manager EPR to be an
			// eventing subscription. If findSubscription returns null, getIdentifier throws
			// NullPointerException, which is turned into a SoapFault below.
			String clientID = ((EventingResultProducer.EventingSubscriptionData) subscription).getIdentifier();
			
			MiniSOAPMonitor.logSystemEvent("SubscroptionEnd received for WS-E subscription with ClientID '" + clientID + "'.");
			
			// Mark respective subscription as ended
			SubscriptionsTablePanel.updateSubscription(mgr, SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.TERMINATED_SRV);
			
			// Null is returned only after the subscription status has been updated.
			return null;
		}
		catch (NullPointerException exception)
		{
			// A missing SubscriptionEnd or SubscriptionManager element, or an unknown
			// subscription, ends up here. It is printed and rethrown as a SoapFault.
			exception.printStackTrace();
			throw new SoapFault(exception);
		}
	}
}
