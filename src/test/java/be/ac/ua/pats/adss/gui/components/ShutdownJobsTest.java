/*
 * Tests around stopping, restarting and reconfiguring the monitor. Stopping with "Unsubscribe upon
 * shutdown" ticked must end both kinds of active subscription before the listener goes down.
 * Settings saved on close by one MonitorChild process must be read back by the next in the same
 * directory. A config.xml in the working directory must be layered over the embedded configuration
 * and give way again once deleted and reinitialised. Each test restores what it changes, as the
 * frame is shared.
 */
package be.ac.ua.pats.adss.gui.components;

import static be.ac.ua.pats.adss.MonitorFixture.*;
import static be.ac.ua.pats.adss.Subscriptions.*;
import static be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus.TERMINATED_CL;
import static org.junit.jupiter.api.Assertions.*;

import be.ac.ua.pats.adss.MonitorChild;
import be.ac.ua.pats.adss.StandIn;
import be.ac.ua.pats.adss.ws.listener.http.SoapHttpListener;

import java.io.File;
import java.nio.file.Files;

import javax.xml.namespace.QName;

import org.apache.muse.ws.notification.impl.TopicFilter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShutdownJobsTest {

    @BeforeAll
    static void monitor() {
        frame();
    }

    @Test
    void job15_stopUnsubscribesTheActiveSubscriptionsFirst() {
        StandIn server = StandIn.shared();
        // A WS-E subscription with no filter and no actuator.
        int wse = wse(null, null);
        int wsn = wsn(server.url(StandIn.PRODUCER), new TopicFilter(new QName("http://pats.ua.ac.be/adss/ls", "Occupied")), null, false);
        // The mark is taken after subscribing, so the waits below only match server output that
        // comes from the stop onward.
        int mark = server.mark();
        // Precondition: the box must be ticked, otherwise Stop would leave the subscriptions
        // alone.
        assertTrue(onEdt(() -> button(frame(), "Unsubscribe upon shutdown").isSelected()));
        edt(() -> button(frame(), "Stop").doClick());
        try {
            waitFor("the listener to stop", () -> !SoapHttpListener.isRunning() && onEdt(() -> button(frame(), "Start").isEnabled()));
            awaitStatus(wse, TERMINATED_CL);
            awaitStatus(wsn, TERMINATED_CL);
            // Both rows end client-terminated, and the server must report one unsubscribe and one
            // destroy.
            server.awaitOutput(mark, " unsubscribed");
            server.awaitOutput(mark, " destroyed");
        } finally {
            startListener();
        }
    }

    @Test
    void job6_settingsAreSavedOnCloseAndReadBackAtTheNextStart() throws Exception {
        File dir = new File("settings-run").getAbsoluteFile();
        File config = new File(dir, "config.xml");
        dir.mkdirs();
        // Deleting the file makes the first child start from the embedded defaults.
        config.delete();
        String action = "urn:test:saved";
        // getRGB packs the colour as an ARGB int, written here as a decimal string.
        String colour = Integer.toString(new java.awt.Color(10, 120, 200).getRGB());
        try (StandIn first = new StandIn(0, dir, MonitorChild.class.getName(), action, "save", "8383", "/saved/path", colour)) {
            assertEquals(0, first.exitCode());
            // colour=-1 is Color.WHITE.getRGB(), the packed 0xFFFFFFFF, reported for an action
            // without a mapping.
            first.awaitOutput(0, "started port=8282 path=/services/listener colour=-1");
        }
        String saved = Files.readString(config.toPath());
        for (String part : new String[] {">8383<", ">/saved/path<", ">" + action + "<", ">" + colour + "<"})
            assertTrue(saved.contains(part), part + " in " + saved);
        try (StandIn next = new StandIn(0, dir, MonitorChild.class.getName(), action, "discard")) {
            assertEquals(0, next.exitCode());
            // The second child must start with the port, path and colour the first one saved.
            next.awaitOutput(0, "started port=8383 path=/saved/path colour=" + colour);
        }
        // Run with "discard", the child deletes the file on close.
        assertFalse(config.exists(), "unticked, the file is deleted");
    }

    @Test
    void configXmlInTheWorkingDirectoryIsLoadedAfterTheEmbeddedOne() throws Exception {
        ServerConfigurationPanel panel = onEdt(() -> find(frame(), ServerConfigurationPanel.class));
        File config = new File("config.xml");
        String port = onEdt(ServerConfigurationPanel.portTextField::getText);
        // the file gives the Notify action another handler: it wins over the embedded one
        Files.writeString(config.toPath(), "<adss:configuration xmlns:adss='http://pats.ua.ac.be/adss/' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
            + "<adss:soap-monitor><adss:message-handler><adss:class>be.ac.ua.pats.adss.ws.handlers.wse.SubscriptionEndMessageHandler</adss:class>"
            + "<wsa:Action>" + NOTIFY + "</wsa:Action></adss:message-handler></adss:soap-monitor></adss:configuration>");
        try {
            // Reloads the configuration so the file in the working directory is read.
            panel.initialize();
            // 500 shows that the file's handler now serves the Notify action.
            assertEquals(500, post(NOTIFY, notifyBody("urn:test:nobody")).code());
            // The port is not in the file, so the value from before must survive the reload.
            assertEquals(port, onEdt(ServerConfigurationPanel.portTextField::getText), "what the file does not name stays");
            waitFor("the System Log", () -> systemLog().contains("External configuration file found"));
        } finally {
            // The file is deleted and the configuration reloaded even if an assertion failed, so
            // later tests see only the embedded setup.
            assertTrue(config.delete());
            panel.initialize();
        }
        // 200 shows the embedded Notify handler is back.
        assertEquals(200, post(NOTIFY, notifyBody("urn:test:nobody")).code());
    }
}
