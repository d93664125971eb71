package au.com.dorvavo.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell with the wrapped renderer, its foreground and background swapped while the
 * provider says the cell (model row and column) is in its flash state.
 */
public class CellFlashColorRenderer implements TableCellRenderer {
	private final TableCellRenderer renderer;
	private final CellFlashProvider provider;

	public CellFlashColorRenderer(TableCellRenderer renderer, CellFlashProvider provider) {
		this.renderer = renderer;
		this.provider = provider;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Component cell = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (provider.isFlashOn(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column))) {
			Color foreground = cell.getForeground();
			cell.setForeground(cell.getBackground());
			cell.setBackground(foreground);
		}
		return cell;
	}
}
