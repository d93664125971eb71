package be.ac.ua.pats.adss.ws.actuators;

import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;

import org.w3c.dom.Element;

/**
 * EMPTY sample actuator factory for adding your custom actuators.
 * 
 */
public class CustomDemoActuatorFactory extends AbstractActuatorFactory
{
	/**
	 * @see be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory#createActuatorInstance(SubscriptionsTablePanel.SubscriptionData, Element)
	 */
	@Override
	public Runnable createActuatorInstance(SubscriptionsTablePanel.SubscriptionData subscription, Element payload)
	{
		// Returns a fresh Runnable that does nothing, so each actuation still starts a thread that
		// ends at once.
		return new Runnable()
		{
			public void run()
			{
				// your custom behaviour goes here (e.g. calling a remote method)
			}
		};
	}

	/**
	 * @see be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory#getDescription()
	 */
	@Override
	public String getDescription()
	{
		// Return a human-readable description of your custom actuator
		return "Empty demo actuation factory";
	}
}
