/*
 * Flasher for a whole row: each doFlash call builds an update event spanning every column of that
 * row and passes it to the inherited flash method.
 */
package au.com.dorvavo.table;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

final class RowFlasher extends Flasher {
	int row;

	public RowFlasher(JTable table, int maxFlashes, int flashInterval,
			FlashListener listener, int row) {
		super(table, maxFlashes, flashInterval, listener);
		this.row = row;
	}
	
	public void doFlash() {
		TableModelEvent evt =
			new TableModelEvent(
				table.getModel(),
				row,
				row,
				TableModelEvent.ALL_COLUMNS,
				TableModelEvent.UPDATE);
			
		flash(evt);
	}
}
