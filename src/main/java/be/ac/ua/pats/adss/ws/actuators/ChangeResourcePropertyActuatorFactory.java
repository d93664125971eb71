package be.ac.ua.pats.adss.ws.actuators;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.w3c.dom.Element;

/**
 * WS-Resource Property set/update actuator factory.
 * 
 */
public class ChangeResourcePropertyActuatorFactory extends AbstractActuatorFactory
{		
    /**
     * Qualified name of resource property to change.
     */
	private final QName resourceProperty;
	
	/**
	 * New resource property value.
	 */
	private final Element value;

	
	
	/**
	 * Configures the to-be targeted WS-Resource property.
	 * 
	 * @param rp WS-Resource property.
	 */
	public ChangeResourcePropertyActuatorFactory(Element rp)
	{
		// The element's own qualified name is used as the property name. The same element is also
		// the new value, so one element configures both.
		this.resourceProperty = XmlUtils.getElementQName(rp);
		this.value = rp;
	}



	/**
	 * @see be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory#createActuatorInstance(SubscriptionsTablePanel.SubscriptionData, Element)
	 */
	@Override
	public Runnable createActuatorInstance(SubscriptionsTablePanel.SubscriptionData subscription, Element payload)
	{
		return new ChangeResourcePropertyActuator(subscription, payload);
	}

	/**
	 * @see be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory#getDescription()
	 */
	@Override
	public String getDescription()
	{
		// The description embeds the serialized value element after a blank line, so it can span
		// several lines.
		return "WSRP Set/Update Resource Property:\n\n" + XmlUtils.toString(value, false, true);
	}



	/**
	 * Operation to actually send a request to the WS-Resource property provider
	 * to set the targeted property to the appropriate value.
	 * 
	 */
	private final class ChangeResourcePropertyActuator extends AbstractActuator
	{
		protected ChangeResourcePropertyActuator(SubscriptionsTablePanel.SubscriptionData subscription, Element payload)
		{
			super(subscription, payload);
		}

		@Override
		public void run()
		{
			try
			{
				// The update goes to the publisher EPR, not the subscription EPR. It always sends
				// the value fixed when the factory was built, whatever notification triggered it.
				getWsResourceClient(subscription.getPublisherEPR()).updateResourceProperty(resourceProperty, new Element[]{value});
				MiniSOAPMonitor.logSystemEvent("WSRP Property Update successful for subscription " + subscription.getID());
			}
			catch (SoapFault exception)
			{
				// Only SoapFault is caught, and it is logged rather than rethrown. This runs on
				// its own thread, started by MessageHandler.actuate, so there is no caller to
				// receive it.
				exception.printStackTrace();
				MiniSOAPMonitor.logSystemEvent("Failed to actuate for subscription " + subscription.getID() + " [" + exception.getClass().getName() + ']');
			}
		}
	}
}
