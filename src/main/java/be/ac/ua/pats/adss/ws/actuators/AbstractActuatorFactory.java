package be.ac.ua.pats.adss.ws.actuators;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.ws.listener.http.SimpleHttpSoapClient;

import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.resource.remote.WsResourceClient;
import org.w3c.dom.Element;

/**
 * Abstract superclass containing all common functionality of actuator factories.
 * 
 */
public abstract class AbstractActuatorFactory
{
	/**
	 * Both fields are final, so each actuator is bound to one subscription and one triggering
	 * payload for its whole life.
	 */
	protected static abstract class AbstractActuator implements Runnable
	{
		protected final SubscriptionsTablePanel.SubscriptionData subscription;
		
		protected final Element payload;

		protected AbstractActuator(SubscriptionsTablePanel.SubscriptionData subscription, Element payload)
		{
			this.subscription = subscription;
			this.payload = payload;
		}
	}
	
	/**
	 * Singleton SOAP client shared by all actuators.
	 */
	private static final SimpleHttpSoapClient soapClient = new SimpleHttpSoapClient();


	
	/**
	 * Returns the Singleton SOAP client.
	 * 
	 * @return Singleton SOAP client.
	 */
	protected static SimpleHttpSoapClient getSoapClient()
	{
		return soapClient;
	}
	
	/**
	 * Returns a configured WS-ResourceClient for the specified target resource.
	 * 
	 * @param epr Target resource.
	 * @return A configured WS-ResourceClient for the specified target resource.
	 */
	protected static WsResourceClient getWsResourceClient(EndpointReference epr)
	{
		// A new client is built on every call, addressed to the given EPR with the monitor's own
		// EPR as sender. All such clients send through the one shared SOAP client.
		return new WsResourceClient(epr, MiniSOAPMonitor.getEndpointReference(), getSoapClient());
	}

	
	/**
	 * Factory method.
	 * 
	 * @param subscription Subscription data of preferred actuation target.
	 * @param payload Incoming notification message to use as a payload.
	 * @return Actuation operation.
	 */
	public abstract Runnable createActuatorInstance(SubscriptionsTablePanel.SubscriptionData subscription, Element payload);
	
	/**
	 * Returns a short description of the actuation operation.
	 * 
	 * @return Short description of the actuation operation.
	 */
	public abstract String getDescription();
}
