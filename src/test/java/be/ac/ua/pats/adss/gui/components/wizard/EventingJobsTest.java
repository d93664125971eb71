/*
 * WS-Eventing flows against the shared StandIn's event source, subscribing through wse and
 * checking both the subscriptions table and the server's own output. The tests cover what an
 * outgoing Subscribe carries, a Publish that passes the XPath filter refreshing the row and
 * running its actuator, and a SubscriptionEnd from the server terminating the row.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import static be.ac.ua.pats.adss.MonitorFixture.*;
import static be.ac.ua.pats.adss.Subscriptions.*;
import static be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import be.ac.ua.pats.adss.StandIn;
import be.ac.ua.pats.adss.gui.components.SoapMonitorTable.Direction;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData;
import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.*;

import org.apache.muse.util.xml.XmlUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class EventingJobsTest {

    /**
     * The WS-Eventing namespace; "/Subscribe" appended to it is the action looked for in the
     * monitor table.
     */
    private static final String EVENTING = "http://schemas.xmlsoap.org/ws/2004/08/eventing";
    private static StandIn server;

    @BeforeAll
    static void start() {
        frame();
        server = StandIn.shared();
    }

    /**
     * An XPath 1.0 message filter matching messages whose stub:Text is 'go', with the stub prefix
     * bound to its namespace.
     */
    private static SecondPageEventing.WsEventingMsgFilter go() {
        return new SecondPageEventing.WsEventingMsgFilter("stub:Text = 'go'", Map.of("stub", "http://stubs.local/ws"),
            "http://www.w3.org/TR/1999/REC-xpath-19991116");
    }

    @Test
    void job8_aPushSubscribeCarriesAFreshIdentifierAndTheSubscriptionLandsInTheTable() {
        int row = wse(go(), null);
        assertEquals("WS-E", cell(row, 2));
        assertEquals("Message Filter", cell(row, 3));
        assertEquals(ACTIVE, status(row));
        // Column 4 holds the expiry date: for PT1H it must lie between 3,500,000 and 3,600,000 ms
        // from now, which leaves 100 seconds for the time the subscribe took.
        long expires = ((Date) cell(row, 4)).getTime() - System.currentTimeMillis();
        assertTrue(expires > 3_500_000 && expires <= 3_600_000, "expires in " + expires);

        JTable monitor = monitorTable();
        // Takes the tooltip of the most recent outgoing Subscribe row, which holds the envelope
        // sent.
        String subscribe = onEdt(() -> {
            for (int n = monitor.getRowCount() - 1; n >= 0; n--)
                if ((EVENTING + "/Subscribe").equals(monitor.getValueAt(n, 2)) && Direction.OUTGOING == monitor.getValueAt(n, 1))
                    return rendered(monitor, n, 0).getToolTipText();
            return null;
        });
        for (String part : new String[] {"DeliveryModes/Push", ":NotifyTo", ":SubscriptionIdentifier>", ":EndTo", ">PT1H</", "stub:Text = 'go'"})
            assertTrue(subscribe.contains(part), part + " in " + subscribe);
        // command returns the output mark, so only the server's listing after it is searched for
        // the filter.
        server.awaitOutput(server.command("list", "Room"), "filter='stub:Text = 'go'' until");
    }

    @Test
    void job10_aPublishRefreshesTheSubscriptionAndRunsItsActuator() throws Exception {
        // The actuator's runnable completes this future with the message it was built for; later
        // completions do not change it.
        CompletableFuture<Element> payload = new CompletableFuture<>();
        AbstractActuatorFactory recorder = new AbstractActuatorFactory() {
            public Runnable createActuatorInstance(SubscriptionData subscription, Element message) {
                return () -> payload.complete(message);
            }

            public String getDescription() {
                return "records the payload";
            }
        };
        int row = wse(go(), recorder);
        Date created = (Date) cell(row, 1);
        // "stop" must not pass the filter: had it run the actuator, the future would hold that
        // message and the ">go<" check would fail.
        server.command("publish stop", "subscription(s) notified");
        server.command("publish go", "subscription(s) notified");
        Element publish = payload.get(10, TimeUnit.SECONDS);
        assertEquals("Publish", publish.getLocalName());
        assertTrue(XmlUtils.toString(publish, false).contains(">go</"));
        // Column 1 holds the time the row was last refreshed; it must move past its creation
        // value.
        waitFor("the refreshed row", () -> ((Date) cell(row, 1)).after(created));
        assertEquals(ACTIVE, status(row));
    }

    @Test
    void job11_aSubscriptionEndTerminatesTheSubscription() {
        int row = wse(null, null);
        // The server ends the subscription, so the row must become server-terminated.
        server.command("end", " ended");
        awaitStatus(row, TERMINATED_SRV);
        waitFor("the System Log", () -> systemLog().contains("SubscroptionEnd received for WS-E subscription with ClientID"));
    }
}
