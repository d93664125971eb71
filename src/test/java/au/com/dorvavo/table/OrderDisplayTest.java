/*
 * Tests the order display and the row flasher. One test checks the rendered cell colours, a timed
 * flash of row 1, and that feed updates reach the model on the event thread. The other test counts
 * rectangle repaints to check how many times a flash toggles and that clearing stops it.
 */
package au.com.dorvavo.table;

import static be.ac.ua.pats.adss.MonitorFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.*;

import org.junit.jupiter.api.Test;

class OrderDisplayTest {

    @Test
    void job18_theOrderDisplayColoursRowsByStatusPricesInRedAndFlashesRows() {
        StockMarketOrderDisplay display = onEdt(StockMarketOrderDisplay::new);
        try {
            JTable table = display.table;
            assertEquals(5, onEdt(table::getRowCount));
            assertEquals(StockMarketOrderDisplay.newColor, rendered(table, 0, 0).getBackground());
            assertEquals(StockMarketOrderDisplay.filledColor, rendered(table, 2, 3).getBackground());
            assertEquals(StockMarketOrderDisplay.cancelledColor, rendered(table, 4, 1).getBackground());
            assertEquals(Color.RED, rendered(table, 0, 2).getForeground());
            assertEquals(Color.BLACK, rendered(table, 0, 1).getForeground());

            // This asks for two flashes at 100 ms. The wait below expects the price cell's red
            // foreground to appear as its background while the flash is on.
            display.flashProvider.flashRow(1, 2, 100);
            waitFor("the price cell in flash colours", () -> Color.RED.equals(rendered(table, 1, 2).getBackground()));
            waitFor("the flash to end", () -> !display.flashProvider.isFlashOn(1, 2)
                && StockMarketOrderDisplay.newColor.equals(rendered(table, 1, 2).getBackground()));

            // the feed changes the model on the event thread, which renders the table
            List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
            // The listener records, for each model event, whether it arrived on the event thread.
            // Four events are taken as two feed updates.
            edt(() -> display.model.addTableModelListener(e -> onEventThread.add(EventQueue.isDispatchThread())));
            display.createStockFeedThread();
            waitFor("two feed updates", () -> onEventThread.size() >= 4);
            assertFalse(onEventThread.contains(false));
        } finally {
            edt(display::dispose);
        }
    }

    @Test
    void aRowFlashesTheGivenNumberOfTimesUntilCleared() throws Exception {
        AtomicInteger toggles = new AtomicInteger();
        // repaint(Rectangle) only counts here. Flasher.flash repaints one rectangle per row on
        // each toggle, so a single row gives one count per toggle.
        JTable table = onEdt(() -> new JTable(new OrderTableModel()) {
            @Override
            public void repaint(Rectangle area) {
                toggles.incrementAndGet();
            }
        });
        TableFlasher flasher = new TableFlasher(table);
        // Discards any repaints made while the table was being built.
        toggles.set(0);
        // Three flashes, each on and then off, give six toggles. The timer stops after the third
        // off.
        flasher.flashRow(3, 3, 20);
        waitFor("three flashes", () -> toggles.get() >= 6 && !flasher.isFlashOn(3, 0));
        // This pause shows that no further toggles come after the timer has stopped.
        Thread.sleep(300);
        assertEquals(6, toggles.get(), "on and off, three times");

        flasher.flashRow(3, 1000, 20);
        waitFor("flashing", () -> toggles.get() > 8);
        // Clearing runs on the event thread, where the timer fires. No tick can fall between
        // clearRowFlash and reading the count.
        int cleared = onEdt(() -> {
            flasher.clearRowFlash(3);
            return toggles.get();
        });
        Thread.sleep(300);
        assertEquals(cleared, toggles.get());
        assertFalse(flasher.isFlashOn(3, 0));
    }
}
