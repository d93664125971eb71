/*
 * End-to-end checks of the running monitor window, with every Swing component read or driven on
 * the event thread through the fixture's edt, onEdt, later and dialog helpers. The frame is shared
 * by all tests, so a test that changes shared state (the listener, the "Unsubscribe upon shutdown"
 * box, colour mappings) puts it back before it ends. Messages are posted to the listener with a
 * unique action and then located in the SOAP monitor table by action and direction through row.
 * Dialogs that open modally are triggered with later and then waited for by title.
 */
package be.ac.ua.pats.adss.gui;

import static be.ac.ua.pats.adss.MonitorFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import be.ac.ua.pats.adss.gui.components.AboutPanel;
import be.ac.ua.pats.adss.gui.components.ColourConfigurationTablePanel;
import be.ac.ua.pats.adss.gui.components.ServerConfigurationPanel;
import be.ac.ua.pats.adss.gui.components.SoapMonitorTable.Direction;
import be.ac.ua.pats.adss.gui.components.URLLabel;
import be.ac.ua.pats.adss.gui.components.wizard.ActuatorClassesList;
import be.ac.ua.pats.adss.ws.actuators.CustomDemoActuatorFactory;
import be.ac.ua.pats.adss.ws.listener.http.SoapHttpListener;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.*;
import java.util.stream.IntStream;

import javax.swing.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MonitorJobsTest {

    /**
     * Makes sure the monitor window exists before any test runs.
     */
    @BeforeAll
    static void monitor() {
        frame();
    }

    @Test
    void job1_mainOpensTheWindowWithItsTabsAndLoadsTheEmbeddedConfiguration() {
        JFrame frame = frame();
        List<String> tabs = onEdt(() -> {
            JTabbedPane pane = find(frame, JTabbedPane.class);
            List<String> titles = new ArrayList<>();
            for (int n = 0; n < pane.getTabCount(); n++)
                titles.add(pane.getTitleAt(n));
            return titles;
        });
        // The titles must match exactly and in this order.
        assertEquals(List.of("SOAP Monitor", "System", "Configuration", "Subscription Management"), tabs);
        assertNotNull(onEdt(() -> find(frame, ServerConfigurationPanel.AboutUsLogoLabel.class).getIcon()));
        assertTrue(systemLog().contains("Initializing system from default configuration file..."));
        // A new ActuatorClassesList lists the registered factory classes in its model; after
        // start-up the demo factory must be among them.
        ActuatorClassesList actuators = new ActuatorClassesList();
        List<Object> classes = new ArrayList<>();
        for (int n = 0; n < actuators.getModel().getSize(); n++)
            classes.add(actuators.getModel().getElementAt(n));
        assertTrue(classes.contains(CustomDemoActuatorFactory.class));
    }

    @Test
    void job2_stopAndStartTheListenerAndResetBadSettings() {
        JFrame frame = frame();
        AbstractButton unsubscribe = onEdt(() -> button(frame, "Unsubscribe upon shutdown"));
        // Unticked so Stop does not first end active subscriptions, which job15 in
        // ShutdownJobsTest shows it does when ticked; the finally block ticks it again.
        edt(() -> unsubscribe.setSelected(false));
        String oldUrl = listenerUrl();
        try {
            edt(() -> button(frame, "Stop").doClick());
            waitFor("the listener to stop", () -> !SoapHttpListener.isRunning() && onEdt(() -> button(frame, "Start").isEnabled()));
            // With the listener stopped, send is expected to throw IllegalStateException.
            assertThrows(IllegalStateException.class, () -> send("GET", null, null));
            // "abc" is not a number and 70000 is above the TCP maximum of 65535; after the action
            // event each must be reset to 8282, and the third argument puts the rejected input
            // into the failure message.
            for (String port : new String[] {"abc", "70000"}) {
                edt(() -> {
                    ServerConfigurationPanel.portTextField.setText(port);
                    ServerConfigurationPanel.portTextField.postActionEvent();
                });
                assertEquals("8282", onEdt(ServerConfigurationPanel.portTextField::getText), port);
            }
            // A path with a space and an empty path are both rejected and reset to
            // /services/listener.
            for (String path : new String[] {"no good", ""}) {
                edt(() -> {
                    ServerConfigurationPanel.contextPathTextField.setText(path);
                    ServerConfigurationPanel.contextPathTextField.postActionEvent();
                });
                assertEquals("/services/listener", onEdt(ServerConfigurationPanel.contextPathTextField::getText), path);
            }
            waitFor("the resets in the System Log", () -> systemLog().contains("Invalid port specified")
                && systemLog().contains("Invalid context path specified"));
            // a port in use: the start fails with its cause, and the settings can be changed again
            try (java.net.ServerSocket busy = new java.net.ServerSocket(0)) {
                edt(() -> {
                    ServerConfigurationPanel.portTextField.setText(Integer.toString(busy.getLocalPort()));
                    button(frame, "Start").doClick();
                });
                waitFor("the failure in the System Log", () -> systemLog().contains("! [java.net.BindException]"));
                // After a failed start the port and path fields stay editable and Start stays
                // enabled, so the settings can be changed and the start retried.
                assertTrue(onEdt(() -> ServerConfigurationPanel.portTextField.isEditable() && ServerConfigurationPanel.contextPathTextField.isEditable()
                    && button(frame, "Start").isEnabled()));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // the subscription wizard opens only while the listener runs
            later(() -> button(frame, "New Subscription...").doClick());
            JDialog warning = dialog("System Warning");
            edt(warning::dispose);
        } finally {
            // Runs even when an assertion fails, so the following tests find the listener running
            // and the box ticked.
            startListener();
            edt(() -> unsubscribe.setSelected(true));
        }
        assertNotEquals(oldUrl, listenerUrl());
        // 405 is HTTP's Method Not Allowed: an answer at all shows the restarted listener is up,
        // and a GET is refused.
        assertEquals(405, send("GET", null, null).code());
        assertTrue(systemLog().contains("HTTP Server started at"));
    }

    @Test
    void job4_everyMessageIsARowWithItsEnvelopeAsTooltip() {
        // The random UUID keeps this test's rows apart from every earlier message in the shared
        // table.
        String action = "urn:test:monitor:" + UUID.randomUUID();
        JTable table = monitorTable();
        List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records for each model change whether it ran on the event thread; a single false fails
        // the last assertion.
        javax.swing.event.TableModelListener listener = e -> onEventThread.add(EventQueue.isDispatchThread());
        edt(() -> table.getModel().addTableModelListener(listener));
        int before = onEdt(() -> monitorTable().getRowCount());
        post(action, "<t:ping xmlns:t='urn:test'>job4</t:ping>");
        // At least two new rows are needed: the incoming request and the fault sent back for it.
        waitFor("the request and its fault in the monitor", () -> onEdt(table::getRowCount) >= before + 2);
        int in = row(table, action, Direction.INCOMING);
        assertNotNull(table.getModel().getValueAt(in, 0));
        assertTrue(rendered(table, in, 0).getToolTipText().contains("job4</t:ping>"));
        // Searches the rows after the request for an outgoing row whose action is the
        // WS-Addressing fault action and whose tooltip envelope names the request's action.
        assertTrue(onEdt(() -> IntStream.range(in + 1, table.getRowCount()).anyMatch(n -> Direction.OUTGOING == table.getValueAt(n, 1)
            && "http://www.w3.org/2005/08/addressing/fault".equals(table.getValueAt(n, 2))
            && rendered(table, n, 2).getToolTipText().contains(action))), "the fault sent back");
        // Without a colour mapping for the action, the row renders white.
        assertEquals(Color.WHITE, rendered(table, in, 1).getBackground());
        edt(() -> table.getModel().removeTableModelListener(listener));
        assertFalse(onEventThread.contains(false), "rows are added on the event thread");
    }

    @Test
    void job5_aColourMappingMadeInItsDialogColoursTheMonitorRowsUntilRemoved() {
        String action = "urn:test:colour:" + UUID.randomUUID();
        Color colour = new Color(255, 200, 0);
        post(action, "<t:ping xmlns:t='urn:test'/>");
        JTable monitor = monitorTable();
        // Polls for the row, then reads its index once it exists.
        waitFor("the monitor row", () -> onEdt(() -> row(monitor, action, Direction.INCOMING) >= 0));
        int logged = onEdt(() -> row(monitor, action, Direction.INCOMING));
        JTable colours = onEdt(() -> find(find(frame(), ColourConfigurationTablePanel.class), JTable.class));
        showTab("Configuration");
        // The mapping dialog is opened from the colour table header's popup, clicked at (5, 5)
        // inside the header.
        popup(colours.getTableHeader(), new Point(5, 5), "New colour mapping...");
        JDialog dialog = dialog("New Colour Mapping...");
        // Chooses the text field whose parent also holds the "WS-A Action:" label, so no other
        // text field in the dialog, such as one inside the colour chooser, is taken.
        JTextField field = onEdt(() -> find(dialog, JTextField.class, f -> !all(f.getParent(), JLabel.class, l -> "WS-A Action:".equals(l.getText())).isEmpty()));
        // Enter with an invalid URI only warns
        edt(() -> field.setText("not a uri"));
        // Enter is queued with later because the validation warning it opens is modal.
        later(field::postActionEvent);
        edt(dialog("Validation Error")::dispose);
        edt(() -> {
            field.setText(action);
            find(dialog, JColorChooser.class).setColor(colour);
            button(dialog, "OK").doClick();
        });
        waitFor("the mapping in the table", () -> colourRow(colours, action) >= 0);
        // The new colour applies to a row logged before the mapping existed.
        assertEquals(colour, rendered(monitor, logged, 0).getBackground());

        popup(colours, cell(colours, colourRow(colours, action)), "Remove colour mapping...");
        waitFor("the mapping to go", () -> colourRow(colours, action) < 0);
        // Once the mapping is gone, the same row renders white again.
        assertEquals(Color.WHITE, rendered(monitor, logged, 0).getBackground());
    }

    @Test
    void job16_clickingTheLogoShowsTheAboutPanel() {
        ServerConfigurationPanel.AboutUsLogoLabel logo = onEdt(() -> find(frame(), ServerConfigurationPanel.AboutUsLogoLabel.class));
        // A synthetic left click at (2, 2) with a click count of 1, queued with later since the
        // About dialog is modal.
        later(() -> logo.dispatchEvent(new MouseEvent(logo, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
        JDialog about = dialog("About...");
        try {
            List<URLLabel> links = onEdt(() -> all(find(about, AboutPanel.class), URLLabel.class, l -> l.getToolTipText() != null));
            // The About panel must show exactly four link labels that carry a tooltip.
            assertEquals(4, links.size());
        } finally {
            edt(about::dispose);
        }
    }

    /** The last model row with this action and direction, or -1. */
    private static int row(JTable table, String action, Direction direction) {
        return onEdt(() -> {
            for (int n = table.getModel().getRowCount() - 1; n >= 0; n--)
                if (action.equals(table.getModel().getValueAt(n, 2)) && direction == table.getModel().getValueAt(n, 1))
                    return n;
            return -1;
        });
    }

    /**
     * Returns the first model row whose column 0 equals the action, or -1 when there is none.
     */
    private static int colourRow(JTable colours, String action) {
        return onEdt(() -> {
            for (int n = 0; n < colours.getModel().getRowCount(); n++)
                if (action.equals(colours.getModel().getValueAt(n, 0)))
                    return n;
            return -1;
        });
    }
}
