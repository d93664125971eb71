/*
 * Holds stock orders as an array of five-column rows (stock, quantity, price, side, status) and
 * exposes them to a JTable. Side and status values are the shared String constants of the nested
 * interfaces, and the status checks compare against them. The two update methods change one row in
 * place and then fire a row-updated event so that listeners repaint that row.
 */
package au.com.dorvavo.table;

import javax.swing.table.AbstractTableModel;

public final class OrderTableModel extends AbstractTableModel {
	public interface OrderSide {
		public static final String Sides[] = { "Buy", "Sell" };
		public static final String BUY = Sides[0];
		public static final String SELL = Sides[1];
	}

	public interface OrderStatus {
		public static final String States[] = { "New", "Filled", "Cancelled" };
		public static final String NEW = States[0];
		public static final String FULLY_FILLED = States[1];
		public static final String CANCELLED = States[2];
	}

	String columnName[] = { "Stock", "Quantity", "Price", "Side", "Status" };

	Class columnClass[] = { String.class, Integer.class, Double.class,
			String.class, String.class };

	/**
	 * Each row must hold five values in column order with the types in columnClass, and its status
	 * at index 4 must be non-null because the is* checks call equals on it.
	 */
	Object rows[][] = {
			{ "AOLX", new Integer(10), new Double(12.1), OrderSide.BUY,
					OrderStatus.NEW },
			{ "ORCLX", new Integer(55), new Double(34.56), OrderSide.BUY,
					OrderStatus.NEW },
			{ "CSCOX", new Integer(100), new Double(5.6), OrderSide.SELL,
					OrderStatus.FULLY_FILLED },
			{ "NXTLX", new Integer(200), new Double(7.8), OrderSide.BUY,
					OrderStatus.FULLY_FILLED },
			{ "DELLX", new Integer(30), new Double(9.11), OrderSide.SELL,
					OrderStatus.CANCELLED } };

	public OrderTableModel() {
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later outside changes to it show in the
	 * model without firing any event.
	 */
	public OrderTableModel(Object rows[][]) {
		this.rows = rows;
	}

	public int getColumnCount() {
		return columnName.length;
	}

	public boolean isNew(int row) {
		return rows[row][4].equals(OrderStatus.NEW);
	}

	public boolean isFilled(int row) {
		return rows[row][4].equals(OrderStatus.FULLY_FILLED);
	}

	public boolean isCancelled(int row) {
		return rows[row][4].equals(OrderStatus.CANCELLED);
	}

	public void updateOrderPrice(int row, Double newPrice) {
		Object rowData[] = rows[row];
		rowData[2] = newPrice;
		
		super.fireTableRowsUpdated(row, row);
	}

	public void updateOrderStatus(int row, int status) {
		Object rowData[] = rows[row];
		// The status indexes OrderStatus.States, so 1 gives Filled. A value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException before the row is changed.
		rowData[4] = OrderStatus.States[status];
		
		super.fireTableRowsUpdated(row, row);
	}

	public Object getValueAt(int row, int col) {
		return rows[row][col];
	}

	public int getRowCount() {
		return rows.length;
	}

	public String getColumnName(int col) {
		return columnName[col];
	}

	/**
	 * JTable picks its default renderer by this class, so the Price column gets the Double
	 * renderer.
	 */
	public Class getColumnClass(int col) {
		return columnClass[col];
	}
}
