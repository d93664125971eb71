/*
 * Flasher for a single cell: each doFlash call builds an update event covering only that row and
 * column and passes it to the inherited flash method.
 */
package au.com.dorvavo.table;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

final class CellFlasher extends Flasher {
	int row;
	int col;
	
	public CellFlasher(JTable table, int maxFlashes, int flashInterval,
			FlashListener listener, int row, int col) {
		super(table, maxFlashes, flashInterval, listener);
		this.row = row;
		this.col = col;
	}

	public void doFlash() {
		TableModelEvent evt =
			new TableModelEvent(
				table.getModel(),
				row,
				row,
				col);
			
		flash(evt);
	}
	
}
