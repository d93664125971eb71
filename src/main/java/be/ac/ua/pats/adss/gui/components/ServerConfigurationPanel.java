/*
 * Builds the server settings panel (port and context path fields, a save checkbox, and a logo that
 * opens an about dialog) and moves those settings to and from an XML configuration. initialize
 * reads the embedded config.xml resource first and then a config.xml in the working directory, so
 * values from the external file overwrite the embedded ones. Loading also registers actuator
 * classes, per-action message handlers and per-action colours with other components. The two text
 * fields are static, so getPort and getContextPath read the fields of whichever panel instance was
 * constructed last. prepareShutdown stops the shared executor, then either writes the current
 * settings back to config.xml or deletes that file, depending on the checkbox.
 */
package be.ac.ua.pats.adss.gui.components;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.wizard.ActuatorClassesList;
import be.ac.ua.pats.adss.ws.handlers.MessageHandler;
import be.ac.ua.pats.adss.ws.listener.http.HttpUtilities;
import be.ac.ua.pats.adss.ws.listener.http.SoapHttpListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.WsaConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServerConfigurationPanel extends JPanel
{

    /**
     * Only builds the widgets; the fields keep their defaults until initialize is called.
     */
    public ServerConfigurationPanel()
    {
        initComponents();
    }
    
    /**
     * The two loads sit in separate try blocks, so a broken embedded resource still lets the
     * external file be applied, and the reverse. loadConfiguration catches its own errors, so
     * these outer catches only see failures in building the documents.
     */
    public void initialize()
    {
        try
        {
            MiniSOAPMonitor.logSystemEvent("Initializing system from default configuration file...");
            // The embedded defaults must be loaded first so that the external file, read next, can
            // overwrite them.
            loadConfiguration(XmlUtils.createDocument(getClass().getResourceAsStream("/be/ac/ua/pats/adss/gui/resources/config.xml")));
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            MiniSOAPMonitor.logSystemEvent("Failure occurred whilst loading embedded configuration file [" + exception.getClass().getName() + "]");
        }
        
        // an external configuration file overrides the embedded defaults
        try
        {
            // A relative path, resolved against the process working directory; prepareShutdown
            // writes to and deletes the same path.
            File file = new File("config.xml");
            if (file.exists())
            {
                MiniSOAPMonitor.logSystemEvent("External configuration file found, system will override default initialization parameters...");
                loadConfiguration(XmlUtils.createDocument(file));
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            MiniSOAPMonitor.logSystemEvent("Failure occurred whilst loading external configuration file [" + exception.getClass().getName() + "]");
        }
        
    }
    
    /**
     * Returns the text exactly as typed; it is only checked when Enter is pressed in the field.
     */
    public static String getContextPath()
    {
        return contextPathTextField.getText();
    }
    
    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text, and the range is not
     * checked here. saveConfiguration calls this, so a bad port makes the whole save fail and be
     * logged.
     */
    public static int getPort()
    {
        return Integer.parseInt(portTextField.getText());
    }
    
    private void initComponents() 
    {

        basicPanel = new JPanel();
        portLabel = new JLabel();
        contextPathLabel = new JLabel();
        // Starting from the defaults means a configuration without port or context-path elements
        // leaves these values in place.
        portTextField = new JTextField(Integer.toString(DEFAULT_PORT));
        contextPathTextField = new JTextField(DEFAULT_CTX_PATH);
        saveCheckBox = new JCheckBox();
        logoLabel = new AboutUsLogoLabel();

        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "SOAP Monitor Configuration: Server", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));

        portLabel.setText("Port");

        contextPathLabel.setText("Context Path");

        portTextField.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
        // A JTextField fires its action on Enter, so validation only happens then; text edited
        // without pressing Enter is never checked.
        portTextField.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                portTextFieldActionPerformed(evt);
            }
        });

        contextPathTextField.setBackground(MiniSOAPMonitor.BACKGROUND_COLOR);
        contextPathTextField.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent evt) 
            {
                contextPathTextFieldActionPerformed(evt);
            }
        });

        // Selected by default, so prepareShutdown saves the settings unless the user clears it.
        saveCheckBox.setSelected(true);
        saveCheckBox.setText("Save settings to configuration file");

        GroupLayout basicPanelLayout = new GroupLayout(basicPanel);
        basicPanel.setLayout(basicPanelLayout);
        // Labels are right-aligned in one column and the fields sit in the next, with the checkbox
        // right-aligned beneath them.
        basicPanelLayout.setHorizontalGroup(
            basicPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(basicPanelLayout.createSequentialGroup()
                .addGap(23, 23, 23)
                .addGroup(basicPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(saveCheckBox)
                    .addGroup(basicPanelLayout.createSequentialGroup()
                        .addGroup(basicPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(contextPathLabel, GroupLayout.Alignment.TRAILING)
                            .addComponent(portLabel, GroupLayout.Alignment.TRAILING))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(basicPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(portTextField, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE)
                            .addComponent(contextPathTextField, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );

        // Keeps both text fields the same width.
        basicPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {contextPathTextField, portTextField});

        basicPanelLayout.setVerticalGroup(
            basicPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(basicPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(basicPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(portLabel)
                    .addComponent(portTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(basicPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(contextPathLabel)
                    .addComponent(contextPathTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(saveCheckBox)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives both fields the same height, as the earlier horizontal link gives them the same
        // width.
        basicPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {contextPathTextField, portTextField});

        // Places the settings panel and the logo side by side, both aligned to the top.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(basicPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(logoLabel))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(logoLabel)
            .addComponent(basicPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
    }

    /**
     * Accepts any integer from 0 to 65535. Both a parse failure and an out-of-range value land in
     * the catch. For example, "70000" throws IllegalArgumentException and "abc" throws
     * NumberFormatException; either way the field is reset to 8282.
     */
    private void portTextFieldActionPerformed(ActionEvent evt) 
    {
        try
        {
            int value = Integer.parseInt(portTextField.getText());
            if (value < 0 || value > 65535)
                throw new IllegalArgumentException();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            portTextField.setText(Integer.toString(DEFAULT_PORT));
            MiniSOAPMonitor.logSystemEvent("Invalid port specified, applying system default... [" + exception.getClass().getName() + "]");
        }
    }                                            

    /**
     * Only whether getLocalURI throws matters, and its result is discarded. NumberFormatException
     * is an IllegalArgumentException, so a non-numeric port resets the context path, not the port.
     * An empty path makes getLocalURI throw IndexOutOfBoundsException and is reset as well.
     */
    private void contextPathTextFieldActionPerformed(ActionEvent evt) 
    {
        try
        {
            String value = contextPathTextField.getText();
            HttpUtilities.getLocalURI(value, Integer.parseInt(portTextField.getText()));
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException exception)
        {
            exception.printStackTrace();
            contextPathTextField.setText(DEFAULT_CTX_PATH);
            MiniSOAPMonitor.logSystemEvent("Invalid context path specified, applying system default... [" + exception.getClass().getName() + "]");
        }
    }

  
    /**
     * Static fields are shared by all instances, and each new panel overwrites them in
     * initComponents.
     */
    private JPanel basicPanel;
    private JLabel contextPathLabel;
    public static JTextField contextPathTextField;
    private JLabel logoLabel;
    private JLabel portLabel;
    public static JTextField portTextField;
    private JCheckBox saveCheckBox;
    
    
  
    /**
     * Every element the configuration reads or writes is in this namespace, under this prefix.
     */
    private static final String ADSS_NS_URI,ADSS_NS_PREFIX;
    private static final QName CONFIG_QNAME,SOAP_MON_QNAME,PORT_QNAME,CTX_PATH_QNAME,MSG_HANDLER_QNAME;
    private static final QName MSG_COLOURS_QNAME,MSG_COLOUR_QNAME,COLOUR_QNAME,CLASS_QNAME,ACTUATOR_QNAME;
    /**
     * Besides filling the fields initially, the defaults let saveConfiguration omit values that
     * were not changed.
     */
    private static final String DEFAULT_CTX_PATH;
    private static final int DEFAULT_PORT;

    /**
     * Runs when the class is initialised, before any constructor, so initComponents can already
     * use DEFAULT_PORT and DEFAULT_CTX_PATH.
     */
    static
    {
        ADSS_NS_URI = "http://pats.ua.ac.be/adss/";
        ADSS_NS_PREFIX = "adss";

        DEFAULT_CTX_PATH = "/services/listener";
        DEFAULT_PORT = 8282;

        CONFIG_QNAME = new QName(ADSS_NS_URI, "configuration", ADSS_NS_PREFIX);
        SOAP_MON_QNAME = new QName(ADSS_NS_URI, "soap-monitor", ADSS_NS_PREFIX);
        PORT_QNAME = new QName(ADSS_NS_URI, "port", ADSS_NS_PREFIX);
        CTX_PATH_QNAME = new QName(ADSS_NS_URI, "context-path", ADSS_NS_PREFIX);
        MSG_HANDLER_QNAME = new QName(ADSS_NS_URI, "message-handler", ADSS_NS_PREFIX);
        MSG_COLOURS_QNAME = new QName(ADSS_NS_URI, "message-colours", ADSS_NS_PREFIX);
        MSG_COLOUR_QNAME = new QName(ADSS_NS_URI, "message-colour", ADSS_NS_PREFIX);
        COLOUR_QNAME = new QName(ADSS_NS_URI, "colour", ADSS_NS_PREFIX);
        CLASS_QNAME = new QName(ADSS_NS_URI, "class", ADSS_NS_PREFIX);
        ACTUATOR_QNAME = new QName(ADSS_NS_URI, "actuator", ADSS_NS_PREFIX);
    }

    /**
     * Everything is inside one try, so the first failure abandons the remaining steps while
     * earlier registrations stay. For example, an actuator class that cannot be found stops the
     * port, path, handlers and colours from being read. Actuators are searched in the whole
     * document; the remaining steps only look inside the soap-monitor element.
     */
    private void loadConfiguration(Document doc)
    {
        try
        {
            Element root = XmlUtils.getDocumentRoot(doc);
            // The class name comes from the namespaced class attribute of each actuator element,
            // not from a child element as it does for handlers.
            Element[] actuators = XmlUtils.findInSubTree(root, ACTUATOR_QNAME);
            for (int n=0; n<actuators.length; n++)
                ActuatorClassesList.registerActuatorClass(Class.forName(actuators[n].getAttributeNS(ADSS_NS_URI, CLASS_QNAME.getLocalPart())));

            // From here on, root is narrowed to the soap-monitor element.
            root = XmlUtils.getElement(root, SOAP_MON_QNAME);

            String value = XmlUtils.getElementText(root, PORT_QNAME);
            // The file's text is copied unchecked, so an invalid port from the file stays until
            // Enter is pressed in the field.
            if (value != null)
                portTextField.setText(value);

            value = XmlUtils.getElementText(root, CTX_PATH_QNAME);
            if (value != null)
                contextPathTextField.setText(value);

            // The search covers the whole subtree, so handler elements are found at any depth
            // below soap-monitor.
            Element[] handlers = XmlUtils.findInSubTree(root, MSG_HANDLER_QNAME);
            for (int n=0; n<handlers.length; n++)
            {
                String className = XmlUtils.getElementText(handlers[n], CLASS_QNAME);
                // Needs a public no-argument constructor. One instance is created per handler
                // element and shared by all the actions listed in it.
                MessageHandler handler = (MessageHandler)Class.forName(className).newInstance();
                String[] actions = XmlUtils.getElementsText(handlers[n], WsaConstants.ACTION_QNAME);
                for (int i=0; i<actions.length; i++)
                    SoapHttpListener.registerActionHandler(actions[i], handler);
            }

            // The search covers the subtree, so it finds the message-colour elements that
            // saveConfiguration wraps in message-colours.
            Element[] colours = XmlUtils.findInSubTree(root, MSG_COLOUR_QNAME);
            for (int n=0; n<colours.length; n++)
            {
                // The colour text is parsed as a decimal integer, and Color(int) takes only the
                // low 24 bits as RGB. For example, "-65536" (what getRGB returns for opaque red)
                // and "16711680" both give red.
                Color colour = new Color(Integer.parseInt(XmlUtils.getElementText(colours[n], COLOUR_QNAME)));
                String[] actions = XmlUtils.getElementsText(colours[n], WsaConstants.ACTION_QNAME);
                for (int i=0; i<actions.length; i++)
                    ColourConfigurationTablePanel.registerActionColour(actions[i], colour);                    
            }
        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
            MiniSOAPMonitor.logSystemEvent("Failure occurred whilst processing configuation file [" + exception.getClass().getName() + "]");
        }
    }

    /**
     * Writes a configuration containing the port and context path only when they differ from the
     * defaults, plus the colour mappings; actuators and handlers are not written. An omitted value
     * falls back to the embedded default on the next start.
     */
    private void saveConfiguration(File file)
    {
        try
        {
            MiniSOAPMonitor.logSystemEvent("Saving current system configuration to " + file.getAbsolutePath() + "...");
            Document doc = XmlUtils.createDocument();
            Element root = (Element)doc.appendChild(XmlUtils.createElement(doc, CONFIG_QNAME));               
            Element soap = (Element)root.appendChild(XmlUtils.createElement(doc, SOAP_MON_QNAME));
            
            // A non-numeric port throws here, which skips the rest and leaves the file unwritten.
            int port = getPort();
            if (port != DEFAULT_PORT)
                soap.appendChild(XmlUtils.createElement(doc, PORT_QNAME, Integer.toString(port)));

            String ctx = getContextPath();
            if (!DEFAULT_CTX_PATH.equals(ctx))
                soap.appendChild(XmlUtils.createElement(doc, CTX_PATH_QNAME, ctx));


            // Actions that share a colour end up in one message-colour element. For example, a and
            // b mapped to red and c to blue give two elements, one holding a and b and one holding
            // c. HashMap iteration makes the element order vary.
            Map<String,Color> mappings = ColourConfigurationTablePanel.getColourMappings();
            if (!mappings.isEmpty())
            {
                Element colours = (Element)soap.appendChild(XmlUtils.createElement(doc, MSG_COLOURS_QNAME));
                // group the actions by their RGB value
                Map<Integer,List<String>> actionsByRgb = new HashMap<Integer,List<String>>();
                for (String action : mappings.keySet())
                {
                    // getRGB includes the alpha byte, so an opaque colour gives a negative number,
                    // such as -65536 for red; loadConfiguration reads it back through Color(int).
                    int rgb = mappings.get(action).getRGB();
                    if (actionsByRgb.containsKey(rgb))
                        actionsByRgb.get(rgb).add(action);
                    else
                    {
                        List<String> list = new ArrayList<String>();
                        list.add(action);
                        actionsByRgb.put(rgb, list);
                    }
                }

                for (Integer rgb : actionsByRgb.keySet())
                {
                    Element colour = (Element)colours.appendChild(XmlUtils.createElement(doc, MSG_COLOUR_QNAME));
                    colour.appendChild(XmlUtils.createElement(doc, COLOUR_QNAME, rgb));
                    for (String action : actionsByRgb.get(rgb))                        
                        colour.appendChild(XmlUtils.createElement(doc, WsaConstants.ACTION_QNAME, action));
                }
            }

            // Writes the complete document, replacing whatever the file held before.
            XmlUtils.toFile(doc, file);
        }
        catch (Exception exception)
        { 
            exception.printStackTrace();
            MiniSOAPMonitor.logSystemEvent("Failed to save settings to external XML file [" + exception.getClass().getName() + "]");
        }
    }
    
    /**
     * The shared executor is shut down first. The save runs on a new thread, but join makes the
     * caller wait until it finishes. If the caller is interrupted while waiting, it stops waiting
     * and the save thread carries on.
     */
    public void prepareShutdown()
    {
        MiniSOAPMonitor.executor.shutdown();
        
        // The same relative path that initialize reads from.
        final File file = new File("config.xml");
        if (saveCheckBox.isSelected())
        {
            try
            {
                Thread thread = new Thread()
                {
                    @Override
                    public void run() 
                    {
                        saveConfiguration(file);
                    }
                };
                
                thread.start();
                thread.join();
            }
            catch (InterruptedException exception)
            { exception.printStackTrace(); }
        }
        else if (file.exists())
            file.delete();
    }
    
    /**
     * Shows the logo with a hand cursor and handles its own mouse events; a click opens the about
     * dialog. It is a non-static inner class, so it can only be created through a panel instance.
     */
    public final class AboutUsLogoLabel extends JLabel implements MouseListener
    {
        public AboutUsLogoLabel()
        {
            super();
            setIcon(new ImageIcon(getClass().getResource(MiniSOAPMonitor.PATS_LOGO_LOCATION)));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            addMouseListener(this);
        }

        /**
         * showMessageDialog is modal, so the caller's thread waits until the dialog is closed.
         */
        @Override
        public void mouseClicked(MouseEvent e)
        { JOptionPane.showMessageDialog(this, new AboutPanel(), "About...", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(getClass().getResource(MiniSOAPMonitor.PATS_LOGO_LOCATION))); }

        /**
         * MouseListener requires these methods; only clicks are acted on.
         */
        @Override public void mousePressed(MouseEvent e) { }
        @Override public void mouseReleased(MouseEvent e) { }
        @Override public void mouseEntered(MouseEvent e) { }
        @Override public void mouseExited(MouseEvent e) { }
    }
}
