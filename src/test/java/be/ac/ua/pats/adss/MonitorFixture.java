/*
 * Test support for the GUI tests. frame() starts the monitor once per JVM, finds its window by
 * title, and starts its SOAP listener on a free local port through the Start button. The Swing
 * helpers run work on the event thread and wait for the result, search component trees, and drive
 * popups and renderers. The HTTP helpers build SOAP 1.2 envelopes addressed to the listener and
 * send them. Helpers that need the window call frame() first, so the first call must come from off
 * the event thread.
 */
package be.ac.ua.pats.adss;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.ServerConfigurationPanel;
import be.ac.ua.pats.adss.gui.components.SoapMonitorTable;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.ws.listener.http.SoapHttpListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.*;

/**
 * The monitor, started once per JVM through its own main, its listener started through the System
 * tab's Start button on a free port; helpers to reach its Swing components and its listener.
 */
public final class MonitorFixture {

    public static final String NOTIFY = "http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify";

    /**
     * Set once by frame() while it holds the class lock. It stays null until the monitor window
     * has been found.
     */
    private static JFrame frame;

    private MonitorFixture() {
    }

    public static synchronized JFrame frame() {
        if (frame == null) {
            // waitFor sleeps on the calling thread. On the event thread that would block the very
            // thread that must build the window, so starting from there is refused.
            if (EventQueue.isDispatchThread())
                throw new IllegalStateException("the monitor is started off the event thread, which builds it");
            MiniSOAPMonitor.main(new String[0]);
            // Every showing frame with the monitor's title is checked, and the last match wins.
            waitFor("the monitor window", () -> onEdt(() -> {
                for (Frame f : Frame.getFrames())
                    if (f.isShowing() && "ADSS WS-* RR Tools".equals(f.getTitle()))
                        frame = (JFrame) f;
                return frame != null;
            }));
            // The listener runs before frame() returns for the first time, so listenerUrl and send
            // can rely on it.
            startListener();
        }
        return frame;
    }

    /**
     * This reads the frame field directly, so frame() must already have set it. The port and
     * context path are typed into the fields before Start is clicked.
     */
    public static void startListener() {
        int port = freePort();
        edt(() -> {
            ServerConfigurationPanel.portTextField.setText(Integer.toString(port));
            ServerConfigurationPanel.contextPathTextField.setText("/services/listener");
            button(frame, "Start").doClick();
        });
        waitFor("the listener to run", SoapHttpListener::isRunning);
    }

    public static int freePort() {
        // Port 0 lets the system choose a free port. The socket is closed on return, and only the
        // number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String listenerUrl() {
        frame();
        return "http://127.0.0.1:" + ServerConfigurationPanel.getPort() + ServerConfigurationPanel.getContextPath();
    }

    // ----------------------------------------------------------------------------- Swing

    public static <T> T onEdt(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        // On the event thread the task runs at once, because queuing it and then waiting would
        // block the thread that has to run it. On any other thread the task is queued and get
        // blocks until it is done.
        if (EventQueue.isDispatchThread())
            task.run();
        else
            EventQueue.invokeLater(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // The cause is unwrapped so that callers see the original runtime exception or
            // assertion error, not a wrapper. Checked causes become IllegalStateException.
            if (e.getCause() instanceof RuntimeException r)
                throw r;
            if (e.getCause() instanceof Error error)
                throw error;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void edt(Runnable run) {
        onEdt(() -> {
            run.run();
            return null;
        });
    }

    /** For what may open a modal dialog. */
    public static void later(Runnable run) {
        // This does not wait, because a task that opens a modal dialog does not finish until the
        // dialog closes, and waiting would hang the test.
        EventQueue.invokeLater(run);
    }

    /** Polls every 50 ms, for at most 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 10_000, condition);
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any sleep, so a condition that is already true returns
        // at once. The test fails at the first false check after the deadline.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        // The search is depth-first, and a container is listed before its descendants. The
        // children of a matching container are still searched.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                found.add(type.cast(c));
            if (c instanceof Container child)
                found.addAll(all(child, type, test));
        }
        return found;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = all(root, type, test);
        if (found.isEmpty())
            fail("No " + type.getSimpleName() + " in " + root.getClass().getSimpleName());
        // Returns the first match in that depth-first order.
        return found.get(0);
    }

    public static <T extends Component> T find(Container root, Class<T> type) {
        return find(root, type, c -> true);
    }

    public static AbstractButton button(Container root, String text) {
        // Needs an exact, case-sensitive match on the button text.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Waits for a showing dialog with this title. */
    public static JDialog dialog(String title) {
        // An array holds the result because the lambda cannot assign a local variable. If several
        // dialogs match, the last one wins.
        JDialog[] found = new JDialog[1];
        waitFor("a dialog '" + title + "'", () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle()))
                    found[0] = d;
            return found[0] != null;
        }));
        return found[0];
    }

    public static JTable subscriptionsTable() {
        JFrame f = frame();
        // Finds the first JTable inside the SubscriptionsTablePanel, not the first one in the
        // whole window.
        return onEdt(() -> find(find(f, SubscriptionsTablePanel.class), JTable.class));
    }

    public static JTable monitorTable() {
        JFrame f = frame();
        return onEdt(() -> find(f, SoapMonitorTable.class));
    }

    public static String systemLog() {
        JFrame f = frame();
        // The text area is found by its simple class name.
        return onEdt(() -> find(f, JTextArea.class, a -> a.getClass().getSimpleName().equals("SystemLogTextArea")).getText());
    }

    public static void showTab(String title) {
        JFrame f = frame();
        edt(() -> {
            JTabbedPane tabs = find(f, JTabbedPane.class);
            tabs.setSelectedIndex(tabs.indexOfTab(title));
        });
    }

    /** Right-clicks the component at the point, then clicks the popup menu item (later). */
    public static void popup(JComponent on, Point at, String item) {
        JMenuItem menuItem = onEdt(() -> {
            // Sends a button-3 press with its popup-trigger flag set, so a listener that checks
            // isPopupTrigger on press opens its menu.
            on.dispatchEvent(new MouseEvent(on, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, at.x, at.y, 1, true, MouseEvent.BUTTON3));
            JMenuItem found = null;
            // All windows are searched, since the popup may sit in a window of its own. The last
            // showing item with the text wins.
            for (Window w : Window.getWindows())
                for (JMenuItem i : all(w, JMenuItem.class, i -> i.isShowing() && item.equals(i.getText())))
                    found = i;
            assertNotNull(found, item);
            assertTrue(found.isEnabled(), item + " enabled");
            // The item's parent, the popup, is hidden before the click so that it does not stay
            // open.
            found.getParent().setVisible(false);
            return found;
        });
        // The click is queued and not awaited, because the item's action may open a modal dialog.
        later(menuItem::doClick);
    }

    /** The middle of the first cell of a model row. */
    public static Point cell(JTable table, int modelRow) {
        return onEdt(() -> {
            // The cell rectangle is taken at view column 0. For example, x 0, y 32, width 100,
            // height 16 gives the point (50, 40).
            Rectangle r = table.getCellRect(table.convertRowIndexToView(modelRow), 0, true);
            return new Point(r.x + r.width / 2, r.y + r.height / 2);
        });
    }

    /** What the table's renderer makes of a cell (model row, view column). */
    public static JComponent rendered(JTable table, int modelRow, int column) {
        return onEdt(() -> {
            // Only the row is converted from model to view; the column is used as a view index as
            // given. prepareRenderer applies the same renderer and selection handling that
            // painting uses.
            int row = table.convertRowIndexToView(modelRow);
            return (JComponent) table.prepareRenderer(table.getCellRenderer(row, column), row, column);
        });
    }

    // ----------------------------------------------------------------------------- SOAP / HTTP

    /** A SOAP 1.2 envelope to the listener with wsa:To, Action and MessageID, and the body. */
    public static String envelope(String action, String body) {
        // Each call creates a new random MessageID. The action and body are inserted as they are,
        // without escaping.
        return "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
            + "<s:Header><wsa:To>" + listenerUrl() + "</wsa:To><wsa:Action>" + action + "</wsa:Action><wsa:MessageID>urn:uuid:"
            + UUID.randomUUID() + "</wsa:MessageID></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /** A wsnt:Notify body for the subscription at this address, on topic {urn:test}T. */
    public static String notifyBody(String subscription) {
        return "<wsnt:Notify xmlns:wsnt='http://docs.oasis-open.org/wsn/b-2'><wsnt:NotificationMessage>"
            + "<wsnt:SubscriptionReference><wsa:Address>" + subscription + "</wsa:Address></wsnt:SubscriptionReference>"
            + "<wsnt:Topic xmlns:t='urn:test'>t:T</wsnt:Topic><wsnt:Message><t:v xmlns:t='urn:test'>1</t:v></wsnt:Message>"
            + "</wsnt:NotificationMessage></wsnt:Notify>";
    }

    public record Reply(int code, String body) {
    }

    /** A request to the listener; headers come as name, value pairs. */
    public static Reply send(String method, String contentType, String body, String... headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(listenerUrl()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method);
            if (contentType != null)
                c.setRequestProperty("Content-Type", contentType);
            // The header values come in name, value pairs, so the array must have an even length.
            for (int n = 0; n < headers.length; n += 2)
                c.setRequestProperty(headers[n], headers[n + 1]);
            // Output is enabled only when there is a body, so a request without a body sends none.
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // For codes of 400 and above the error stream is read, and it may be null, in which
            // case the reply body is "".
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new Reply(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Reply post(String action, String body) {
        // The content type is the SOAP 1.2 media type, to match the envelope.
        return send("POST", "application/soap+xml; charset=UTF-8", envelope(action, body));
    }
}
