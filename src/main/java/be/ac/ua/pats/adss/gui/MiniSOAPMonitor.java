package be.ac.ua.pats.adss.gui;

import be.ac.ua.pats.adss.gui.components.ColourConfigurationTablePanel;
import be.ac.ua.pats.adss.gui.components.ServerConfigurationPanel;
import be.ac.ua.pats.adss.gui.components.SoapMonitorTable;
import be.ac.ua.pats.adss.gui.components.SubscriptionsTablePanel;
import be.ac.ua.pats.adss.gui.components.SystemControlsPanel;
import be.ac.ua.pats.adss.gui.components.SystemLogTextArea;
import be.ac.ua.pats.adss.ws.listener.http.HttpUtilities;
import be.ac.ua.pats.adss.ws.listener.http.SimpleHttpSoapClient;
import be.ac.ua.pats.adss.ws.listener.http.SoapHttpListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.muse.util.StringUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.WsaConstants;
import org.apache.muse.ws.addressing.soap.SoapClient;
import org.apache.muse.ws.resource.sg.remote.ServiceGroupClient;
import org.w3c.dom.Element;

/**
 * A mini SOAP monitor, implemented using Apache Muse.
 * 
 */
public class MiniSOAPMonitor extends JFrame {

	/** The background colour for all GUI components. **/
	public final static Color BACKGROUND_COLOR = new Color(235, 233, 237);

	/** The default font for all GUI components. **/
	public final static Font FONT_PLAIN = new Font("Tahoma", Font.PLAIN, 11);
	/** The bold font for all GUI components. **/
	public final static Font FONT_BOLD = new Font("Tahoma", Font.BOLD, 11);

	/** The location of the PATS Logo image. **/
	public final static String PATS_LOGO_LOCATION = "/be/ac/ua/pats/adss/gui/resources/pats.png";

	/** An executor service used to submit any tasks. **/
	public final static ExecutorService executor = Executors
			.newCachedThreadPool();

	/**
	 * Passing exactly this one argument to main also starts the system controls and registers the
	 * demo services.
	 */
	private final static String RRCACHE_DEMO = "rrcache";

	private ColourConfigurationTablePanel colourConfigurationTablePanel;

	private JPanel configurationPanel;

	private ServerConfigurationPanel serverConfigurationPanel;

	private JScrollPane soapMonitorScrollPane;

	/**
	 * The static fields here are assigned by initComponents, so logSoapMsg, logSystemEvent,
	 * getSOAPMonitorTable and main's demo branch need a MiniSOAPMonitor to have been built first,
	 * or they dereference null.
	 */
	private static SoapMonitorTable soapMonitorTable;

	private SubscriptionsTablePanel subscriptionsTablePanel;

	private static SystemControlsPanel systemControlsPanel;

	private JScrollPane systemLogScrollPane;

	private static JTextArea systemLogTextArea;

	private static JTabbedPane systemPane;

	private JPanel systemPanel;

	/**
	 * Creates a new SOAPMonitor instance.
	 */
	private MiniSOAPMonitor() {
		try {
			// The look and feel is set before initComponents so the components created there pick
			// it up. A failure ends the JVM with status 1.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
			// if we cannot control the look and feel something is fatally wrong
			// - therefore
			// completely shut down the JVM.
			Runtime.getRuntime().exit(1);
		}
		initComponents();
		// Must follow initComponents, which creates this panel.
		serverConfigurationPanel.initialize();
		// This handler is the only way the window closes, since initComponents sets
		// DO_NOTHING_ON_CLOSE.
		addWindowListener(new ShutdownHandler());
		// ensure this window's size will not be bigger than the actual screen
		// size
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// pack() at the end of initComponents has already fixed this size. Clamping keeps the
		// centering offsets from going negative. For example, a 1280x800 screen and a 637x361
		// frame give a location of (321, 219).
		Dimension frameSize = this.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		// center the frame
		this.setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);
	}

	private void initComponents() {
		systemPane = new JTabbedPane();
		soapMonitorScrollPane = new JScrollPane();
		soapMonitorTable = new SoapMonitorTable();
		systemPanel = new JPanel();
		systemControlsPanel = new SystemControlsPanel();
		systemLogScrollPane = new JScrollPane();
		systemLogTextArea = new SystemLogTextArea();
		serverConfigurationPanel = new ServerConfigurationPanel();
		configurationPanel = new JPanel();
		colourConfigurationTablePanel = new ColourConfigurationTablePanel();
		subscriptionsTablePanel = new SubscriptionsTablePanel();

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setTitle("ADSS WS-* RR Tools");
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				this.getClass().getResource(PATS_LOGO_LOCATION)));

		// The table must fit the viewport width because it never scrolls sideways.
		soapMonitorScrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		soapMonitorScrollPane.setViewportView(soapMonitorTable);

		systemPane.addTab("SOAP Monitor", soapMonitorScrollPane);

		systemLogScrollPane.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), "System Log",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, FONT_BOLD));
		systemLogScrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		systemLogTextArea.setColumns(20);
		systemLogTextArea.setRows(5);
		systemLogScrollPane.setViewportView(systemLogTextArea);

		GroupLayout systemPanelLayout = new GroupLayout(systemPanel);
		systemPanel.setLayout(systemPanelLayout);
		systemPanelLayout.setHorizontalGroup(systemPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						systemPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										systemPanelLayout
												.createParallelGroup(
														GroupLayout.Alignment.TRAILING)
												.addComponent(
														systemLogScrollPane,
														GroupLayout.Alignment.LEADING,
														GroupLayout.DEFAULT_SIZE,
														610, Short.MAX_VALUE)
												.addGroup(
														GroupLayout.Alignment.LEADING,
														systemPanelLayout
																.createSequentialGroup()
																.addComponent(
																		systemControlsPanel,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		serverConfigurationPanel,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)))
								.addGap(12, 12, 12)));
		systemPanelLayout.setVerticalGroup(systemPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				systemPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(systemLogScrollPane,
								GroupLayout.DEFAULT_SIZE, 179, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								systemPanelLayout
										.createParallelGroup(
												GroupLayout.Alignment.TRAILING)
										.addComponent(
												serverConfigurationPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(
												systemControlsPanel,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addContainerGap()));

		// Both panels get the height of the taller one.
		systemPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] { serverConfigurationPanel, systemControlsPanel });

		systemPane.addTab("System", systemPanel);

		GroupLayout configurationPanelLayout = new GroupLayout(configurationPanel);
		configurationPanel.setLayout(configurationPanelLayout);
		configurationPanelLayout.setHorizontalGroup(configurationPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						configurationPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(colourConfigurationTablePanel,
										GroupLayout.DEFAULT_SIZE, 612,
										Short.MAX_VALUE).addContainerGap()));
		configurationPanelLayout.setVerticalGroup(configurationPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						configurationPanelLayout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(colourConfigurationTablePanel,
										GroupLayout.DEFAULT_SIZE, 311,
										Short.MAX_VALUE).addContainerGap()));

		systemPane.addTab("Configuration", configurationPanel);

		systemPane.addTab("Subscription Management", subscriptionsTablePanel);
		// Opens on the System tab rather than the first tab, the SOAP monitor.
		systemPane.setSelectedComponent(systemPanel);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(systemPane,
				GroupLayout.DEFAULT_SIZE, 637, Short.MAX_VALUE));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(systemPane, GroupLayout.DEFAULT_SIZE, 361,
						Short.MAX_VALUE));

		// Sizes the frame from the preferred sizes set above. The constructor centers the frame
		// using this size, so pack must run before the constructor's centering.
		pack();
	}

	/**
	 * Launches this application!
	 * 
	 * @param args
	 */
	public static void main(final String args[]) {
		// Construction and showing run on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new MiniSOAPMonitor().setVisible(true);
				// Only the exact single argument "rrcache" starts the demo. Any other arguments
				// are ignored.
				if (args.length == 1 && RRCACHE_DEMO.equals(args[0])) {
					systemControlsPanel.start();
					// The demo waits on an executor thread, so the event dispatch thread is not
					// blocked while the listener starts.
					executor.submit(new SetupRRCacheDemo());
				}
			}
		});
	}

	/** Starts the RRCache demo. **/
	private static final class SetupRRCacheDemo implements Runnable {

		public void run() {
			try {
				// The demo endpoints always use this port. The monitor's own address comes from
				// ServerConfigurationPanel instead.
				int port = 8181;
				// Polls in one-second steps with no timeout, so the task never finishes if the
				// listener is never started. Registration has to wait because getEndpointReference
				// returns the anonymous EPR until the listener runs.
				while (!SoapHttpListener.isRunning()) {
					Thread.sleep(1000);
				}
				// register the two test services with the cache server's
				// service group
				SoapClient client = new SimpleHttpSoapClient();
				// The listener is running at this point, so the monitor EPR passed here is a real
				// address and not the anonymous one.
				ServiceGroupClient group = new ServiceGroupClient(
						new EndpointReference(getLocalAddress(
								"/rrcache/services/RRCacheServer", port)),
						MiniSOAPMonitor.getEndpointReference(), client);
				// Each member is added with null content.
				group
						.add(
								new EndpointReference(
										getLocalAddress(
												"/rrcache/services/RRCacheTestServiceA",
												port)), null);
				group
						.add(
								new EndpointReference(
										getLocalAddress(
												"/rrcache/services/RRCacheTestServiceB",
												port)), null);
			} catch (Exception e) {
				// Any failure, including an unresolvable local host, skips the remaining
				// registrations. The thread's interrupt flag is then set.
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Helper method for creating this machine's Local URI. Assumes localhost
		 * IP.
		 * 
		 * @param contextPath
		 *            - The context path to append.
		 * @param port
		 *            - The port to append.
		 */
		public static URI getLocalAddress(final String contextPath,
				final int port) throws UnknownHostException {
			// Uses this host's resolved IP rather than a loopback name. Throws
			// UnknownHostException if the local host name cannot be resolved.
			String ip = InetAddress.getLocalHost().getHostAddress();
			StringBuffer address = new StringBuffer();
			address.append("http://");
			address.append(ip);
			address.append(':');
			address.append(port);
			if (contextPath.charAt(0) != '/') {
				address.append('/');
			}
			address.append(contextPath);
			// URI.create throws IllegalArgumentException if the assembled string is not a valid
			// URI.
			return URI.create(address.toString());
		}
	}

	/** Gets the table, used to render <code>Element</code>s. **/
	public static JTable getSOAPMonitorTable() {
		return soapMonitorTable;
	}

	/**
	 * Logs the specified SOAP message in the table.
	 * 
	 * @param envelope
	 *            - The SOAP message to log.
	 * @param action
	 *            - The WS-Addressing action this SOAP message has.
	 * @param direction
	 *            - Whether or not this message is an ingoing, outgoing message
	 *            or a fault.
	 */
	public static void logSoapMsg(final Element envelope, final String action,
			final SoapMonitorTable.Direction direction) {
		soapMonitorTable.logSoapMessage(envelope, action, direction);
	}

	/**
	 * Logs the specified system event in the <code>systemLogTextArea</code>.
	 * <p/>
	 * This method will split the specified report String into multiple lines,
	 * splitting on '\n', before appending to the
	 * <code>systemLogTextArea</code>.
	 */
	public static void logSystemEvent(final String report) {
		// The split runs on the caller's thread and the append on the event dispatch thread, so
		// this method may be called from any thread. Each line is appended with its own trailing
		// newline.
		final String[] lines = StringUtils.split(report, "\n");
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for (int n = 0; n < lines.length; n++) {
					systemLogTextArea.append(lines[n] + '\n');
				}
			}
		});
	}

	/**
	 * Returns this monitor's EndpointReference <em>if</em> the
	 * <code>SoapHttpListener</code> is started, only then is this instance
	 * bound to some address. If the <code>SoapHttpListener</code> is currently
	 * not running will return the anonymous EPR, see
	 * {@link WsaConstants#ANONYMOUS_EPR}.
	 */
	public static EndpointReference getEndpointReference() {
		// Built fresh on every call from the panel's current context path and port.
		if (SoapHttpListener.isRunning()) {
			return new EndpointReference(HttpUtilities.getLocalURI(
					ServerConfigurationPanel.getContextPath(), ServerConfigurationPanel.getPort()));
		} else {
			return new EndpointReference(WsaConstants.ANONYMOUS_EPR);
		}
	}

	/** Shuts down the SOAP Monitor when the window is closed. **/
	public final class ShutdownHandler extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			// The window is hidden first and the JVM exit comes last. Without the exit, the
			// executor's non-daemon pool threads or a demo task still polling could keep the JVM
			// alive.
			MiniSOAPMonitor.this.setVisible(false);
			systemControlsPanel.stop(true);
			serverConfigurationPanel.prepareShutdown();
			// force the whole JVM to exit
			Runtime.getRuntime().exit(0);
		}
	}

}
