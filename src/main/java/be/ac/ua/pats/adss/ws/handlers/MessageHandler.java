package be.ac.ua.pats.adss.ws.handlers;

import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;

import org.apache.muse.ws.addressing.MessageHeaders;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Element;

/**
 * Abstract superclass for all message handler implementations.
 * 
 */
public abstract class MessageHandler
{
	/**
	 * Targeted action.
	 */
	private final String action;
	
	
	/**
	 * Configures the action to target for the request message.
	 * 
	 * @param action Targeted action.
	 */
	protected MessageHandler(String action)
	{
		this.action = action;
	}
	
	/**
	 * Returns the targeted action.
	 * 
	 * @return Targeted action.
	 */
	public String getActionURI()
	{
		return action;
	}


	/**
	 * Processes the request message.
	 * 
	 * @param body The SOAP Body of the incoming request message.
	 * @param headers Addressing headers of the incoming request message.
	 * @return Returns the response message, if any.
	 * @throws SoapFault Re-declare exception.
	 */
	public abstract Element process(Element body, MessageHeaders headers) throws SoapFault;
	
	
	/**
	 * Fires the actuator specified by the given subscription data.
	 * 
	 * @param subscription Subscription data of preferred actuation target.
	 * @param payload Incoming notification message to use as a payload.
	 */
	protected synchronized void actuate(SubscriptionsTablePanel.SubscriptionData subscription, Element payload)
	{
		// A null subscription, or one with no actuator factory, is ignored without any log entry.
		// The notification is still processed, just without actuation.
		if (subscription != null)
		{
			AbstractActuatorFactory factory = subscription.getActuatorFactory();
			if (factory != null)
			{
				// Each actuation runs on a new thread, so this returns before the remote call
				// finishes. The synchronized lock covers only creating and starting the thread.
				new Thread(factory.createActuatorInstance(subscription, payload)).start();
			}
		}
	}
}
