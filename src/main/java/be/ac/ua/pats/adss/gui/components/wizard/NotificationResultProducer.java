/*
 * Carries out the subscription once the wizard finishes. It reads the producer EPR, filter,
 * lifetime type and value, and actuator factory from the settings, and turns the lifetime into an
 * absolute Date. It then subscribes through a NotificationSubscriber that runs on
 * MiniSOAPMonitor.executor. A successful subscription is registered in SubscriptionsTablePanel as
 * ACTIVE. If the user asked for WS-RL termination notifications and the publisher has no
 * advertisement subscription yet, a second subscription on the MUWS destruction topic is made and
 * registered separately. The progress handle is first marked busy and then either failed or
 * finished.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;
import be.ac.ua.pats.adss.ws.listener.http.SimpleHttpSoapClient;

import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.muse.util.xml.XsdUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.dm.muws.MuwsConstants;
import org.apache.muse.ws.notification.Filter;
import org.apache.muse.ws.notification.impl.TopicFilter;
import org.apache.muse.ws.notification.remote.NotificationProducerClient;
import org.apache.muse.ws.notification.remote.SubscriptionClient;
import org.netbeans.spi.wizard.DeferredWizardResult;
import org.netbeans.spi.wizard.ResultProgressHandle;

/**
 * Subscription result producer.
 *
 */
public final class NotificationResultProducer extends DeferredWizardResult
{

    /**
     * Blocks on each FutureTask until its subscription returns. If the main subscription fails,
     * the step fails and nothing is added to the table. If the advertisement subscription fails,
     * only a system event is logged and the step still finishes.
     */
    @Override
    public void start(final Map settings, final ResultProgressHandle progress)
    {
        final EndpointReference publisher_epr = (EndpointReference)settings.get(WizardMapEntries.WSA_EPR);
        // Built before any work because the catch block below needs it. It reads publisher_epr's
        // address, so WSA_EPR must be present in the settings.
        final String msg = "<html>Failed to subscribe to the service identified by WS-A EndpointReference '" +
                            publisher_epr.getAddress().toString() + "'.<br><br><ul>" +
                           SubscribeWizardController.EPR_ISSUE +
                           SubscribeWizardController.NW_ISSUE +
                           SubscribeWizardController.TRANSPORT_ISSUE +
                           SubscribeWizardController.SECURITY_ISSUE +
                           SubscribeWizardController.WSN_ISSUE +
                           "</ul><br><br>" +
                           SubscribeWizardController.SOAP_FAULT_LOGGED +
                           "</html>";
        progress.setBusy("Subscription Pending...");

        final Filter filter = (Filter)settings.get(WizardMapEntries.FILTER_OBJECT);
        final String type = (String)settings.get(WizardMapEntries.LT_TYPE);
        final String lifetime = (String)settings.get(WizardMapEntries.LT_VALUE);
        final AbstractActuatorFactory factory = (AbstractActuatorFactory)settings.get(WizardMapEntries.ACTUATOR_FACTORY);
        // Left null when no lifetime value was stored, so that subscribe receives no termination
        // time.
        Date termination = null;

        if (lifetime != null)
        {
            // Any type other than LT_TYPE_DATETIME takes the duration branch below.
            if (WizardMapEntries.LT_TYPE_DATETIME.equals(type))
            {
                try
                {
                    // A ParseException fails the step, so no subscription is requested without the
                    // chosen termination time.
                    termination = XsdUtils.getLocalTime(lifetime);
                }
                catch (ParseException exception)
                {
                    exception.printStackTrace();
                    progress.failed("The entered xsd:dateTime '" + lifetime + "' does not comply to the required syntax", true);
                    return;
                }
            }
            else
            {
                // The duration is counted from the moment the wizard finishes. For example, if
                // getDuration returns 3600000, termination is one hour after the current time.
                long millis = XsdUtils.getDuration(lifetime);

                termination = new Date(new Date().getTime() + millis);
            }
        }

        FutureTask<SubscriptionClient> basic_subscriber = new FutureTask<SubscriptionClient>(
                                            new NotificationSubscriber(publisher_epr, filter, termination));

        // The task runs on the shared executor, while get below blocks this thread until it
        // completes.
        MiniSOAPMonitor.executor.submit(basic_subscriber);

        SubscriptionClient basic_subscription_client = null;
        EndpointReference subscription_epr = null;
        SubscriptionsTablePanel.SubscriptionData wsn_subscription_data = null;

        try
        {
            // FutureTask.get wraps a failure from call in an ExecutionException, which is why the
            // catch prints the cause when there is one.
            basic_subscription_client = basic_subscriber.get();
            subscription_epr = basic_subscription_client.getEndpointReference();
            wsn_subscription_data = new SubscriptionsTablePanel.SubscriptionData(
                                        subscription_epr,
                                        publisher_epr,
                                        filter,
                                        SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.ACTIVE,
                                        basic_subscription_client.getTerminationTime(),
                                        factory);

            // Registered under the new subscription's EPR. The termination time stored is the one
            // the subscription client reports, not necessarily the one requested.
            SubscriptionsTablePanel.addSubscription(subscription_epr, wsn_subscription_data);
        }
        catch (Exception exception)
        {
            progress.failed(msg, true);
            (exception.getCause() != null ? exception.getCause() : exception).printStackTrace();
            return;
        }

        // Check if WS-RL termination listener subscription is enabled.
        if (Boolean.TRUE.equals(settings.get(WizardMapEntries.Notification.WSRL_DESTROY_SELECTED)) &&
                !SubscriptionsTablePanel.hasAdvertisementSubscription(publisher_epr.getAddress()))
        {
            // Stays null if creating the TopicFilter throws; the exception is only printed, and
            // the subscription is still attempted.
            TopicFilter topic = null;

            try
            {
                // MUWS Destruction event for the WS-N subscription WS-Resource
                // encapsulated by the generic subscription WS-Resource of the
                // WS-E or WS-N subscription is retrieved by means of a simple
                // topic filter.
                topic = new TopicFilter(MuwsConstants.ADV_ME_DESTRUCTION_TOPIC);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }

            // A null termination requests the destruction-topic subscription with no termination
            // time.
            FutureTask<SubscriptionClient> adv_subscriber = new FutureTask<SubscriptionClient>(
                                new NotificationSubscriber(publisher_epr, topic, null));

            MiniSOAPMonitor.executor.submit(adv_subscriber);

            try
            {
                EndpointReference adv_subscription_epr = adv_subscriber.get().getEndpointReference();

                // Kept in a separate advertisement table keyed by its own EPR, with a null
                // termination time and a null factory; hasAdvertisementSubscription checks the
                // publisher's address against this table.
                SubscriptionsTablePanel.addAdvertisementSubscription(adv_subscription_epr,
                        new SubscriptionsTablePanel.SubscriptionData(adv_subscription_epr,
                        publisher_epr, topic, SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.ACTIVE, null, null));
            }
            catch (Exception exception)
            {
                // This exception will be logged as a system event.
                MiniSOAPMonitor.logSystemEvent("Could not subscribe for MUWS Advertisement WS-Resource destroy notifications for subscription " + wsn_subscription_data.getID());
                (exception.getCause() != null ? exception.getCause() : exception).printStackTrace();
            }
        }

        // Reached after the main subscription succeeds, whether or not the advertisement
        // subscription worked; no result object is handed back.
        progress.finished(null);
    }

    /**
     * Generic notification subscriber.
     */
    private static final class NotificationSubscriber<T extends SubscriptionClient> implements Callable<T>
    {

        /**
         * The notification producer to subscribe to; its client is created anew on each call.
         */
        private final EndpointReference producer;

        private final Filter filter;

        private final Date termination;

        public NotificationSubscriber(EndpointReference producer, Filter filter, Date termination)
        {
            this.producer = producer;
            this.filter = filter;
            this.termination = termination;
        }

        /**
         * Subscribes MiniSOAPMonitor's own EPR as the consumer. The cast is unchecked because
         * subscribe returns a plain SubscriptionClient, and a SoapFault propagates to the
         * FutureTask.
         */
        @SuppressWarnings("unchecked")
        public T call() throws SoapFault
        {
            // The client is created with an explicit anonymous source address.
            NotificationProducerClient client = new NotificationProducerClient(producer, new EndpointReference(URI.create("http://www.w3.org/2005/08/addressing/role/anonymous")), new SimpleHttpSoapClient());

            return (T)client.subscribe(MiniSOAPMonitor.getEndpointReference(), this.filter, this.termination);
        }
    }
}
