/*
 * Shows the order model in a JTable whose cells are coloured by order status and can flash, and
 * drives it from a background thread that posts random order updates. For each value class, the
 * table's default renderer is wrapped first by a colour renderer using provider, then by a flash
 * renderer using flashProvider. The feed thread only builds random values. All model changes and
 * row flashes run on the Swing event thread.
 */
package au.com.dorvavo.table;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class StockMarketOrderDisplay extends JFrame {

	/**
	 * Prices above this flash their row: 85.3 flashes, while 70.0 does not.
	 */
	static final float PRICE_THRESHOLD =  70;

	JPanel contentPane;

	OrderTableModel	model = new OrderTableModel();

	JTable table = new JTable(model);

	TableFlasher flashProvider = new TableFlasher(table);

	Thread feed;

	static final Color newColor = new Color(194, 245 ,254);
	static final Color filledColor = new Color(255, 221, 254);
	static final Color cancelledColor = new Color(221, 254, 221);

	/**
	 * The Price column (index 2) is drawn in red. The background follows the row's status, and any
	 * status other than New or Filled is shown in cancelledColor.
	 */
	CellColorProvider provider = new CellColorProvider() {
		public Color getForeground(int row, int column) {
			return (column == 2) ? Color.red : Color.black;
		}

		public Color getBackground(int row, int column) {
			return (model.isNew(row))
				? newColor
				: (model.isFilled(row))
					? filledColor
					: cancelledColor;
		}
	};

	public StockMarketOrderDisplay() {
		initialise();
	}

	private void initialise() {
		contentPane = (JPanel) getContentPane();
		setTitle("Stock Market Order Display");
		registerRendererForClass(String.class);
		registerRendererForClass(Number.class);
		registerRendererForClass(Double.class);
		
		JScrollPane scrollPane = new JScrollPane();

		scrollPane.getViewport().add(table, null);
		contentPane.add(scrollPane);
	}

	/**
	 * The cast assumes the class's default renderer is a DefaultTableCellRenderer. The Number
	 * registration also covers the Integer Quantity column, since JTable looks renderers up by
	 * superclass.
	 */
	private void registerRendererForClass(Class klass) {
		DefaultTableCellRenderer defaultRenderer =
			(DefaultTableCellRenderer) table.getDefaultRenderer(klass);

		TableCellRenderer colorRenderer =
			new CellColorRenderer(defaultRenderer, provider);

		TableCellRenderer flashRenderer =
			new CellFlashColorRenderer(colorRenderer, flashProvider);

		table.setDefaultRenderer(klass, flashRenderer);
	}

	public void createStockFeedThread() {
		feed = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// Waits 0 to 2 seconds between updates. An interrupt is swallowed and the
						// loop carries on, so the thread never ends on its own.
						Thread.sleep((long) (Math.random() * 2000));
					} catch (InterruptedException e) {
					}
						
					// Create msg
					final int row =
						(int) (Math.random() * model.getRowCount());
					// The row falls in 0 to rowCount-1, the price in [0, 100), and the status is
					// an index 0 to 2 into OrderStatus.States, which is the range
					// updateOrderStatus accepts.
					final Double price = new Double(Math.random() * 100);
					final int status =
						(int) (Math.random() * OrderTableModel.OrderStatus.States.length);

					// The model and the flashes change on the event thread, which renders the
					// table.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							model.updateOrderPrice(row, price);
							model.updateOrderStatus(row, status);

							if (price.floatValue() > PRICE_THRESHOLD) {
								flashProvider.flashRow(row);
							}
						}
					});

				}
			}
		});
		
		feed.start();
	}
	
	public static void main(String[] args) {
		StockMarketOrderDisplay f = new StockMarketOrderDisplay();
		f.pack();
		// Closing is handled by the listener below, which exits the JVM and so also stops the
		// endless feed thread.
		f.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Overrides the size that pack just computed.
		f.setSize(400, 150);		
		
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {System.exit(0);}
		});
		
		
		f.createStockFeedThread();
		f.setVisible(true);
	}

}
