/*
 * Callback interface giving per-cell foreground and background colours.
 */
package au.com.dorvavo.table;

import java.awt.Color;

public interface CellColorProvider {
	public abstract Color getForeground(int row, int column);
	public abstract Color getBackground(int row, int column);
}
