/*
 * Shows a Swing panel that lists event subscriptions and keeps those rows in static state that
 * code anywhere in the program can change. Two parallel static lists, one of subscription endpoint
 * references and one of SubscriptionData, hold each row at the same index. The table model reads
 * these lists directly, and the static add, update and remove methods change them and fire the
 * matching model events. Users add subscriptions through a wizard and prune terminated rows. They
 * can also unsubscribe a row from a right-click menu, which starts a background thread that sends
 * a WS-Eventing Unsubscribe or a WS-Notification destroy and posts the status change back to the
 * event thread. A panel must be constructed before the static methods are used, because its table
 * constructor sets the static table and flash provider they rely on.
 */
package be.ac.ua.pats.adss.gui.components;

import au.com.dorvavo.table.CellColorProvider;
import au.com.dorvavo.table.CellColorRenderer;
import au.com.dorvavo.table.CellFlashColorRenderer;
import au.com.dorvavo.table.TableFlasher;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.wizard.EventingResultProducer;
import be.ac.ua.pats.adss.gui.components.wizard.RRCacheFilter;
import be.ac.ua.pats.adss.gui.components.wizard.SecondPageEventing;
import be.ac.ua.pats.adss.gui.components.wizard.SubscribeWizardController;
import be.ac.ua.pats.adss.ws.actuators.AbstractActuatorFactory;
import be.ac.ua.pats.adss.ws.listener.http.SimpleHttpSoapClient;
import be.ac.ua.pats.adss.ws.listener.http.SoapHttpListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapClient;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.dm.muws.MuwsConstants;
import org.apache.muse.ws.notification.Filter;
import org.apache.muse.ws.notification.WsnConstants;
import org.apache.muse.ws.notification.impl.MessagePatternFilter;
import org.apache.muse.ws.notification.impl.ProducerPropertiesFilter;
import org.apache.muse.ws.notification.impl.TopicFilter;
import org.apache.muse.ws.resource.remote.WsResourceClient;
import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.w3c.dom.Element;

/**
 * Instance state is only the widgets and the popup menu. The subscription rows live in static
 * fields, so other classes can add and update them without holding a panel.
 */
public class SubscriptionsTablePanel extends JPanel {
	
	/**
	 * Shared by the table and header listeners. Its items are added once, in the SubscriptionTable
	 * constructor.
	 */
	private JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * Assigned in the SubscriptionTable constructor. showPopup enables or disables it for the
	 * clicked row before the menu opens.
	 */
	private  JMenuItem deleteMenuItem;
	
	/**
	 * These strings serve both as menu item labels and as the action commands that
	 * TablePopupActionAdapter compares against, since a JMenuItem built from a text uses that text
	 * as its action command.
	 */
	private static final String NEW_SUBSCR_CMD = "Subscribe to Web Service...";

	private static final String UNSUBSCRIBE_CMD = "Unsubscribe";
	
	private static final String CLEANUP_CMD = "Prune Inactive Subscriptions";
	
	/**
	 * Background for rows whose RR cache value is TRUE. MY_PINK marks FALSE, and white marks null.
	 */
	private static Color MY_GREEN = new Color(153, 255, 153);
	
	private static Color MY_PINK = new Color(255, 204, 255);

	private JLabel hintLabel;
	private JButton newSubscriptionButton;
	private JButton pruneButton;
	private JScrollPane subscriptionsScrollPane;
	/**
	 * Static so that the static row methods can fire model events on it. Each new panel replaces
	 * it.
	 */
	private static JTable subscriptionsTable;

	
	
	public SubscriptionsTablePanel() {
		super();
		initComponents();
	}
	
	/**
	 * Builds the widgets and a GroupLayout. The table sits on top and fills the width and height;
	 * below it, the two buttons are stacked in a column to the left of the hint label.
	 */
	private void initComponents() {

		subscriptionsScrollPane = new JScrollPane();
		// Must exist before the scroll pane shows it. Its constructor also sets deleteMenuItem,
		// fills popupMenu and assigns the static flashProvider.
		subscriptionsTable = new SubscriptionTable(); 
		newSubscriptionButton = new JButton();
		pruneButton = new JButton();
		hintLabel = new JLabel();

		subscriptionsScrollPane
				.setBorder(BorderFactory.createTitledBorder(BorderFactory
						.createEtchedBorder(), "Subscriptions Overview",
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION,
						MiniSOAPMonitor.FONT_BOLD));
		// The table never scrolls sideways, because its column widths are set as fractions of the
		// table width in SubscriptionTable.
		subscriptionsScrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		subscriptionsScrollPane.setViewportView(subscriptionsTable);

		newSubscriptionButton.setText("New Subscription...");
		newSubscriptionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				newSubscriptionButtonActionPerformed(evt);
			}
		});

		pruneButton.setText(CLEANUP_CMD);
		pruneButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				pruneButtonActionPerformed(evt);
			}
		});

		hintLabel
				.setText("<html><center><i>Right-click any row in the subscriptions table to display the context menu.</i></center></html>");

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
						subscriptionsScrollPane, GroupLayout.DEFAULT_SIZE, 422,
						Short.MAX_VALUE).addGroup(
						layout.createSequentialGroup().addGap(23, 23, 23).addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING).addComponent(
										pruneButton).addComponent(
										newSubscriptionButton)).addGap(18, 18, 18)
								.addComponent(hintLabel, GroupLayout.DEFAULT_SIZE,
										192, Short.MAX_VALUE).addGap(20, 20, 20)));

		// Both buttons are forced to the same width, and below to the same height.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
				newSubscriptionButton, pruneButton });

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								layout.createSequentialGroup().addComponent(
										subscriptionsScrollPane,
										GroupLayout.DEFAULT_SIZE, 241,
										Short.MAX_VALUE).addGap(18, 18,
										18).addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.TRAILING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(
																		newSubscriptionButton)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		pruneButton))
												.addComponent(hintLabel,
														GroupLayout.PREFERRED_SIZE,
														48,
														GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));

		layout.linkSize(SwingConstants.VERTICAL, new Component[] {
				newSubscriptionButton, pruneButton });
	}

	/**
	 * Both the prune button and the popup menu's prune item end up in cleanup().
	 */
	private void pruneButtonActionPerformed(final ActionEvent evt) {
		cleanup();
	}

	private void newSubscriptionButtonActionPerformed(final ActionEvent evt) {
		launchWizard();
	}
	
	/**
	 * Mouse event listener for our JTable.
	 * 
	 */
	private final class SubscriptionsTablePopupListener extends PopupListener {
		
		/**
		 * Constructs a basic popup listener instance
		 * @param enableDelete True if the unsubscribe menu item may be enabled
		 */
		public SubscriptionsTablePopupListener(final boolean enableDelete) {
			super(enableDelete);
		}
		
		@Override
		protected void showPopup(final MouseEvent e) {
			// Only popup-trigger events open the menu. The header listener is built with
			// enableDelete false, so Unsubscribe stays disabled there.
			if (e.isPopupTrigger()) {
				if (this.enableDelete) {
					// The row under the pointer is selected so that TablePopupActionAdapter can
					// read it later through getSelectedRow.
					Point p = e.getPoint();
					int row = subscriptionsTable.rowAtPoint(p);
					subscriptionsTable.setRowSelectionInterval(row, row);
					
					// Column 5 of the model holds the SubscriptionStatus.
					SubscriptionData.SubscriptionStatus status = (SubscriptionData.SubscriptionStatus) subscriptionsTable.getValueAt(subscriptionsTable.convertRowIndexToModel(row), 5);
					
					// Advertisement subscriptions cannot be ended from this menu.
					if (hasAdvertisementSubscription(row)) {
						deleteMenuItem.setEnabled(false);
					} else {
						boolean unsubscribe = false;
						// Unsubscribe is enabled for ACTIVE and UNKNOWN rows, and disabled for
						// terminated rows or a null status.
						if (status != null) {
							unsubscribe = !SubscriptionData.SubscriptionStatus.TERMINATED_CL.equals(status) && !SubscriptionData.SubscriptionStatus.TERMINATED_SRV.equals(status);
						}
						
						deleteMenuItem.setEnabled(unsubscribe);
					}
				} else {
					deleteMenuItem.setEnabled(false);
				}

				// The menu opens even when Unsubscribe is disabled, so the New and Prune items
				// remain reachable.
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
	
	/**
	 * Listens for user clicks in the popup menu.
	 * 
	 *
	 */
	private final class TablePopupActionAdapter implements ActionListener {

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Commands other than the three constants do nothing except clear the selection.
			String command = e.getActionCommand();

			
			if (NEW_SUBSCR_CMD.equals(command)) {
				launchWizard();
			} else if (UNSUBSCRIBE_CMD.equals(command)) {
				// The selected row was set by showPopup and is converted to a model index for the
				// parallel lists.
				unsubscribe(subscriptionsTable.convertRowIndexToModel(subscriptionsTable.getSelectedRow()));
			} else if (CLEANUP_CMD.equals(command)) {
				cleanup();
			}
			
			// Clears the selection after each command so that no row stays highlighted once the
			// menu closes.
			subscriptionsTable.clearSelection();
		}
	}
	
	private void launchWizard() {
		// The wizard opens only while the local SOAP HTTP listener runs. Otherwise a warning
		// dialog is shown over the table and nothing else happens.
		if (SoapHttpListener.isRunning()) {
			final SubscribeWizardController controller = new SubscribeWizardController();
			
			Wizard wizard = controller.createWizard();
			
			WizardDisplayer.showWizard(wizard);
		} else {
			JOptionPane.showMessageDialog(subscriptionsTable, "<html>You should launch the SOAP Monitor<br>before subscribing to any web service</html>", "System Warning", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Chooses the unsubscribe protocol from the root element name of the row's EPR. The
	 * WS-Eventing SubscriptionManager name gets an EventingUnsubscriber, the WS-Notification
	 * subscription EPR name gets a NotificationUnsubscriber, and any other name is ignored. The
	 * network call runs on a new thread, so the row changes only later.
	 */
	private static void unsubscribe(int index) {
		final QName root = subscription_eprs.get(index).getRootTypeName();
		
		if (root.equals(new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "SubscriptionManager", "wse"))) {
			new EventingUnsubscriber(index).start();
		} else if (root.equals(WsnConstants.SUBSCRIPTION_EPR_QNAME)) {
			new NotificationUnsubscriber(index).start();
		}
	}
	
	/**
	 * Set by the SubscriptionTable constructor. updateSubscription uses it to flash updated rows.
	 */
	private static TableFlasher flashProvider = null;
	
	/**
	 * Table displaying the subscriptions.  Supports interactivity through
	 * right-clicking over rows.
	 * 
	 *
	 */
	protected final class SubscriptionTable extends JTable {
		
		/**
		 * Wires up the model, single-row selection, layered renderers, popup menu and column
		 * widths.
		 */
		public SubscriptionTable() {
			// The model holds no rows of its own; it reads the static lists.
			super(new SubscriptionTableModel());
			
			setCellSelectionEnabled(false);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setRowSelectionAllowed(true);
			setColumnSelectionAllowed(false);
			
			getTableHeader().setReorderingAllowed(false);
			// Created before the renderers, because CellFlashColorRenderer wraps it.
			flashProvider = new TableFlasher(this);
			
			// The background depends only on the row's RR cache value, so every cell in a row gets
			// the same colour.
			final CellColorProvider colourProvider = new CellColorProvider() {
				
				@Override
				public Color getForeground(int row, int column) {
					return Color.BLACK;
				}
				
				@Override
				public Color getBackground(int row, int column) {
					SubscriptionData data = subscription_details.get(row);
					Boolean value = data.getValue();
		
					if (value == null) {
						return Color.WHITE;
					}
					
					return Boolean.TRUE.equals(value) ? MY_GREEN : MY_PINK;
				}
			};
			
            // Renderers are stacked. The plain renderer sets the text and tooltips,
            // CellColorRenderer applies the colourProvider colours, and CellFlashColorRenderer
            // adds flashes from flashProvider on top.
            DefaultTableCellRenderer plainRenderer = new SubscriptionFilterTableCellRenderer();
            
            plainRenderer.setHorizontalAlignment(SwingConstants.CENTER);
            
            TableCellRenderer colorWrapRenderer = new CellColorRenderer(plainRenderer, colourProvider);
            final TableCellRenderer flashWrapRenderer = new CellFlashColorRenderer(colorWrapRenderer, flashProvider);
            
            // Registering by class covers every model column, since getColumnClass returns only
            // Integer, Date, String or SubscriptionStatus.
            setDefaultRenderer(Integer.class, flashWrapRenderer);
            setDefaultRenderer(Date.class, flashWrapRenderer);
            setDefaultRenderer(String.class, flashWrapRenderer);
            setDefaultRenderer(SubscriptionData.SubscriptionStatus.class, flashWrapRenderer);
            setDefaultRenderer(Filter.class, flashWrapRenderer);

            // Center the header columns
            ((JLabel) getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
			
            JMenuItem insertMenuItem = new JMenuItem(NEW_SUBSCR_CMD);
            deleteMenuItem = new JMenuItem(UNSUBSCRIBE_CMD);
            JMenuItem cleanMenuItem = new JMenuItem(CLEANUP_CMD);
            
            ActionListener popupHandler = new TablePopupActionAdapter();
            
            insertMenuItem.addActionListener(popupHandler);
            deleteMenuItem.addActionListener(popupHandler);
            cleanMenuItem.addActionListener(popupHandler);
            
            popupMenu.add(insertMenuItem);
            popupMenu.add(deleteMenuItem);
            popupMenu.add(cleanMenuItem);

            // Clicks on the body may enable Unsubscribe; clicks on the header never do, since
            // there is no row to act on.
            this.addMouseListener(new SubscriptionsTablePopupListener(true));
            this.getTableHeader().addMouseListener(new SubscriptionsTablePopupListener(false));
            
            // The fractions add up to 1.0 and follow the six model columns in order.
            Utilities.setPreferredColumnWidths(this, new double[] { .06, .24, .12, .18, .24, .16 });
		}
		
		@Override
		public JToolTip createToolTip() {
			MultiLineToolTip tip = new MultiLineToolTip();
			tip.setComponent(this);
			
			return tip;
		}
	}
	
	/**
	 * Used to disable editing on our cells.  Any modifications should be done
	 * by adding and removing rows, and updating specifically-allowed cells
	 * through the add/update methods.
	 * 
	 *
	 */
	protected static final class SubscriptionTableModel extends AbstractTableModel {
		/**
		 * Maps a filter's concrete class to its label in the Filter Type column. A class that is
		 * not listed gives a null label.
		 */
		private static final Map<Class, String> names = new HashMap<Class, String>();

		/**
		 * These indexes match the column numbers used in getValueAt and in the renderer.
		 */
		private final Class[] columnTypes = {
			Integer.class, Date.class, String.class, String.class, Date.class, SubscriptionData.SubscriptionStatus.class
		};
		
		private final String[] columnNames = {
			Utilities.EMPTY_STRING, "Last Event", "WS-*", "Filter Type", "Terminates @", "Status",
		};
		
		static {
			names.put(SecondPageEventing.WsEventingMsgFilter.class, "Message Filter");
			names.put(MessagePatternFilter.class, "Message Pattern Filter");
			names.put(TopicFilter.class, "Topic Filter");
			names.put(ProducerPropertiesFilter.class, "Producer Properties Filter");
			names.put(RRCacheFilter.class, "RR Cache Filter");
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			return columnTypes[columnIndex];
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
		
		@Override
		public int getRowCount() {
			// The row count follows the EPR list. subscription_details has the same size because
			// the static methods add to and remove from both lists together.
			return subscription_eprs.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Each case reads the row at the same index from the parallel lists.
			switch (columnIndex) {
			case 0: return subscription_details.get(rowIndex).getID();
			case 1: return subscription_details.get(rowIndex).getLastUpdated();
			case 5: return subscription_details.get(rowIndex).getStatus();
			case 4: return subscription_details.get(rowIndex).getTerminationTime();
			// Column 2 shows WS-E or WS-N according to the EPR's root element name. Any other name
			// falls through to case 3 and shows the filter label instead.
			case 2: {
				final EndpointReference epr = subscription_eprs.get(rowIndex);
				final QName root = epr.getRootTypeName();
				
				if (root.equals(new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "SubscriptionManager", "wse"))) {
					return "WS-E";
				} else if (root.equals(WsnConstants.SUBSCRIPTION_EPR_QNAME)) {
					return "WS-N";
				}
			}
			
			// ALERT: INTENTIONAL FALL-THROUGH
			case 3: {
				// A row without a filter shows "-".
				final Filter filter = subscription_details.get(rowIndex).getFilter();
				
				String label = "-";
				
				if (filter != null) {
					label = names.get(filter.getClass());
				}

				return label;
			}
			default:
				return null;
			}
		}
	}
	
	/**
	 * Adds a little flair to our filters.  This class will provide a small description of the filter
	 * upon mouse hovering.
	 * 
	 *
	 */
	private final class SubscriptionFilterTableCellRenderer extends DefaultTableCellRenderer {
		
		/* (non-Javadoc)
		 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The default renderer first sets the text and colours. The tooltip is then set on
			// that same component, which is what gets returned.
			final Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Indexes are converted to model indexes before the static lists are read.
			row = table.convertRowIndexToModel(row);
			column = table.convertColumnIndexToModel(column);

			if (column == 3) {
				Filter filter = subscription_details.get(row).getFilter();
				
				if (filter != null) {
					// Shows the filter's XML after a fixed dialect line. chomp strips one trailing
					// newline.
					setToolTipText("Dialect = http://www.w3.org/TR/1999/REC-xpath-19991116\n\n" + StringUtils.chomp(XmlUtils.toString(filter.toXML(), false, true)));
				}
			} else if (column == 0) {
				// For column 0, the tooltip is the actuator factory's description, when the row
				// has a factory.
				final AbstractActuatorFactory factory = subscription_details.get(row).getActuatorFactory();
				if (factory != null) {
					setToolTipText(factory.getDescription());
				}
			} else {
				// The other columns show the subscription EPR and the publisher EPR as XML, so the
				// row's publisher EPR must not be null.
				setToolTipText("Subscription EPR: " + '\n' + 
									StringUtils.chomp(XmlUtils.toString(subscription_eprs.get(row).toXML(), false, true) + '\n' +
											"Publisher EPR:" + '\n' +
											XmlUtils.toString(subscription_details.get(row).getPublisherEPR().toXML(), false, true)));
			}
			
			return cell;
		}
	}
	
	/**
	 * Holds one row's details apart from its key EPR, which lives in subscription_eprs.
	 */
	public static class SubscriptionData {
		
		public static enum SubscriptionStatus {
			ACTIVE,
			TERMINATED_SRV,
			TERMINATED_CL,
			UNKNOWN;
		}
		
		/**
		 * Shared by all instances. Each construction takes the next number, starting at 0, and
		 * that number is shown in column 0.
		 */
		private static int counter = 0;
		
		private final int id;
		private final EndpointReference subscription;
		private final EndpointReference publisher;
		/**
		 * Set at construction and refreshed by every setStatus call. It is shown in the Last Event
		 * column.
		 */
		private Date last = new Date();
		private final Filter filter;
		private SubscriptionStatus status;
		private Date expires;
		private final AbstractActuatorFactory factory;
		
		/**
		 * Null by default. Only a row with an RR cache filter may hold TRUE or FALSE, and that
		 * value sets the row colour.
		 */
		private Boolean value = null;

		public SubscriptionData(final EndpointReference subscription, final EndpointReference publisher, final Filter filter, final SubscriptionStatus status, final Date expires, final AbstractActuatorFactory factory) {
			this.subscription = subscription;
			this.publisher = publisher;
			this.filter = filter;
			this.status = status;
			this.expires = expires;
			this.factory = factory;
			
			this.id = counter++;
		}
		
		public int getID() {
			return this.id;
		}
		
		public EndpointReference getPublisherEPR() {
			return this.publisher;
		}
		
		public EndpointReference getSubscriptionEPR() {
			return this.subscription;
		}
		
		public Date getLastUpdated() {
			return this.last;
		}
		
		public Filter getFilter() {
			return this.filter;
		}
		
		public SubscriptionStatus getStatus() {
			return this.status;
		}
		
		public void setStatus(final SubscriptionStatus status) {
			// Refuses to revive a terminated row: moving from TERMINATED_CL or TERMINATED_SRV to
			// ACTIVE or UNKNOWN throws. For example, TERMINATED_SRV to UNKNOWN throws, while
			// ACTIVE to TERMINATED_CL and TERMINATED_CL to TERMINATED_SRV both pass.
			if ((SubscriptionStatus.ACTIVE.equals(status) || SubscriptionStatus.UNKNOWN.equals(status)) &&
				(SubscriptionStatus.TERMINATED_CL.equals(this.status) || SubscriptionStatus.TERMINATED_SRV.equals(this.status))) {
				throw new IllegalStateException("Could not update subscription status from '" + this.status + "' to '" + status + "'"); 
			}
			
			this.status = status;
			this.last = new Date();
		}
		
		public Date getTerminationTime() {
			return this.expires;
		}
		
		public AbstractActuatorFactory getActuatorFactory() {
			return this.factory;
		}
		
		public Boolean getValue() {
			return this.value;
		}
		
		public void setValue(Boolean value) {
			// Null may be set for any filter; TRUE or FALSE only when the filter is an
			// RRCacheFilter.
			if (!(this.filter instanceof RRCacheFilter) && value != null) {
				throw new IllegalStateException("Method can only be invoked for RR cache filter");
			}
			
			this.value = value;
		}
	}
	
	/**
	 * Parallel lists: index n in both describes table row n in model order. Every add and remove
	 * in this class goes through synchronized methods that change both lists together.
	 */
	private static final ArrayList<EndpointReference> subscription_eprs = new ArrayList<EndpointReference>();
	private static final ArrayList<SubscriptionData> subscription_details = new ArrayList<SubscriptionData>();
	
	/**
	 * If the EPR is already present, replaces its details at the same index and fires a row
	 * update. Otherwise, appends a new row and fires an insert. Returns the replaced details, or
	 * null when the EPR was new. EPRs are matched with equals.
	 */
	private static synchronized SubscriptionData putSubscription(final EndpointReference epr, final SubscriptionData data) {
		SubscriptionData previous = null;
		final AbstractTableModel model = (AbstractTableModel) subscriptionsTable.getModel();
		
		int index = subscription_eprs.indexOf(epr);
		if (index != -1) {
			previous = subscription_details.get(index);
			subscription_details.set(index, data);
			
			model.fireTableRowsUpdated(index, index);
		} else {
			subscription_eprs.add(epr);
			subscription_details.add(data);
			
			// Both lists have just grown by one, so both arguments are the new last index.
			model.fireTableRowsInserted(subscription_eprs.size()-1, subscription_details.size()-1);
		}
		
		return previous;
	}
	
	/**
	 * Checks run in a fixed order. A row that is not ACTIVE may not become ACTIVE, and a
	 * client-terminated row ignores a later server termination. Only after these checks are the
	 * value and the status set.
	 */
	private static synchronized void updateSubscription(final int index, final SubscriptionData.SubscriptionStatus status, final Boolean value) throws IllegalStateException {
		SubscriptionData data = subscription_details.get(index);
		
		// Do not allow reactivating an inactive subscription
		if (!SubscriptionData.SubscriptionStatus.ACTIVE.equals(data.getStatus()) && SubscriptionData.SubscriptionStatus.ACTIVE.equals(status)) {
			throw new IllegalStateException();
		}
		
		// Ignore a server-side termination of a subscription already terminated by the client
		else if (SubscriptionData.SubscriptionStatus.TERMINATED_CL.equals(data.getStatus()) && SubscriptionData.SubscriptionStatus.TERMINATED_SRV.equals(status)) {
			return;
		}
		
		// setValue runs first, so a non-null value on a non-RR row throws before the status
		// changes. setStatus can still throw when a terminated row is moved to UNKNOWN.
		data.setValue(value);
		data.setStatus(status);
		
		((AbstractTableModel) subscriptionsTable.getModel()).fireTableCellUpdated(index, 1);
		((AbstractTableModel) subscriptionsTable.getModel()).fireTableCellUpdated(index, 5);
		
		// Only rows that are still live flash. Any running flash is cleared first so that the new
		// one starts over.
		if (!SubscriptionData.SubscriptionStatus.TERMINATED_CL.equals(status) && !SubscriptionData.SubscriptionStatus.TERMINATED_SRV.equals(status)) {
			flashProvider.clearRowFlash(index);
			flashProvider.flashRow(index, 2, 150);
		}
		
	}
	
	/**
	 * Removes the row from both lists and keeps the advertisement indexes aligned. values().remove
	 * takes an Object, so the int is boxed and matched by value, which drops one entry. For
	 * example, with rows 0-3 and advertisements {a=1, b=3}, removing row 1 leaves {b=2}.
	 */
	private static synchronized void removeSubscription(int index) {
		subscription_eprs.remove(index);
		subscription_details.remove(index);
		// The advertisement map holds row indices: the removed row's entry goes, later rows move up.
		advertisements.values().remove(index);
		for (Map.Entry<String, Integer> entry : advertisements.entrySet())
			if (entry.getValue() > index) entry.setValue(entry.getValue() - 1);
		
		((AbstractTableModel) subscriptionsTable.getModel()).fireTableRowsDeleted(index, index);
	}
	
	/**
	 * Returns the details for an EPR equal to the given one, or null when no such EPR is in the
	 * list.
	 */
	public static SubscriptionData findSubscription(final EndpointReference epr) {
		final int index = subscription_eprs.indexOf(epr);
		
		if (index != -1) {
			return subscription_details.get(index);
		}
		
		return null;
	}
	
	/**
	 * Scans the rows in order and returns the first WS-Eventing row whose identifier equals
	 * clientID, paired with its EPR. Returns null when nothing matches; a null clientID matches
	 * nothing.
	 */
	public final static Map.Entry<EndpointReference, EventingResultProducer.EventingSubscriptionData> findEventingSubscription(final String clientID) {
		for (int n=0; n < subscription_details.size(); n++) {
			final SubscriptionData data = subscription_details.get(n);
			
			if (data instanceof EventingResultProducer.EventingSubscriptionData && ((EventingResultProducer.EventingSubscriptionData) data).getIdentifier().equals(clientID)) {
				return new AbstractMap.SimpleEntry<EndpointReference, EventingResultProducer.EventingSubscriptionData>(
						subscription_eprs.get(n), (EventingResultProducer.EventingSubscriptionData) data);
			}
		}
		
		return null;
	}
	
	/**
	 * Walks from the last row down, so removing row n never shifts rows not yet visited. With rows
	 * [ACTIVE, TERMINATED_CL, TERMINATED_SRV], it removes row 2, then row 1, and keeps row 0.
	 */
	private void cleanup() {
		for (int n=subscription_details.size()-1; n >= 0; n--) {
			final SubscriptionData.SubscriptionStatus status = subscription_details.get(n).getStatus();
			
			if (status.equals(SubscriptionData.SubscriptionStatus.TERMINATED_CL) || status.equals(SubscriptionData.SubscriptionStatus.TERMINATED_SRV)) {
				removeSubscription(n);
			}
		}
	}
	
	/**
	 * Finds the row by EPR and applies the index-based update. An EPR that is not in the list is
	 * ignored, while a null EPR or status throws.
	 */
	public static synchronized void updateSubscription(final EndpointReference epr, final SubscriptionData.SubscriptionStatus status, final Boolean value) {
		if (epr == null || status == null) {
			throw new NullPointerException();
		}
		
		int index = subscription_eprs.indexOf(epr);
		if (index != -1) {
			updateSubscription(index, status, value);
		}
	}
	
	public static void updateSubscription(final EndpointReference epr, final SubscriptionData.SubscriptionStatus status) {
		// Passing a null value clears any RR cache value, so the row's colour goes back to white.
		updateSubscription(epr, status, null);
	}

	/**
	 * Rejects a null argument, an EPR that is already present, and a MUWS advertisement topic
	 * filter. That last kind must go through addAdvertisementSubscription so that its context is
	 * recorded.
	 */
	public static void addSubscription(final EndpointReference epr, final SubscriptionData data) {
		if (epr == null || data == null) {
			throw new NullPointerException();
		} else if (subscription_eprs.contains(epr)) {
			throw new IllegalArgumentException("Subscription already present");
		}
		
		final Filter filter = data.getFilter(); 
		
		if (filter instanceof TopicFilter && MuwsConstants.ADV_ME_DESTRUCTION_TOPIC.equals(((TopicFilter) filter).getTopic())) {
			throw new IllegalStateException("MUWS Advertisement subscriptions only allowed in addAdvertisementSubscription()");
		}
		
		putSubscription(epr, data);
	}
	
	/**
	 * Maps the context of each WSDM application to the table index of its
	 * MUWS advertisement subscription.
	 */
	private static Map<String, Integer> advertisements = new HashMap<String, Integer>();
	
	/**
	 * The context is the host part of the authority before ':', plus '/', plus the path before
	 * "/services". For example, authority host:8080 and path /app/services/x give "host/app". If
	 * either marker is missing, substring throws and the method returns false.
	 */
	public static boolean hasAdvertisementSubscription(final URI address) {
		try {
			String ctx = address.getAuthority().substring(0, address.getAuthority().indexOf(':')) + '/' + 
							address.getPath().substring(0, address.getPath().indexOf("/services"));
			
			return advertisements.get(ctx) != null;
		} catch (Exception exception) {
			return false;
		}
	}
	
	/**
	 * True when this model row index belongs to an advertisement subscription.
	 */
	private static boolean hasAdvertisementSubscription(final int index) {
		return advertisements.containsValue(index);
	}
	
	/**
	 * Rejects nulls, a duplicate EPR, a second advertisement subscription for the same context,
	 * and any filter other than a topic filter on the MUWS advertisement destruction topic.
	 */
	public static void addAdvertisementSubscription(final EndpointReference epr, final SubscriptionData data) {
		if (epr == null || data == null) {
			throw new NullPointerException();
		} else if (subscription_eprs.contains(epr)) {
			throw new IllegalArgumentException("Subscription already present");
		}
		final Filter filter = data.getFilter(); 
		
		if (hasAdvertisementSubscription(epr.getAddress())) {
			throw new IllegalStateException("Only one Subscription allowed per WSDM application for MUWS Advertisement notifications");
		} else if (filter instanceof TopicFilter && MuwsConstants.ADV_ME_DESTRUCTION_TOPIC.equals(((TopicFilter) filter).getTopic())) {
			// The row is added first. Its index is then stored under the context of the
			// publisher's address, built the same way as in hasAdvertisementSubscription(URI).
			putSubscription(epr, data);
			
			// Create the context and put it into our map
			URI address = data.getPublisherEPR().getAddress();
			advertisements.put(address.getAuthority().substring(0, address.getAuthority().indexOf(':')) + '/' + 
						address.getPath().substring(0, address.getPath().indexOf("/services")), subscription_eprs.indexOf(epr));
		} else {
			throw new IllegalArgumentException("Only subscriptions to MUWS advertisement events allowed!");
		}
	}
	
	/**
	 * One SOAP client shared by both unsubscriber threads.
	 */
	private static final SoapClient client = new SimpleHttpSoapClient();

	/**
	 * The unsubscribers read their row's EPR when they are made, since rows may move before the
	 * thread runs, and hand the row update and any error dialog to the event thread, which reads
	 * the table.
	 */
	private static final class EventingUnsubscriber extends Thread {
		private final EndpointReference epr;

		public EventingUnsubscriber(final int index) {
			// Read at construction, on the caller's thread, so the thread targets the chosen
			// subscription even if rows shift before it runs.
			this.epr = subscription_eprs.get(index);
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// The body is an empty wse:Unsubscribe element. It is sent to the subscription manager
			// EPR with the WS-Eventing Unsubscribe action, with the monitor's own EPR as the
			// source.
			Element body = XmlUtils.createElement(new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Unsubscribe", "wse"));

			final Element[] response = client.send(MiniSOAPMonitor.getEndpointReference(), epr, "http://schemas.xmlsoap.org/ws/2004/08/eventing/Unsubscribe", new Element[]{ body });

			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// An empty reply counts as success. Any reply element is taken as failure,
					// which marks the row UNKNOWN and shows an error dialog.
					if (response.length == 0) {
						// The status is updated by EPR rather than by row index, so the row is
						// looked up again when the reply arrives.
						updateSubscription(epr, SubscriptionData.SubscriptionStatus.TERMINATED_CL);
					} else {
						updateSubscription(epr, SubscriptionData.SubscriptionStatus.UNKNOWN);
						JOptionPane.showMessageDialog(subscriptionsTable, "<html>Unable to perform WS-E unsubscribe operation for the<br>selected subscription.  A SoapFault message has been<br>logged in the SOAP Monitor tab for diagnostic purposes.</html>", "WS-Eventing Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
	}
	private static final class NotificationUnsubscriber extends Thread {
		private final EndpointReference epr;

		private NotificationUnsubscriber(final int index) {
			this.epr = subscription_eprs.get(index);
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			try {
				// A WS-N subscription is ended by destroying the subscription resource through a
				// WS-Resource client.
				WsResourceClient resource = new WsResourceClient(epr, MiniSOAPMonitor.getEndpointReference(), client);
				resource.destroy();

				EventQueue.invokeLater(new Runnable() {
					public void run() {
						updateSubscription(epr, SubscriptionData.SubscriptionStatus.TERMINATED_CL);
					}
				});
			} catch (SoapFault exception) {
				// On a SoapFault, the stack trace is printed; then, on the event thread, the row
				// is marked UNKNOWN and an error dialog is shown.
				exception.printStackTrace();
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						updateSubscription(epr, SubscriptionData.SubscriptionStatus.UNKNOWN);

						JOptionPane.showMessageDialog(subscriptionsTable, "<html>Unable to perform WS-N unsubscribe operation for the<br>selected subscription.  A SoapFault message has been<br>logged in the SOAP Monitor tab for diagnostic purposes.</html>", "WS-BaseNotification Error", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		};
	}
	
	/**
	 * Starts one unsubscriber thread for each ACTIVE row and returns without waiting for them.
	 * Rows are not removed here.
	 */
	public static void prepareShutdown() {
		for (int n = 0; n < subscription_eprs.size(); n++) {
			if (subscription_details.get(n).getStatus().equals(SubscriptionData.SubscriptionStatus.ACTIVE)) {
				unsubscribe(n);
			}
		}
	}
}
