package be.ac.ua.pats.adss.ws.handlers.wsn;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.gui.components.wizard.RRCacheFilter;
import be.ac.ua.pats.adss.ws.handlers.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.MessageHeaders;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.dm.muws.MuwsConstants;
import org.apache.muse.ws.dm.muws.events.Component;
import org.apache.muse.ws.dm.muws.events.ManagementEvent;
import org.apache.muse.ws.dm.muws.events.WefConstants;
import org.apache.muse.ws.dm.muws.events.WefFactory;
import org.apache.muse.ws.dm.muws.events.impl.SimpleManagementEvent;
import org.apache.muse.ws.dm.muws.events.impl.SimpleWefFactory;
import org.apache.muse.ws.notification.NotificationMessage;
import org.apache.muse.ws.notification.WsnConstants;
import org.apache.muse.ws.notification.impl.SimpleNotificationMessage;
import org.apache.xerces.impl.dv.util.Base64;
import org.w3c.dom.Element;

/**
 * Message handler for the WS-Notification Notify operation.
 * 
 */
public class NotifyMessageHandler extends MessageHandler
{
	/**
	 * Shared factory for MUWS event parsing.
	 */
	private static final WefFactory factory = new SimpleWefFactory();

	/**
	 * Configures the handler to process WS-Notification Notify operations.
	 */
	public NotifyMessageHandler()
	{
		super("http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify");
	}
	
	
	/**
	 * Counter used to name saved image files.
	 */
	int cntr = 0;
	/**
	 * Notifications whose topic is in this namespace may carry a JPEG image, which is saved to
	 * disk after the status handling.
	 */
	public static final String LS_NAMESPACE_URI = "http://pats.ua.ac.be/adss/ls";

	/**
	 * @see be.ac.ua.pats.adss.ws.handlers.MessageHandler#process(Element, MessageHeaders)
	 */
	public Element process(Element body, MessageHeaders headers) throws SoapFault
	{
		try
		{
			// parse SOAP body (payload)
			Element notify = XmlUtils.getElement(body, WsnConstants.NOTIFY_QNAME);
			
			// parse notification message
			NotificationMessage msg = new SimpleNotificationMessage(
					XmlUtils.getElement(notify, WsnConstants.NOTIFICATION_MSG_QNAME));
			
			// this is the SubscriptionReference of the incoming notification
			EndpointReference subscriptionEPR = msg.getSubscriptionReference();
			
			// Special variant parsing for WS-RF/MUWS ResourceDestroyed notifications
			if (MuwsConstants.ADV_ME_DESTRUCTION_TOPIC.equals(msg.getTopic()))
			{
				// A destruction notification carries a MUWS management event. The address of its
				// source component identifies the publisher.
				Element xml = msg.getMessageContent(WefConstants.MGMT_EVENT_QNAME);
				ManagementEvent event = new SimpleManagementEvent(xml, factory);
				Component component = event.getSource();
				// The first child element of the component address is parsed as the publisher EPR.
				EndpointReference sourceEPR = new EndpointReference(XmlUtils.getFirstElement(component.getAddress().toXML()));
				
				// Update subscription status
				try
				{
					// In case of destruction: also the publisher (but not necessarily the
					// subscription) has been destroyed
					SubscriptionsTablePanel.updateSubscription(sourceEPR, SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.TERMINATED_SRV, null);
					// if still existent, mark subscription as active
					if (subscriptionEPR != null)
					{
						// A destruction notification may arrive with no subscription reference. In
						// that case only the publisher's subscriptions are marked terminated.
						SubscriptionsTablePanel.updateSubscription(subscriptionEPR, SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.ACTIVE, null);
					}
				}
				catch (IllegalStateException exception)
				{
					// A failed status update is reported to the sender as a SoapFault, and no
					// actuation takes place.
					throw new SoapFault(exception);
				}
			}
			else  // Normal case
			{			
				// Optional parsing of RRCacheFilter value
				Element value = msg.getMessageContent(RRCacheFilter.VALUE_QNAME);
				
				// Update subscription status (success)
				try
				{
					// The status update records the cached filter result: null when the message
					// has no RRCacheFilter value, otherwise that value's boolean.
					SubscriptionsTablePanel.updateSubscription(subscriptionEPR, SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.ACTIVE, value==null?null:XmlUtils.getBoolean(value));
				}
				catch (IllegalStateException exception)
				{
					throw new SoapFault(exception);
				}
				
				// Actuate
				actuate(SubscriptionsTablePanel.findSubscription(subscriptionEPR), notify);
			}
			
			// This check runs after either branch. A notification without a topic carries no image.
			if(msg.getTopic() != null && msg.getTopic().getNamespaceURI().equals(LS_NAMESPACE_URI)){
				Element img = msg .getMessageContent(new QName(LS_NAMESPACE_URI, "image"));
				// Only images declared as image/jpeg are saved; any other content type is ignored.
				if (img != null && img.getAttributeNS("http://www.w3.org/2005/05/xmlmime", "contentType").equals("image/jpeg")){
					byte[] imageBytes =Base64.decode(img.getTextContent());
					try {
						// Files go to the working directory as img-1.jpg, img-2.jpg and so on,
						// since the counter is pre-incremented. The counter belongs to this
						// handler instance, so a new instance restarts at img-1.jpg and overwrites
						// it.
						FileOutputStream fos = new FileOutputStream(new File("img-"+ (++cntr)+".jpg"));
						try {
							fos.write(imageBytes);
						} finally {
							fos.close();
						}
					} catch(Exception ex){
						// A failed save is only logged; the notification still gets its response.
						MiniSOAPMonitor.logSystemEvent("failed to save jpeg img from ws-n notification msg "+ headers.getMessageID());
					}
				}
			}
			// pro-forma response
			return XmlUtils.createElement(WsnConstants.NOTIFY_RESPONSE_QNAME);
		}
		catch (NullPointerException exception)
		{
			// A NullPointerException from a missing element or unknown subscription is reported to
			// the sender as a SoapFault.
			exception.printStackTrace();
			throw new SoapFault(exception);
		}
	}
}
