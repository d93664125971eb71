/*
 * WS-Notification flows against the shared StandIn's producer: a subscription built page by page
 * through the wizard, notifications refreshing and colouring rows, a MUWS destruction event, a
 * notification carrying an image, the actuators, unsubscribing from the row menu and pruning.
 * Notifications are triggered by server commands that change the producer's properties, with
 * temperature alternating above and below 25. Tests share the table and the server, so any that
 * change the server put it back. Prune is ordered last because it removes the terminated rows the
 * other tests leave.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import static be.ac.ua.pats.adss.MonitorFixture.*;
import static be.ac.ua.pats.adss.Subscriptions.*;
import static be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.*;
import static be.ac.ua.pats.adss.gui.components.wizard.WizardPagesTest.LS;
import static be.ac.ua.pats.adss.gui.components.wizard.WizardPagesTest.next;
import static org.junit.jupiter.api.Assertions.*;

import be.ac.ua.pats.adss.StandIn;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData;
import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;
import be.ac.ua.pats.adss.ws.actuators.ChangeResourcePropertyActuatorFactory;
import be.ac.ua.pats.adss.ws.actuators.CustomDemoActuatorFactory;
import be.ac.ua.pats.adss.ws.actuators.WsrlDestroyActuatorFactory;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.*;
import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.*;
import org.apache.muse.ws.notification.WsnConstants;
import org.apache.muse.ws.notification.impl.TopicFilter;
import org.apache.muse.ws.resource.metadata.MetadataDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.netbeans.spi.wizard.PageHost;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/** Prune runs last, as it removes the terminated rows that the other tests leave. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationJobsTest {

    /**
     * Counts the readings so every value set differs from the one before, such as 30.1 and then
     * 10.2.
     */
    private static final AtomicInteger readings = new AtomicInteger();
    private static StandIn server;
    private static String producer;

    @BeforeAll
    static void start() {
        frame();
        server = StandIn.shared();
        producer = server.url(StandIn.PRODUCER);
    }

    private static TopicFilter topic(String name) {
        return new TopicFilter(new QName(LS, name, "ls"));
    }

    /** Sets a new temperature (above 25 when high); returns the output mark before the command. */
    private static int temperature(boolean high) {
        // High sends 30.N and low 10.N, where N comes from the counter, so high always lands above
        // a threshold of 25 and low below it.
        return server.command("set Temperature " + (high ? 30 : 10) + "." + readings.incrementAndGet(), "subscription(s) notified");
    }

    @Test
    void job7_aWsnSubscriptionMadeThroughTheWizardPagesLandsInTheTable() {
        Map<Object, Object> settings = WizardPagesTest.settings();
        FirstPage first = PageHost.build(settings, FirstPage::new);
        // The producer address goes into the first page's text field.
        edt(() -> find(first, JTextField.class).setText(producer));
        // The first page's next step must run without failure, after which the settings record
        // that WSRL destroy is available.
        assertNull(run(next(first, settings)::start, settings));
        assertEquals(Boolean.TRUE, settings.get("wsrl.destroy.enabled"));

        SecondPageNotification second = PageHost.build(settings, () -> new SecondPageNotification(settings));
        edt(() -> {
            // Switches to the topic filter and selects the ls:Temperature row of the topic table
            // the page keeps in the settings.
            button(second, "WS-Topic Filter").doClick();
            JTable topics = (JTable) settings.get("topic.expression.table");
            for (int n = 0; n < topics.getRowCount(); n++)
                if ("ls:Temperature".equals(topics.getValueAt(n, 0)))
                    topics.setRowSelectionInterval(n, n);
        });
        assertNull(run(next(second, settings)::start, settings));
        // The second page's step must have fetched the producer's metadata descriptor into the
        // settings.
        assertInstanceOf(MetadataDescriptor.class, settings.get("rmd.descriptor"));

        ThirdPage third = PageHost.build(settings, () -> new ThirdPage(settings));
        assertSame(WizardPanelNavResult.PROCEED, next(third, settings));
        FourthPage fourth = PageHost.build(settings, () -> new FourthPage(settings));
        edt(() -> {
            button(fourth, "For specific duration").doClick();
            // After choosing a duration, the editable text field found is the lifetime field.
            find(fourth, JTextField.class, JTextField::isEditable).setText("PT1H");
            button(fourth, "Receive subscription WSRL termination notifications").doClick();
        });
        assertSame(WizardPanelNavResult.PROCEED, onEdt(() -> fourth.allowFinish("", settings, null)));

        int row = produce(new NotificationResultProducer()::start, settings);
        // Ticking the WSRL termination option adds a second row, the destruction listener, right
        // after the subscription.
        assertEquals(row + 2, rows(), "the subscription and its destruction listener");
        assertEquals("WS-N", cell(row, 2));
        assertEquals("Topic Filter", cell(row, 3));
        assertEquals(ACTIVE, status(row));
        long expires = ((Date) cell(row, 4)).getTime() - System.currentTimeMillis();
        assertTrue(expires > 3_500_000 && expires <= 3_600_000, "expires in " + expires);
        // The new destruction listener makes the producer's application hold an advertisement
        // subscription.
        assertTrue(SubscriptionsTablePanel.hasAdvertisementSubscription(URI.create(producer)));
        int list = server.command("list", "Room");
        server.awaitOutput(list, "topic=ls:Temperature until");
        // The server must list both the Temperature subscription with its expiry and the
        // destruction topic subscription.
        server.awaitOutput(list, "topic=muwse2:ManageabilityEndpointDestruction");
    }

    @Test
    void job9_aNotifyRefreshesTheRowFlashesItAndAnRrCacheValueColoursIt() {
        temperature(false);
        // The temperature is set low first, so the filter's expression starts out false.
        int row = wsn(producer, new RRCacheFilter("ls:Temperature > 25", Map.of("ls", LS)), null, false);
        assertEquals("RR Cache Filter", cell(row, 3));
        Date created = (Date) cell(row, 1);
        temperature(true);
        // An array lets the lambda record that the row was seen black at least once, a flash,
        // before it settles on the green 153, 255, 153.
        boolean[] flashed = {false};
        waitFor("a flash, then green", () -> {
            Color background = rendered(subscriptionsTable(), row, 1).getBackground();
            flashed[0] |= Color.BLACK.equals(background);
            return flashed[0] && new Color(153, 255, 153).equals(background);
        });
        assertTrue(((Date) cell(row, 1)).after(created));
        assertEquals(ACTIVE, status(row));
        temperature(false);
        // Below 25 the row turns pink, 255, 204, 255.
        waitFor("pink", () -> new Color(255, 204, 255).equals(rendered(subscriptionsTable(), row, 1).getBackground()));
    }

    @Test
    void job9_aMuwsDestructionEventTerminatesTheDestroyedSubscription() {
        // through another host name: an application has one destruction listener at most
        int row = wsn("http://localhost:" + server.port + StandIn.PRODUCER, topic("Occupied"), null, true);
        // Passing true asks for a destruction listener as well, which becomes the next row.
        assertEquals(row + 2, rows(), "the subscription and its destruction listener");
        try {
            server.command("destroy", "destroying the room resource");
            awaitStatus(row, TERMINATED_SRV);
            // Only the subscription is terminated; the destruction listener row stays ACTIVE.
            assertEquals(ACTIVE, status(row + 1));
        } finally {
            // Recreates the room resource so later tests can subscribe to it again.
            server.command("create", "the room resource is up");
        }
    }

    @Test
    void job9_anImageNotificationOnAnLsTopicIsSavedAsJpeg() throws Exception {
        File here = new File("").getAbsoluteFile();
        // Old img-N.jpg files are removed so a match can only come from this run.
        for (File old : here.listFiles((dir, name) -> name.matches("img-\\d+\\.jpg")))
            assertTrue(old.delete());
        wsn(producer, topic("Camera"), null, false);
        File jpeg = new File(here, "camera-test.jpg");
        // Writes an 8 by 8 black JPEG and reads its bytes back as the expected content.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] expected = Files.readAllBytes(jpeg.toPath());
        server.command("image " + jpeg.getAbsolutePath(), "subscription(s) notified");
        // Some img-N.jpg must hold exactly these bytes; a file still being written fails to read
        // or compare and is tried again on the next poll.
        waitFor("img-N.jpg with the image", () -> Arrays.stream(here.listFiles((dir, name) -> name.matches("img-\\d+\\.jpg")))
            .anyMatch(f -> {
                try {
                    return Arrays.equals(expected, Files.readAllBytes(f.toPath()));
                } catch (Exception e) {
                    return false;
                }
            }));
    }

    @Test
    void job12_theWsrlDestroyActuatorDestroysTheSubscription() {
        int row = wsn(producer, topic("Temperature"), new WsrlDestroyActuatorFactory(), false);
        server.awaitOutput(temperature(true), " destroyed");
        // The trailing newline keeps the subscription id in column 0 from matching as a prefix of
        // a longer one.
        waitFor("the actuator's report", () -> systemLog().contains("WSRL Destroy successful for subscription " + cell(row, 0) + "\n"));
    }

    @Test
    void job12_theChangePropertyActuatorUpdatesThePublishersProperty() throws Exception {
        // Resets the property to Off so the actuator's change shows as the transition Off ->
        // Bright.
        server.command("set LightLevel Off", "ls:LightLevel: ");
        AbstractActuatorFactory bright = new ChangeResourcePropertyActuatorFactory(XmlUtils.getDocumentRoot(
            XmlUtils.createDocument("<ls:LightLevel xmlns:ls='" + LS + "'>Bright</ls:LightLevel>")));
        // The factory is built around the element holding the value to set, Bright for
        // ls:LightLevel.
        int row = wsn(producer, topic("Temperature"), bright, false);
        server.awaitOutput(temperature(true), "ls:LightLevel: Off -> Bright");
        waitFor("the actuator's report", () -> systemLog().contains("WSRP Property Update successful for subscription " + cell(row, 0) + "\n"));
    }

    @Test
    void job12_theCustomDemoActuatorChosenOnTheActuationPageRuns() {
        Map<Object, Object> settings = WizardPagesTest.settings();
        ThirdPage page = PageHost.build(settings, () -> new ThirdPage(settings));
        edt(() -> {
            button(page, "Custom Logic").doClick();
            find(page, ActuatorClassesList.class).setSelectedValue(CustomDemoActuatorFactory.class, false);
        });
        // Leaving the actuation page must put an instance of the chosen factory class into the
        // settings.
        assertSame(WizardPanelNavResult.PROCEED, next(page, settings));
        AbstractActuatorFactory demo = (AbstractActuatorFactory) settings.get("actuator.factory");
        assertInstanceOf(CustomDemoActuatorFactory.class, demo);
        int row = wsn(producer, topic("Temperature"), demo, false);
        Date created = (Date) cell(row, 1);
        temperature(false);
        waitFor("the notification", () -> ((Date) cell(row, 1)).after(created));
        // The row has been refreshed, so the actuator had its chance to run; the System Log must
        // not report a failure for it.
        assertFalse(systemLog().contains("Failed to actuate for subscription " + cell(row, 0)));
    }

    @Test
    void job13_unsubscribeFromTheRowMenuEndsWsnAndWseSubscriptions() {
        int wsn = wsn(producer, topic("Occupied"), null, false);
        int wse = wse(null, null);
        // The mark is taken after both subscriptions exist, so only the unsubscribe traffic is
        // matched.
        int mark = server.mark();
        unsubscribe(wsn);
        unsubscribe(wse);
        awaitStatus(wsn, TERMINATED_CL);
        awaitStatus(wse, TERMINATED_CL);
        server.awaitOutput(mark, " destroyed");
        // The WS-N subscription is destroyed and the WS-E one unsubscribed on the server.
        server.awaitOutput(mark, " unsubscribed");

        // a subscription the service no longer knows: the row becomes UNKNOWN, with an error dialog
        EndpointReference gone = new EndpointReference(new EndpointReference(URI.create(server.url(StandIn.WSN_MANAGER))),
            WsnConstants.SUBSCRIPTION_EPR_QNAME);
        SubscriptionsTablePanel.addSubscription(gone, new SubscriptionData(gone, gone, null, ACTIVE, null, null));
        int row = rows() - 1;
        // Closes any error dialog left open earlier, so dialog below finds the one this
        // unsubscribe opens.
        edt(() -> Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof JDialog d
            && "WS-BaseNotification Error".equals(d.getTitle())).forEach(java.awt.Window::dispose));
        unsubscribe(row);
        JDialog error = dialog("WS-BaseNotification Error");
        edt(error::dispose);
        awaitStatus(row, UNKNOWN);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void job14_pruneRemovesTheTerminatedRowsOnly() {
        EndpointReference[] eprs = new EndpointReference[3];
        // Three ACTIVE rows with distinct EPRs; the second then becomes client-terminated and the
        // third server-terminated.
        for (int n = 0; n < 3; n++) {
            eprs[n] = new EndpointReference(URI.create("urn:test:sub:" + n + System.nanoTime()));
            SubscriptionsTablePanel.addSubscription(eprs[n], new SubscriptionData(eprs[n], eprs[n], null, ACTIVE, null, null));
        }
        SubscriptionsTablePanel.updateSubscription(eprs[1], TERMINATED_CL);
        SubscriptionsTablePanel.updateSubscription(eprs[2], TERMINATED_SRV);
        showTab("Subscription Management");
        // Prune must remove both terminated rows and keep the active one.
        edt(() -> button(frame(), "Prune Inactive Subscriptions").doClick());
        assertNotNull(SubscriptionsTablePanel.findSubscription(eprs[0]));
        assertNull(SubscriptionsTablePanel.findSubscription(eprs[1]));
        assertNull(SubscriptionsTablePanel.findSubscription(eprs[2]));
    }

    /**
     * Shows the subscriptions tab and picks Unsubscribe from the popup opened on the row's cell.
     */
    private static void unsubscribe(int row) {
        showTab("Subscription Management");
        JTable table = subscriptionsTable();
        popup(table, cell(table, row), "Unsubscribe");
    }
}
