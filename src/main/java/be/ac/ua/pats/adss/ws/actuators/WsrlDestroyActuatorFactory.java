/*
 * Builds actuators that, once started on their own thread by MessageHandler.actuate, send a
 * WS-ResourceLifetime Destroy request for a subscription and log the outcome to MiniSOAPMonitor.
 * The factory holds no state, so each createActuatorInstance call just wraps the given
 * subscription and payload in a new Runnable.
 */
package be.ac.ua.pats.adss.ws.actuators;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;

import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Element;

/**
 * WS-ResourceLifetime immediate destruction actuator factory.
 * 
 */
public class WsrlDestroyActuatorFactory extends AbstractActuatorFactory
{		
	/**
	 * @see be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory#createActuatorInstance(SubscriptionsTablePanel.SubscriptionData, Element)
	 */
	@Override
	public Runnable createActuatorInstance(SubscriptionsTablePanel.SubscriptionData subscription, Element payload)
	{
		return new WsrlDestroyActuator(subscription, payload);
	}

	/**
	 * @see be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory#getDescription()
	 */
	@Override
	public String getDescription()
	{
		return "WSRL Immediate Destruction";
	}


	/**
	 * Operation to actually send a WS-Resource Lifetime Destroy request,
	 * targeting the subscription EPR.
	 * 
	 */
	private final class WsrlDestroyActuator extends AbstractActuator
	{
		protected WsrlDestroyActuator(SubscriptionsTablePanel.SubscriptionData subscription, Element payload)
		{
			super(subscription, payload);
		}

		@Override
		public void run()
		{
			try
			{
				// The target is the subscription EPR, not the publisher EPR, so the subscription
				// resource is destroyed. A fresh WsResourceClient is built on every run, sharing
				// the single SOAP client.
				getWsResourceClient(subscription.getSubscriptionEPR()).destroy();
				MiniSOAPMonitor.logSystemEvent("WSRL Destroy successful for subscription " + subscription.getID());
			}
			catch (SoapFault exception)
			{
				exception.printStackTrace();
				// The fault is only printed and logged, not rethrown, so the actuator thread
				// simply ends.
				MiniSOAPMonitor.logSystemEvent("Failed to actuate for subscription " + subscription.getID() + "' [" + exception.getClass().getName() + ']');
			}
		}
	}
}
