package au.com.dorvavo.table;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;

/**
 * Flashes part of a table: every interval doFlash is called, which hands the cells to flash to
 * flash. After maxFlashes flashes (on, then off) the listener is told.
 */
abstract class Flasher implements ActionListener {
	protected final JTable table;
	private final int maxFlashes;
	private final FlashListener listener;
	private final Timer timer;
	private int flashes = 0;
	private volatile boolean flashOn = false;

	public Flasher(JTable table, int maxFlashes, int flashInterval, FlashListener listener) {
		this.table = table;
		this.maxFlashes = maxFlashes;
		this.listener = listener;
		this.timer = new Timer(flashInterval, this);
	}

	public abstract void doFlash();

	public void start() {
		timer.start();
	}

	/**
	 * Stops flashing and repaints the table in its normal colours.
	 */
	public void stop() {
		timer.stop();
		flashOn = false;
		table.repaint();
	}

	public boolean isFlashOn() {
		return flashOn;
	}

	public void actionPerformed(ActionEvent e) {
		doFlash();
	}

	/**
	 * Toggles the flash state and repaints the event's cells (model rows and column).
	 */
	protected void flash(TableModelEvent evt) {
		flashOn = !flashOn;
		for (int row = evt.getFirstRow(); row <= evt.getLastRow(); row++) {
			if (row >= table.getModel().getRowCount())
				break;
			int viewRow = table.convertRowIndexToView(row);
			if (viewRow < 0)
				continue;
			Rectangle area;
			if (evt.getColumn() == TableModelEvent.ALL_COLUMNS) {
				area = table.getCellRect(viewRow, 0, true);
				area.width = table.getWidth();
			} else {
				area = table.getCellRect(viewRow, table.convertColumnIndexToView(evt.getColumn()), true);
			}
			table.repaint(area);
		}
		if (!flashOn && ++flashes >= maxFlashes) {
			timer.stop();
			listener.onFlashDone(this);
		}
	}
}
