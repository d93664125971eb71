/*
 * Carries out a WS-Eventing Subscribe as the wizard's final step. start reads the target
 * EndpointReference, filter, lifetime and actuator factory from the wizard settings, runs an
 * EventingSubscriber on MiniSOAPMonitor.executor, blocks until it ends, then reports success or a
 * prepared HTML failure message. The subscriber builds a push-mode Subscribe body whose NotifyTo
 * reference carries a random identifier, and sends it through a shared SimpleHttpSoapClient. It
 * then reads SubscriptionManager and Expires from the reply and registers the subscription with
 * SubscriptionsTablePanel. Any exception thrown inside call marks the wizard as failed.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;
import be.ac.ua.pats.adss.ws.listener.http.SimpleHttpSoapClient;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.xml.namespace.QName;

import org.apache.muse.util.uuid.RandomUuidFactory;
import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.util.xml.XsdUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapClient;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.notification.Filter;
import org.netbeans.spi.wizard.DeferredWizardResult;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class EventingResultProducer extends DeferredWizardResult {
    
    /**
     * Reference-parameter name for the client identifier. WS-Addressing echoes reference
     * parameters as SOAP headers in messages sent to that reference, so notifications carry the
     * identifier back.
     */
    public static final QName SUBSCRIPTION_CLIENT_IDENTIFIER = new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "SubscriptionIdentifier", "wse");

    @Override
    public void start(Map settings, ResultProgressHandle progress) {
        // Must be present: its address is read while building the failure message below.
        EndpointReference epr                             = (EndpointReference) settings.get(WizardMapEntries.WSA_EPR);
        // Built up front so it is ready if the subscription fails; it lists the likely causes as
        // an HTML bullet list.
        String msg                                        = 
                "<html>Failed to subscribe to the service identified by WS-A EndpointReference '" + epr.getAddress().toString() + "'.<br><br>" 
                + "<ul>" 
                + SubscribeWizardController.EPR_ISSUE 
                + SubscribeWizardController.NW_ISSUE
                + SubscribeWizardController.TRANSPORT_ISSUE 
                + SubscribeWizardController.SECURITY_ISSUE 
                + SubscribeWizardController.WSE_ISSUE 
                + "</ul><br><br>"
                + SubscribeWizardController.SOAP_FAULT_LOGGED
                + "</html>";
        progress.setBusy("Subscription Pending...");
        Filter filter                                     = (Filter) settings.get(WizardMapEntries.FILTER_OBJECT);
        // A null lifetime means no Expires element is sent.
        String termination                                = (String) settings.get(WizardMapEntries.LT_VALUE);
        AbstractActuatorFactory factory                   = (AbstractActuatorFactory) settings.get(WizardMapEntries.ACTUATOR_FACTORY);
        // Exceptions thrown by call reach get wrapped in an ExecutionException and fall into the
        // catch below.
        FutureTask<Element> proxy                         = new FutureTask<Element>(new EventingSubscriber(epr, filter, termination, factory));
        MiniSOAPMonitor.executor.submit(proxy);
        try {
            // Blocks the thread running start until the subscription finishes; the returned
            // element itself is not used.
            proxy.get();
            progress.finished(null);
        } catch(Exception exception) {
            // The true flag lets the user navigate back in the wizard after the failure.
            progress.failed(msg, true);
            exception.printStackTrace();
        }                
    }
    
    /**
     * Subscribes to a target WS-Eventing compliant web service.
     *
     * @see Callable#call() 
     */ 
    private final static class EventingSubscriber implements Callable<Element> {
        // The listener EndpointReference is requested at the point where the
        // WS-Eventing Subscribe request is created rather than on construction
        private final static SoapClient client = new SimpleHttpSoapClient();
        private final EndpointReference epr;
        private final Filter filter;
        private final String termination;
        private final AbstractActuatorFactory factory;
        
        /** Creates a new instance of EventingSubscriber */
        public EventingSubscriber(EndpointReference epr, Filter filter, String termination, AbstractActuatorFactory factory) {
            this.epr    = epr;
            this.filter = filter;
            this.termination = termination;
            this.factory = factory;
        }
        
        /**
         * The listener reference is fetched when the request is built, so the current endpoint is
         * used. A SoapFault from send, or any other exception, ends the call before anything is
         * added to the subscriptions table.
         */
        public Element call() throws SoapFault, NullPointerException {
            // Get Eventing listener EndpointReference
            EndpointReference listener = MiniSOAPMonitor.getEndpointReference();
            // Prepare Eventing Subscribe request        
            Document doc               = XmlUtils.createDocument();
            Element body               = XmlUtils.createElement(doc, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Subscribe", "wse"));
            Element delivery           = XmlUtils.createElement(doc, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Delivery", "wse"));
            delivery.setAttribute("Mode", "http://schemas.xmlsoap.org/ws/2004/08/eventing/DeliveryModes/Push");
            // The monitor's own reference, renamed NotifyTo, is where the publisher pushes
            // notifications.
            EndpointReference deliverEPR = new EndpointReference(MiniSOAPMonitor.getEndpointReference(), new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "NotifyTo", "wse"));
            // Random UUID identifying this subscription
            String clientID            = RandomUuidFactory.getInstance().createUUID();
            deliverEPR.addParameter(SUBSCRIPTION_CLIENT_IDENTIFIER, clientID);
            delivery.appendChild(deliverEPR.toXML(doc));
            body.appendChild(delivery);
            // EndTo names the listener reference as the place to report that the subscription has
            // ended.
            body.appendChild(XmlUtils.createElement(doc, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "EndTo", "wse"), listener.toXML(doc)));
            if(termination != null) body.appendChild(XmlUtils.createElement(doc, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Expires", "wse"), termination));
            // Without a filter, no filter element is sent.
            if(filter != null) body.appendChild(filter.toXML(doc));
            // Post WS-Eventing Subscribe request
            Element[] response         = client.send(/*from*/ MiniSOAPMonitor.getEndpointReference(), epr, "http://schemas.xmlsoap.org/ws/2004/08/eventing/Subscribe", new Element[] {body});
            // The first element of the reply is taken as the SubscribeResponse; an empty reply
            // throws here and fails the wizard.
            body                       = response[0];                
            // The SubscriptionManager reference identifies this subscription and is the key used
            // in the subscriptions table.
            EndpointReference mgr      = new EndpointReference(XmlUtils.getElement(body, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "SubscriptionManager", "wse")));            
            // Add subscription data
            String expires             = XmlUtils.getElementText(body, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Expires", "wse"));
            Date terminates            = null;
            // A missing Expires value, or one that fails to parse (which is logged), leaves
            // terminates null.
            if(expires != null) {
                try {
                    terminates         = XsdUtils.getLocalTime(expires);
                } catch(ParseException exception) {
                    MiniSOAPMonitor.logSystemEvent("WS-Eventing SubscribeResponse value reported '" + expires + "' is syntactically invalid - ignoring...");
                    exception.printStackTrace();
                }
            }
            // Recorded as ACTIVE with the generated client identifier, so later messages can be
            // matched to it.
            SubscriptionsTablePanel.addSubscription(mgr, new EventingSubscriptionData(mgr, epr, filter, SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.ACTIVE, terminates, clientID, factory));
            return body;
        }
    }
    
    /**
     * Adds the client identifier sent in the NotifyTo reference to the base subscription data.
     */
    public final static class EventingSubscriptionData extends SubscriptionsTablePanel.SubscriptionData {
        private final String identifier;
        
        /** Creates a new instance of EventingSubscriptionData */
        public EventingSubscriptionData(EndpointReference subscription, EndpointReference publisher,
                Filter filter, SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus status, Date expires, String identifier, AbstractActuatorFactory factory) {
            super(subscription, publisher, filter, status, expires, factory);
            this.identifier    =identifier;
        }
        
        public String getIdentifier() {
            return identifier;
        }
    }
}
