/*
 * Answers whether flash is on for one table cell.
 */
package au.com.dorvavo.table;

public interface CellFlashProvider {
	public abstract boolean isFlashOn(int row, int column);
}
