/*
 * Wraps another cell renderer: the wrapped renderer builds the component, and then the
 * CellColorProvider supplies its foreground and background colours for the cell.
 */
package au.com.dorvavo.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell with the wrapped renderer, in the provider's colours for that cell (model row and
 * column).
 */
public class CellColorRenderer implements TableCellRenderer {
	private final TableCellRenderer renderer;
	private final CellColorProvider provider;

	public CellColorRenderer(TableCellRenderer renderer, CellColorProvider provider) {
		this.renderer = renderer;
		this.provider = provider;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component cell = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// View indices are turned into model indices so that colours stay with the data after the
		// rows are sorted or the columns are moved. For example, view row 0 may be model row 4
		// once the rows are sorted.
		int modelRow = table.convertRowIndexToModel(row);
		int modelColumn = table.convertColumnIndexToModel(column);
		// These are set after the wrapped renderer runs, so they replace whatever colours it
		// chose.
		cell.setForeground(provider.getForeground(modelRow, modelColumn));
		cell.setBackground(provider.getBackground(modelRow, modelColumn));
		return cell;
	}
}
