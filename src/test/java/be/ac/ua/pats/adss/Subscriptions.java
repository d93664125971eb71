/*
 * Helpers that run the wizard's result producers directly with a prepared settings map and then
 * read the new subscription rows back from the monitor's subscriptions table. wsn and wse build
 * the shared settings (endpoint reference, filter, actuator), add their own keys and hand them to
 * produce. produce runs the producer synchronously through run, waits until the table has grown
 * and returns the index the new row took. Every table read goes through onEdt, so the Swing model
 * is only touched on the event thread.
 */
package be.ac.ua.pats.adss;

import static be.ac.ua.pats.adss.MonitorFixture.onEdt;
import static be.ac.ua.pats.adss.MonitorFixture.subscriptionsTable;
import static be.ac.ua.pats.adss.MonitorFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertNull;

import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel.SubscriptionData.SubscriptionStatus;
import be.ac.ua.pats.adss.gui.components.wizard.EventingResultProducer;
import be.ac.ua.pats.adss.gui.components.wizard.NotificationResultProducer;
import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;

import java.net.URI;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.apache.muse.ws.addressing.*;
import org.apache.muse.ws.notification.Filter;
import org.netbeans.spi.wizard.ResultProgressHandle;

/** Subscriptions made through the result producers the wizard ends in, and their table rows. */
public final class Subscriptions {

    private Subscriptions() {
    }

    /** Runs a deferred computation as the wizard does: null when it finished, else its failure message. */
    public static String run(BiConsumer<Map<Object, Object>, ResultProgressHandle> start, Map<Object, Object> settings) {
        // The future is only completed from inside the handle's callbacks, so run sees an outcome
        // only if start reports one before it returns.
        CompletableFuture<String> result = new CompletableFuture<>();
        start.accept(settings, new ResultProgressHandle() {
            public void setBusy(String text) {
            }

            public void finished(Object answer) {
                result.complete(null);
            }

            public void failed(String message, boolean canGoBack) {
                result.complete(message);
            }
        });
        // getNow does not block: if start returns before calling finished or failed, this fixed
        // message is returned, and produce's assertNull then fails.
        return result.getNow("start returned without an outcome");
    }

    /** A WS-N subscription to the producer at this address; returns its row. */
    public static int wsn(String producer, Filter filter, AbstractActuatorFactory actuator, boolean destructionListener) {
        Map<Object, Object> settings = settings(producer, filter, actuator);
        settings.put("wsrl.destroy.selected", destructionListener);
        return produce(new NotificationResultProducer()::start, settings);
    }

    /** A WS-E subscription to the stand-in's event source for an hour; returns its row. */
    public static int wse(Filter filter, AbstractActuatorFactory actuator) {
        Map<Object, Object> settings = settings(StandIn.shared().url(StandIn.WSE_SOURCE), filter, actuator);
        // PT1H is the ISO 8601 duration of one hour, the lifetime this WS-E subscription asks for.
        settings.put("subscription.lifetime.value", "PT1H");
        return produce(new EventingResultProducer()::start, settings);
    }

    /**
     * Builds the keys both producers read: the target address wrapped as an EndpointReference, the
     * filter and the actuator factory, either of which may be null.
     */
    private static Map<Object, Object> settings(String address, Filter filter, AbstractActuatorFactory actuator) {
        Map<Object, Object> settings = new HashMap<>();
        settings.put("endpoint.reference", new EndpointReference(URI.create(address)));
        settings.put("filter.class", filter);
        settings.put("actuator.factory", actuator);
        return settings;
    }

    public static int produce(BiConsumer<Map<Object, Object>, ResultProgressHandle> start, Map<Object, Object> settings) {
        // The count is read before the producer runs, so with rows appended at the end the new
        // row's index equals the old count; with 4 rows, the new one is row 4. A row added by
        // anything else meanwhile would shift this.
        int row = rows();
        assertNull(run(start, settings));
        // Polls because the row can appear after the producer has reported success.
        waitFor("a new subscription row", () -> rows() > row);
        return row;
    }

    public static int rows() {
        return onEdt(() -> subscriptionsTable().getModel().getRowCount());
    }

    public static Object cell(int row, int column) {
        return onEdt(() -> subscriptionsTable().getModel().getValueAt(row, column));
    }

    public static SubscriptionStatus status(int row) {
        // Column 5 holds the status; a value of another type there would fail the cast with
        // ClassCastException.
        return (SubscriptionStatus) cell(row, 5);
    }

    public static void awaitStatus(int row, SubscriptionStatus status) {
        // Polls until status(row) returns this very value, reading the model afresh on each try.
        waitFor("row " + row + " to be " + status, () -> status == status(row));
    }
}
