package au.com.dorvavo.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

/**
 * Flashes rows of a table and tells a CellFlashColorRenderer which cells are in their flash
 * state. Rows are model rows.
 */
public class TableFlasher implements CellFlashProvider, FlashListener {
	static final int DEFAULT_MAX_FLASHES = 3;
	static final int DEFAULT_FLASH_INTERVAL = 250;

	private final JTable table;
	private final Map<Integer, RowFlasher> rowFlashers = new HashMap<Integer, RowFlasher>();

	public TableFlasher(JTable table) {
		this.table = table;
	}

	public void flashRow(int row) {
		flashRow(row, DEFAULT_MAX_FLASHES, DEFAULT_FLASH_INTERVAL);
	}

	/**
	 * Flashes the row maxFlashes times, every interval milliseconds, in place of any flash it has.
	 */
	public synchronized void flashRow(int row, int maxFlashes, int interval) {
		clearRowFlash(row);
		RowFlasher flasher = new RowFlasher(table, maxFlashes, interval, this, row);
		rowFlashers.put(row, flasher);
		flasher.start();
	}

	public synchronized void clearRowFlash(int row) {
		RowFlasher flasher = rowFlashers.remove(row);
		if (flasher != null)
			flasher.stop();
	}

	public synchronized boolean isFlashOn(int row, int column) {
		RowFlasher flasher = rowFlashers.get(row);
		return flasher != null && flasher.isFlashOn();
	}

	public synchronized void onFlashDone(Flasher flasher) {
		rowFlashers.values().remove(flasher);
	}
}
