/*
 * Drives the subscription wizard as a branching sequence. InitialStep shows FirstPage and puts the
 * shared property and topic tables into the settings map. After FirstPage, the specification URI
 * stored under PUBLISH_SUBSCRIBE_SPEC selects either the WS-Eventing or the WS-Notification
 * branch. Each branch has three steps, sharing ThirdPage and FourthPage, and its finish method
 * returns a result producer. Both branch providers are created on first use and then reused. The
 * public string constants are HTML list items and a bold note that describe why a subscription
 * attempt could fail.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import java.util.Map;

import javax.swing.JComponent;

import org.netbeans.spi.wizard.WizardBranchController;
import org.netbeans.spi.wizard.WizardController;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPanelProvider;

/**
 * Main Wizard Controller Branch, for subscribing to WS-* Notification-aware Web Services.
 */
public class SubscribeWizardController extends WizardBranchController {

    /**
     * Both providers are created on first request and then cached, so passing through FirstPage
     * again reuses the same provider instance.
     */
    private EventingSteps eventing = null;
    private NotificationSteps notification = null;

    /**
     * Possible exit causes.
     */
    public static final String EPR_ISSUE = "<li>Either no service is hosted at the given WS-A EndpointReference, or you may have specified invalid reference parameters</li>",
            NW_ISSUE = "<li>The destination is unreachable because of network issues</li>",
            TRANSPORT_ISSUE = "<li>The service is present, but is not exposed over the SOAP/HTTP transport</li>",
            SECURITY_ISSUE = "<li>The target service requires encryption or additional authentication and/or authorization information (WS-Security)</li>",
            WSRESOURCE_ISSUE = "<li>The intended service is available at the given endpoint, but is not a compliant WS-Resource." +
                                "  In this case, please return to the previous step and select the WS-Eventing specification for receiving notifications." +
                                "</li>",
            WSE_ISSUE = "<li>The destination service does not support the WS-Eventing publish and subscribe standard</li>",
            WSN_ISSUE = "<li>The destination service does not support the WS-BaseNotification and/or"+
                        " WS-Topic publish and subscribe standards</li>",
            SOAP_FAULT_LOGGED = "<b>A SoapFault message has been logged in the SOAP Monitor tab for diagnostic purposes.</b>";

    /**
     * Creates a new Wizard Branch Controller.
     */
    public SubscribeWizardController() {
        // The initial provider contains only FirstPage; the remaining steps come from
        // getPanelProviderForStep.
        super(new InitialStep());
    }

    @Override
    protected WizardPanelProvider getPanelProviderForStep(String step, Map collectedData) {
        // The URI is null until FirstPage has stored a specification choice in the collected data.
        final String uri = (String)collectedData.get(WizardMapEntries.PUBLISH_SUBSCRIBE_SPEC);
        // Only the FirstPage step branches. Any other step, a missing URI or an unrecognised URI
        // returns null.
        if(FirstPage.class.getName().equals(step) && uri!=null){
                // The first URI is the WS-Eventing 2004/08 namespace and the second is the
                // WS-BaseNotification namespace.
                if(uri.equals("http://schemas.xmlsoap.org/ws/2004/08/eventing"))
                    return getEventingSteps();
                else if(uri.equals("http://docs.oasis-open.org/wsn/b-2"))
                    return getNotificationSteps();
        }
        return null;
    }

    private WizardPanelProvider getEventingSteps(){
        if(eventing == null)
            eventing = new EventingSteps();
        return eventing;
    }

    private WizardPanelProvider getNotificationSteps(){
        if(notification == null)
            notification = new NotificationSteps();
        return notification;
    }

    private static final class InitialStep extends WizardPanelProvider {

        public InitialStep(){
            super("New WS-* Subscription...", FirstPage.class.getName(), FirstPage.getDescription());
        }

        @Override
        protected JComponent createPanel(WizardController controller, String id, Map settings) {
            // Each table is created only when its key is absent, so building this panel again
            // keeps the existing tables and their contents. RP_TABLE and CACHE_TABLE receive two
            // separate ResourcePropertiesTable instances.
            if(settings.get(WizardMapEntries.Notification.RP_TABLE) == null)
                settings.put(WizardMapEntries.Notification.RP_TABLE, new ResourcePropertiesTable());
            
            if(settings.get(WizardMapEntries.Notification.TOPIC_TABLE) == null)
                settings.put(WizardMapEntries.Notification.TOPIC_TABLE, new TopicExpressionTable());

            if(settings.get(WizardMapEntries.Notification.CACHE_TABLE) == null)
                settings.put(WizardMapEntries.Notification.CACHE_TABLE, new ResourcePropertiesTable());

            // The provider has a single step, so only index 0 is valid and any other id throws.
            switch(indexOfStep(id))
            {
                case 0: return new FirstPage();
                default: throw new IllegalArgumentException(id);
            }
        }

    }

    private static final class EventingSteps extends WizardPanelProvider {

        public EventingSteps(){
            // Step ids are the page class names, and the descriptions come from each page's static
            // getDescription, so ids and titles stay aligned by position.
            super("New WS-Eventing Subscription...",
                    new String[]{SecondPageEventing.class.getName(), ThirdPage.class.getName(), FourthPage.class.getName()},
                    new String[]{SecondPageEventing.getDescription(), ThirdPage.getDescription(), FourthPage.getDescription()});
        }
        
        @Override
        protected JComponent createPanel(WizardController controller, String id, Map collectedData) {
            switch(indexOfStep(id))
            {
                case 0: return new SecondPageEventing();
                // The later pages receive the collected data map, which gives them the values and
                // tables stored by earlier steps.
                case 1: return new ThirdPage(collectedData);
                case 2: return new FourthPage(collectedData);
                default: throw new IllegalArgumentException(id);
            }
        }

        @Override
        protected Object finish(Map settings) throws WizardException {
            // finish returns a new producer object instead of a finished result, and it does not
            // read the settings map here.
            return new EventingResultProducer();
        }
    }

    private static final class NotificationSteps extends WizardPanelProvider {

        public NotificationSteps(){
            super("New WS-Notification Subscription...",
                    new String[]{SecondPageNotification.class.getName(), ThirdPage.class.getName(), FourthPage.class.getName()},
                    new String[]{SecondPageNotification.getDescription(), ThirdPage.getDescription(), FourthPage.getDescription()});
        }

        @Override
        protected JComponent createPanel(WizardController controller, String id, Map collectedData) {
            switch(indexOfStep(id))
            {
                // Unlike SecondPageEventing, the notification filter page is built with the
                // collected data, so it can use the tables that InitialStep put into the map.
                case 0: return new SecondPageNotification(collectedData);
                case 1: return new ThirdPage(collectedData);
                case 2: return new FourthPage(collectedData);
                default: throw new IllegalArgumentException(id);
            }
        }

        @Override
        protected Object finish(Map settings) throws WizardException {
            // Each finish call returns a new NotificationResultProducer, and the settings map is
            // not read here.
            return new NotificationResultProducer();
        }
    }

}
