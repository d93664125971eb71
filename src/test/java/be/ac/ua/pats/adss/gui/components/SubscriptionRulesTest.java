/*
 * Rules of the subscriptions table, colour mappings and actuator list, tested by calling the
 * static panel methods directly rather than through the window. Rows are added with fresh urn
 * EPRs, so they never clash with rows other tests leave in the shared table. Covered are the
 * allowed status changes, the single destruction-event advertisement subscription per application,
 * how colour mappings are stored or refused, and which classes the actuator list accepts.
 */
package be.ac.ua.pats.adss.gui.components;

import static be.ac.ua.pats.adss.MonitorFixture.*;
import static be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus;
import be.ac.ua.pats.adss.gui.components.wizard.ActuatorClassesList;
import be.ac.ua.pats.adss.ws.actuators.WsrlDestroyActuatorFactory;

import java.awt.Color;
import java.net.URI;
import java.util.*;

import javax.swing.*;
import javax.xml.namespace.QName;

import org.apache.muse.ws.addressing.*;
import org.apache.muse.ws.dm.muws.MuwsConstants;
import org.apache.muse.ws.notification.Filter;
import org.apache.muse.ws.notification.impl.TopicFilter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SubscriptionRulesTest {

    /**
     * The destruction topic filter, the only one addAdvertisementSubscription accepts.
     */
    private static final Filter DESTRUCTION = new TopicFilter(MuwsConstants.ADV_ME_DESTRUCTION_TOPIC);

    @BeforeAll
    static void monitor() {
        frame();
    }

    private static EndpointReference epr(String address) {
        return new EndpointReference(URI.create(address));
    }

    /** Adds a row for a new subscription (plain EPR, so Unsubscribe leaves it alone); returns its EPR. */
    private static EndpointReference add(Filter filter, SubscriptionStatus status) {
        // A random UUID keeps each EPR unique in the shared table.
        EndpointReference epr = epr("urn:test:sub:" + UUID.randomUUID());
        // The same EPR is used as the table key and for both references in the row data.
        SubscriptionsTablePanel.addSubscription(epr, new SubscriptionData(epr, epr, filter, status, null, null));
        return epr;
    }

    @Test
    void updateSubscriptionRefusesReactivationAndIgnoresWhatItNeedNotDo() {
        // A null EPR throws NullPointerException, while an EPR with no row is ignored without
        // error.
        assertThrows(NullPointerException.class, () -> SubscriptionsTablePanel.updateSubscription(null, ACTIVE));
        SubscriptionsTablePanel.updateSubscription(epr("urn:test:unknown"), TERMINATED_SRV);

        EndpointReference unknown = add(null, UNKNOWN);
        // A row in UNKNOWN may not be made ACTIVE.
        assertThrows(IllegalStateException.class, () -> SubscriptionsTablePanel.updateSubscription(unknown, ACTIVE));

        EndpointReference ended = add(null, ACTIVE);
        SubscriptionsTablePanel.updateSubscription(ended, TERMINATED_CL);
        // Once TERMINATED_CL, a later TERMINATED_SRV is ignored and the status stays
        // TERMINATED_CL, while a move back to UNKNOWN throws.
        SubscriptionsTablePanel.updateSubscription(ended, TERMINATED_SRV);
        assertEquals(TERMINATED_CL, SubscriptionsTablePanel.findSubscription(ended).getStatus());
        assertThrows(IllegalStateException.class, () -> SubscriptionsTablePanel.updateSubscription(ended, UNKNOWN));

        EndpointReference plain = add(null, UNKNOWN);
        // The three-argument form with true throws for this plain row and leaves both its status
        // and its value unchanged.
        assertThrows(IllegalStateException.class, () -> SubscriptionsTablePanel.updateSubscription(plain, UNKNOWN, true));
        assertEquals(UNKNOWN, SubscriptionsTablePanel.findSubscription(plain).getStatus());
        assertNull(SubscriptionsTablePanel.findSubscription(plain).getValue());
    }

    @Test
    void advertisementSubscriptionsAreOnePerApplicationAndOnlyForDestructionEvents() {
        // A random host name per run keeps this application apart from any other in the shared
        // table.
        String app = "http://adv-" + UUID.randomUUID() + ":8080/app";
        EndpointReference publisher = epr(app + "/services/Publisher");
        EndpointReference first = epr(app + "/services/SubscriptionManager?1");
        // A destruction filter through addSubscription throws IllegalStateException; any other
        // filter through addAdvertisementSubscription throws IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> add(DESTRUCTION, ACTIVE));
        assertThrows(IllegalArgumentException.class, () -> SubscriptionsTablePanel.addAdvertisementSubscription(first,
            new SubscriptionData(first, publisher, new TopicFilter(new QName("urn:test", "T")), ACTIVE, null, null)));
        assertFalse(SubscriptionsTablePanel.hasAdvertisementSubscription(publisher.getAddress()));

        SubscriptionsTablePanel.addAdvertisementSubscription(first, new SubscriptionData(first, publisher, DESTRUCTION, ACTIVE, null, null));
        // The application is matched on scheme, host and port: another path on host and port 8080
        // matches, while the same host without the port does not.
        assertTrue(SubscriptionsTablePanel.hasAdvertisementSubscription(URI.create(app + "/services/Other")));
        assertFalse(SubscriptionsTablePanel.hasAdvertisementSubscription(URI.create(app.replace(":8080", "") + "/services/Other")));
        EndpointReference second = epr(app + "/services/SubscriptionManager?2");
        // A second advertisement subscription for the same application is refused.
        assertThrows(IllegalStateException.class, () -> SubscriptionsTablePanel.addAdvertisementSubscription(second,
            new SubscriptionData(second, publisher, DESTRUCTION, ACTIVE, null, null)));
        // The EPR already holding the advertisement subscription cannot be added again as a plain
        // subscription.
        assertThrows(IllegalArgumentException.class, () -> SubscriptionsTablePanel.addSubscription(first,
            new SubscriptionData(first, publisher, null, ACTIVE, null, null)));

        SubscriptionsTablePanel.updateSubscription(first, TERMINATED_CL);
        // Once the row is terminated and pruned, the application has no advertisement subscription
        // left.
        edt(() -> button(frame(), "Prune Inactive Subscriptions").doClick());
        assertFalse(SubscriptionsTablePanel.hasAdvertisementSubscription(publisher.getAddress()));
    }

    @Test
    void colourMappingsAreReplacedNeverStoredWhiteAndNeedAUriAction() {
        String action = "urn:test:rule:" + UUID.randomUUID();
        // Mapping an action to white stores nothing.
        ColourConfigurationTablePanel.registerActionColour(action, Color.WHITE);
        assertFalse(ColourConfigurationTablePanel.getColourMappings().containsKey(action));
        ColourConfigurationTablePanel.registerActionColour(action, Color.RED);
        // A second mapping for the same action replaces the first, so blue is what remains.
        ColourConfigurationTablePanel.registerActionColour(action, Color.BLUE);
        assertEquals(Color.BLUE, ColourConfigurationTablePanel.getColourMapping(action));
        ColourConfigurationTablePanel.registerActionColour(action, Color.WHITE);
        // An action that is not a URI is refused, and the refusal shows up in the System Log.
        ColourConfigurationTablePanel.registerActionColour("not a uri", Color.RED);
        assertFalse(ColourConfigurationTablePanel.getColourMappings().containsKey("not a uri"));
        waitFor("the refusal in the System Log", () -> systemLog().contains("with action not a uri was refused"));
    }

    @Test
    void onlyActuatorFactoriesAreListedAndEachOnce() {
        // String is not an actuator factory and is left out; the factory is registered twice but
        // must be listed once.
        ActuatorClassesList.registerActuatorClass(String.class);
        ActuatorClassesList.registerActuatorClass(WsrlDestroyActuatorFactory.class);
        ActuatorClassesList.registerActuatorClass(WsrlDestroyActuatorFactory.class);
        ListModel<?> model = new ActuatorClassesList().getModel();
        int factories = 0;
        for (int n = 0; n < model.getSize(); n++) {
            assertNotEquals(String.class, model.getElementAt(n));
            factories += model.getElementAt(n) == WsrlDestroyActuatorFactory.class ? 1 : 0;
        }
        assertEquals(1, factories);
    }
}
