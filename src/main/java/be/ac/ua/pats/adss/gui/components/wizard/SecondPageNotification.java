/*
 * Builds the wizard page on which the user picks a WS-Notification filter: no filter, an XPath
 * message pattern, a WS-Topic chosen from a table, or a producer-properties expression in either
 * the XPath or the cache ("ADSS RR") dialect. The three property tables come from the wizard's
 * data map. Model and selection events from them enable or disable radio buttons, keep the
 * expression editor's namespace prefixes current and trigger revalidation through
 * validateContents. On Next, allowNext turns the choices into a filter object and stores it in the
 * settings. It then returns a deferred result that fetches the endpoint's resource metadata
 * descriptor on the shared executor and uses it to hide the properties that cannot be observed.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.ws.listener.http.SimpleHttpSoapClient;

import java.awt.Component;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.DefaultRowSorter;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.xml.namespace.QName;

import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.notification.impl.MessagePatternFilter;
import org.apache.muse.ws.notification.impl.ProducerPropertiesFilter;
import org.apache.muse.ws.notification.impl.TopicFilter;
import org.apache.muse.ws.resource.basefaults.BaseFault;
import org.apache.muse.ws.resource.metadata.ext.WsrfMetadataExchangeClient;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * {@link JPanel} sub-class aggregating all the elements used by the user to configure a WS-Notification message filter of
 * a certain dialect.<br>
 * <br>
 * The <i>Next</i> button will be enabled only if the user has specified a filter value. On <i>Next</i>, the filter is
 * stored in the wizard settings and the RMD of the selected endpoint is retrieved in the background.
 */
public class SecondPageNotification extends WizardPage implements ListSelectionListener, TableModelListener, RowSorterListener {
    /**
     * Tooltip HTML for the cache dialect radio button and its label; the same text is set on both
     * so either one explains the choice.
     */
    private static final String RR_TOOLTIP =
        "<html>This proprietary XPath-based dialect allows to receive notifications<br>" +
        "whenever the value of <br>" +
        "some XPath guard expression changes. This <br>" +
        "option is not compatible with official Apache MUSE distributions.</html>";
    /**
     * Tooltip HTML shown on the WS-Topic filter radio button.
     */
    private static final String TOPIC_TOOLTIP =
        "<html>The WSN spec actually has an entire sub-spec devoted to topics " +
        "(appropriately named WS-Topics); <br>" +
        "this sub-spec defines the creation and manipulation of topics at " +
        "design time and run time. The <br>" +
        "topic system is a way to categorize your notifications so that " +
        "clients can select a group of similar<br>" +
        "notifications using a simple name. The collection of topics that a resource publishes is called its <br>" +
        "topic set. The topic set can be read by clients using " +
        "WS-ResourceProperties (WSRP) -- each topic is<br>" +
        "represented by an instance of the WSN TopicExpression property and you can retrieve all of the <br>" +
        "TopicExpression values using the WSRP GetResourceProperty() operation. Any value in a resource's <br>" +
        "topic set can be used to create a topic filter and included in a WSN Subscribe request. If the client <br>" +
        "specifies a valid topic in the topic filter, the subscription created will only be for notifications <br>" +
        "published with the given topic name.</html>";
    /**
     * Tooltip HTML shown on the message filter radio button.
     */
    private static final String MSG_TOOLTIP =
        "<html>Message patterns allow a subscriber to filter messages using a simple query string; <br>" +
        "by default, the only query dialect is XPath 1.0.  You can go from <i>/*</i> (all messages) to<br>" +
        "<i>/*/*/muws1:ManagementEvent</i> (all messages compliant with the WSDM Event Format) to <br>" +
        "<i>/*/*/muws1:ManagementEvent/muws2:Situation/muws2:StartSituation</i> " +
        "(all WEF-compliant <br>" +
        "messages with an event describing resource start up) by changing a string literal rather than<br>studying a topic set.</html>";
    /**
     * Tooltip HTML shown on the producer properties filter radio button.
     */
    private static final String PROD_PROP_TOOLTIP =
        "<html>The resource properties filter lets subscribers instruct the producer to only send notifications<br>" +
        "when certain resource properties have certain values. For example, if a subscriber only wanted to <br>" +
        "receive notifications when the producer was in some kind of trouble, it might create a filter for <br>" +
        "the <i>muws2:OperationalStatus</i> property with values <i>PartiallyAvailable</i> and " +
        "<i>Unavailable</i>. This<br>" +
        "would make it so that notifications started flowing to the consumer when <i>muws2:OperationalStatus</i><br>" +
        "indicated that the resource was experiencing non-trivial problems and would stop the flow as soon <br>" +
        "as the property was changed back to <i>Available</i>. The resource properties filter is useful because <br>" +
        "it is the only way to incorporate a resource's state into the filter equation.</html>";
    /**
     * Holds the XPath editor; it is visible only while the message or producer-properties filter
     * is selected.
     */
    private javax.swing.JPanel XPathEditorPanel;
    private javax.swing.ButtonGroup dialectsButtonGroup;
    /**
     * Holds the XPath and cache dialect choice; it is shown only together with the XPath editor
     * panel.
     */
    private javax.swing.JPanel dialectsPanel;
    private javax.swing.JPanel filtersPanel;
    private javax.swing.ButtonGroup filtersbuttonGroup;
    private javax.swing.JRadioButton msgFilterRadioButton;
    private javax.swing.JRadioButton noFilterRadioButton;
    private javax.swing.JRadioButton ppRadioButton;
    /**
     * One scroll pane that shows whichever table fits the current filter: the topic table, the
     * resource-properties table or the cache table.
     */
    private javax.swing.JScrollPane rpScrollPane;
    private javax.swing.JLabel rrLabel;
    private javax.swing.JRadioButton rrRadioButton;
    private javax.swing.JRadioButton topicFilterRadioButton;
    private javax.swing.JLabel xpathLabel;
    private javax.swing.JRadioButton xpathRadioButton;
    /**
     * Expression editor whose text, XPath check and prefix-to-namespace map feed validateContents
     * and allowNext.
     */
    private XsdAnyTextArea xsdAnyTextArea;
    /**
     * Tables taken from the wizard data map rather than created here, so other steps of the wizard
     * see the same instances and their row filters and selections.
     */
    private AbstractPropertiesTable rpTable;
    private AbstractPropertiesTable topicTable;
    private AbstractPropertiesTable cacheTable;

    /**
     * <b>Allocate</b> and <b>initialize</b> a new {@link SecondPageNotification} instance
     * @param collectedData the {@link Map} of all data collected so far
     */
    public SecondPageNotification(Map collectedData) {
        // The heading text comes from a static method because no instance method can run before
        // the super constructor call.
        super(getDescription());
        // Components must exist before initializeTables runs, because the events it fires reach
        // tableChanged, which touches the radio buttons and the editor.
        initComponents();
        // Needs the three table entries in collectedData; a missing one fails with a
        // NullPointerException while the listeners are being registered.
        initializeTables(collectedData);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Both button groups make their radio buttons mutually exclusive; the radio buttons are
        // added to them after layout, further below.
        filtersbuttonGroup = new javax.swing.ButtonGroup();
        dialectsButtonGroup = new javax.swing.ButtonGroup();
        XPathEditorPanel = new javax.swing.JPanel();
        xsdAnyTextArea = new XsdAnyTextArea();
        filtersPanel = new javax.swing.JPanel();
        noFilterRadioButton = new javax.swing.JRadioButton();
        msgFilterRadioButton = new javax.swing.JRadioButton();
        topicFilterRadioButton = new javax.swing.JRadioButton();
        ppRadioButton = new javax.swing.JRadioButton();
        rpScrollPane = new javax.swing.JScrollPane();
        dialectsPanel = new javax.swing.JPanel();
        xpathRadioButton = new javax.swing.JRadioButton();
        rrRadioButton = new javax.swing.JRadioButton();
        xpathLabel = new javax.swing.JLabel();
        rrLabel = new javax.swing.JLabel();

        XPathEditorPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "XPath Expression Editor", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));
        // The initial state matches "Disable Filtering": the editor, the table pane and the
        // dialects panel all start hidden.
        XPathEditorPanel.setVisible(false);

        GroupLayout XPathEditorPanelLayout = new GroupLayout(XPathEditorPanel);
        XPathEditorPanel.setLayout(XPathEditorPanelLayout);
        XPathEditorPanelLayout.setHorizontalGroup(
            XPathEditorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(XPathEditorPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(xsdAnyTextArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        XPathEditorPanelLayout.setVerticalGroup(
            XPathEditorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(XPathEditorPanelLayout.createSequentialGroup()
                .addComponent(xsdAnyTextArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        filtersPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Available WS-N Filters", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));
        // The large minimum size lets the filters panel take all the horizontal space the outer
        // layout offers.
        filtersPanel.setMinimumSize(new java.awt.Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        // Starting with no filter selected keeps validateContents satisfied until the user picks
        // something.
        noFilterRadioButton.setSelected(true);
        noFilterRadioButton.setText("Disable Filtering");
        noFilterRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noFilterRadioButtonActionPerformed(evt);
            }
        });

        msgFilterRadioButton.setText("Message Filter");
        msgFilterRadioButton.setToolTipText(MSG_TOOLTIP);
        msgFilterRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                msgFilterRadioButtonActionPerformed(evt);
            }
        });

        topicFilterRadioButton.setText("WS-Topic Filter");
        topicFilterRadioButton.setToolTipText(TOPIC_TOOLTIP);
        topicFilterRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                topicFilterRadioButtonActionPerformed(evt);
            }
        });

        ppRadioButton.setText("Producer Properties Filter");
        ppRadioButton.setToolTipText(PROD_PROP_TOOLTIP);
        ppRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ppRadioButtonActionPerformed(evt);
            }
        });

        // Becomes visible only when the topic or producer-properties handler places a table in it.
        rpScrollPane.setVisible(false);

        GroupLayout filtersPanelLayout = new GroupLayout(filtersPanel);
        filtersPanel.setLayout(filtersPanelLayout);
        filtersPanelLayout.setHorizontalGroup(
            filtersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(filtersPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(filtersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(noFilterRadioButton)
                    .addComponent(msgFilterRadioButton)
                    .addComponent(topicFilterRadioButton)
                    .addComponent(ppRadioButton))
                .addGap(67, 67, 67)
                .addComponent(rpScrollPane, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
                .addContainerGap())
        );
        filtersPanelLayout.setVerticalGroup(
            filtersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(filtersPanelLayout.createSequentialGroup()
                .addGroup(filtersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rpScrollPane, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
                    .addGroup(filtersPanelLayout.createSequentialGroup()
                        .addGap(15, 15, 15)
                        .addComponent(noFilterRadioButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(msgFilterRadioButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(topicFilterRadioButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(ppRadioButton)))
                .addContainerGap())
        );

        // Gives the four filter radio buttons the same height so their spacing stays even.
        filtersPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {msgFilterRadioButton, noFilterRadioButton, ppRadioButton, topicFilterRadioButton});

        filtersbuttonGroup.add(noFilterRadioButton);
        filtersbuttonGroup.add(msgFilterRadioButton);
        filtersbuttonGroup.add(topicFilterRadioButton);
        filtersbuttonGroup.add(ppRadioButton);

        dialectsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Available Dialects", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));
        dialectsPanel.setVisible(false);

        // XPath is the default dialect; the handlers reset to it whenever an XPath-based filter is
        // chosen.
        xpathRadioButton.setSelected(true);
        xpathRadioButton.setText("XPath 1.0");
        xpathRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                xpathRadioButtonActionPerformed(evt);
            }
        });

        rrRadioButton.setText("ADSS RR");
        rrRadioButton.setToolTipText(RR_TOOLTIP);
        rrRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rrRadioButtonActionPerformed(evt);
            }
        });

        // The label beside each dialect button shows the identifier of that dialect.
        xpathLabel.setText("http://www.w3.org/2001/XMLSchema");

        rrLabel.setText("http://pats.ua.ac.be/adss/rr");
        rrLabel.setToolTipText(RR_TOOLTIP);

        GroupLayout dialectsPanelLayout = new GroupLayout(dialectsPanel);
        dialectsPanel.setLayout(dialectsPanelLayout);
        dialectsPanelLayout.setHorizontalGroup(
            dialectsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(dialectsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(dialectsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(xpathRadioButton)
                    .addComponent(rrRadioButton))
                .addGap(69, 69, 69)
                .addGroup(dialectsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(rrLabel, GroupLayout.PREFERRED_SIZE, 268, GroupLayout.PREFERRED_SIZE)
                    .addComponent(xpathLabel, GroupLayout.PREFERRED_SIZE, 268, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Linking the widths of the buttons and of the labels lines the two dialect rows up as
        // columns.
        dialectsPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {rrRadioButton, xpathRadioButton});

        dialectsPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {rrLabel, xpathLabel});

        dialectsPanelLayout.setVerticalGroup(
            dialectsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(dialectsPanelLayout.createSequentialGroup()
                .addGroup(dialectsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(xpathRadioButton)
                    .addComponent(xpathLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(dialectsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(rrRadioButton)
                    .addComponent(rrLabel))
                .addContainerGap(3, Short.MAX_VALUE))
        );

        dialectsPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {rrRadioButton, xpathRadioButton});

        dialectsPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {rrLabel, xpathLabel});

        dialectsButtonGroup.add(xpathRadioButton);
        dialectsButtonGroup.add(rrRadioButton);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(XPathEditorPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(dialectsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(filtersPanel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 438, Short.MAX_VALUE))
                .addContainerGap())
        );

        // All three panels share one width, so showing or hiding the editor and dialect panels
        // does not shift the filters panel sideways.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {XPathEditorPanel, dialectsPanel, filtersPanel});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(filtersPanel, GroupLayout.PREFERRED_SIZE, 163, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addComponent(dialectsPanel, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 13, Short.MAX_VALUE)
                .addComponent(XPathEditorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

    }// </editor-fold>

    /**
     * Reads the shared tables and registers this page as a listener on them. Firing dataChanged on
     * the topic and cache models calls tableChanged at once, so the enablement of the topic and
     * cache buttons and the editor's namespace prefixes match the current data before the page is
     * shown.
     */
    private void initializeTables(Map collectedData) {
        rpTable = (AbstractPropertiesTable) collectedData.get(WizardMapEntries.Notification.RP_TABLE);
        topicTable = (AbstractPropertiesTable) collectedData.get(WizardMapEntries.Notification.TOPIC_TABLE);
        cacheTable = (AbstractPropertiesTable) collectedData.get(WizardMapEntries.Notification.CACHE_TABLE);
        // Selecting a topic row has to trigger revalidation, because validateContents demands a
        // selected topic when the topic filter is active.
        topicTable.getSelectionModel().addListSelectionListener(this);

        // fire some events to update namespace mappings at page activation
        AbstractTableModel model = (AbstractTableModel) topicTable.getModel();
        // The listener is added before firing, so this fire reaches tableChanged; cacheTable and
        // rpTable are already assigned here, which tableChanged and initializeNamespaceMappings
        // need.
        model.addTableModelListener(this);
        model.fireTableDataChanged();
        model = (AbstractTableModel) cacheTable.getModel();
        model.addTableModelListener(this);
        model.fireTableDataChanged();

        // The resource-properties model only gets a listener, with no initial fire; its later
        // changes refresh the namespace mappings through tableChanged.
        rpTable.getModel().addTableModelListener(this);
        // Sorter events from the properties table are handled by sorterChanged.
        rpTable.getRowSorter().addRowSorterListener(this);
    }

    /**
     * Copies each prefix-to-URI pair from the resource-properties data set into the editor. For
     * example, a mapping muws2 to some URI lets the user type muws2:OperationalStatus and have it
     * resolved. It is called after every table model change.
     */
    private void initializeNamespaceMappings() {
        Map<String, String> mappings =
            ((ResourcePropertiesTable.ResourcePropertiesDataSet) ((AbstractPropertiesTable.AbstractPropertiesTableModel) rpTable.getModel()).getDataSet()).
            getNamespaceMappings();
        for (String prefix : mappings.keySet())
            xsdAnyTextArea.registerNamespaceMapping(prefix, mappings.get(prefix));
    }

    /**
     * When the producer-properties filter is active, choosing the cache dialect swaps the listed
     * properties to the cache table; with any other filter only the dialect selection changes.
     */
    private void rrRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (ppRadioButton.isSelected())
            rpScrollPane.setViewportView(cacheTable);
    }

    /**
     * The reverse swap: the XPath dialect lists the plain resource-properties table.
     */
    private void xpathRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (ppRadioButton.isSelected())
            rpScrollPane.setViewportView(rpTable);
    }

    /**
     * Shows the editor, the dialect choice and the properties table. It resets the dialect to
     * XPath without firing that button's handler, and offers the cache dialect only when the cache
     * table has at least one row.
     */
    private void ppRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        XPathEditorPanel.setVisible(true);
        rpScrollPane.setViewportView(rpTable);
        rpScrollPane.setVisible(true);
        xpathRadioButton.setSelected(true);
        // An empty cache table leaves nothing for the cache dialect to filter on, so its button
        // stays disabled.
        rrRadioButton.setEnabled(cacheTable.getRowCount() != 0);
        dialectsPanel.setVisible(true);
    }

    /**
     * A topic filter needs no expression or dialect, only a selected row in the topic table.
     */
    private void topicFilterRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        XPathEditorPanel.setVisible(false);
        dialectsPanel.setVisible(false);
        rpScrollPane.setViewportView(topicTable);
        rpScrollPane.setVisible(true);
    }

    /**
     * A message filter uses the XPath editor with no table. The cache dialect is disabled because
     * allowNext builds a cache filter only for the producer-properties choice.
     */
    private void msgFilterRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        XPathEditorPanel.setVisible(true);
        rpScrollPane.setVisible(false);
        xpathRadioButton.setSelected(true);
        rrRadioButton.setEnabled(false);
        dialectsPanel.setVisible(true);
    }

    /**
     * Returns to the starting state; allowBack also reaches it programmatically through doClick.
     */
    private void noFilterRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {
        XPathEditorPanel.setVisible(false);
        rpScrollPane.setVisible(false);
        dialectsPanel.setVisible(false);
    }

    /**
     * Obtain a brief description of what this wizard page is supposed to do
     * @return the message that will be displayed in page's <i>heading</i> section.
     */
    public static String getDescription() {
        // Static so the constructor can pass it to the super constructor.
        return "WS-N Filtering Settings";
    }

    /**
     * <i><b><font color="Yellow">Event Caller:</font></b></i>
     * This method is invoked by {@link Wizard} for validating this {@link WizardPage}.<br>
     * @param component the component we want to validate;
     * @param event the event the triggered this method, can be internal (JVM) either outside (JTextField, JButton etc)
     * @return the actual {@link String} message describing the problem, if any.
     * If the {@link String} returned is <code>null</code> then page's internal settings are OK.
     */
    protected String validateContents(Component component, Object event) {
        // Expression-based filters need non-empty editor text; the XPath syntax itself is checked
        // later, in allowNext.
        if ((msgFilterRadioButton.isSelected() || ppRadioButton.isSelected()) && xsdAnyTextArea.getExpression().isEmpty())
            return "Please enter a filter value";
        // -1 means no row is selected; clearing the selection on topic model changes or on Back
        // brings this message back.
        if (topicFilterRadioButton.isSelected() && topicTable.getSelectedRow() == -1)
            return "Click a topic in the table to proceed...";

        // Null means the page is valid, which includes the "Disable Filtering" case.
        return null;
    }

    /**
     * Callback method, allows user to go back to the previous page and return a navigation result which specifies if
     * the {@link Wizard} should allow or refuse this action
     * @param stepName the name under which this step was registered
     * @param settings contains everything the user has entered to this point
     * @param wizard the {@link Wizard} object managing the process
     * @return {@link WizardPanelNavResult#PROCEED} to let the wizard proceed, any other return code to "stop" the previous-wizard-step transfer.
     */
    public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
        // doClick runs the "Disable Filtering" handler as a real click would, hiding the editor,
        // the table pane and the dialects panel, so a later visit starts clean.
        noFilterRadioButton.doClick();
        xsdAnyTextArea.reset();
        // Clearing the selection also raises a selection event that valueChanged turns into a
        // revalidation.
        topicTable.clearSelection();

        return WizardPanelNavResult.PROCEED;
    }

    /**
     * Callback method, allows user to go to the next page and return a navigation result which specifies whether
     * the {@link Wizard} should allow or refuse this action
     * @param stepName the name under which this step was registered
     * @param settings contains everything the user has entered to this point
     * @param wizard the {@link Wizard} object managing the process
     * @return {@link WizardPanelNavResult#PROCEED} to let the user go to the next page, any other return code
     * to "stop" the next-wizard-step transfer. If you return {@link WizardPanelNavResult#REMAIN_ON_PAGE}, please
     * be sure to call {@link WizardPage#setProblem(String)} in order to display an explanatory message.
     */
    @SuppressWarnings("unchecked")
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        // Builds the filter matching the selected radio button, stores it under FILTER_OBJECT and
        // then returns a deferred result that loads the resource metadata. A filter constructor
        // raising BaseFault keeps the user on this page with the class name of the fault.
        try {

            // first of all, construct the object
            Object filter = null;
            if (msgFilterRadioButton.isSelected() || ppRadioButton.isSelected()) {
                // Catches expressions that are non-empty, and so pass validateContents, but do not
                // parse.
                if (!xsdAnyTextArea.validateXPath()) {
                    // if we're here -> the expression could not be validated
                    setProblem("The XPath expression you entered could not be validated");
                    return WizardPanelNavResult.REMAIN_ON_PAGE;
                }

                // retrieve dialect and expression
                String expression = xsdAnyTextArea.getExpression();
                Map<String, String> resolver = xsdAnyTextArea.getNamespaceMappings();
                Map<String, String> namespaces = new HashMap<String, String>();
                for (String prefix : resolver.keySet())
                    if (expression.contains(prefix + ':'))
                        namespaces.put(prefix, resolver.get(prefix));

                // Dialect selection: the message filter always uses the XPath 1.0 dialect, the
                // producer-properties filter with the cache dialect becomes an RRCacheFilter, and
                // otherwise it becomes a ProducerPropertiesFilter with the XPath 1.0 dialect.
                if (msgFilterRadioButton.isSelected())
                    filter = new MessagePatternFilter(expression, namespaces, "http://www.w3.org/TR/1999/REC-xpath-19991116");
                else if (ppRadioButton.isSelected())
                    if (rrRadioButton.isSelected())
                        filter = new RRCacheFilter(expression, namespaces);
                    else
                        filter =
                            new ProducerPropertiesFilter(expression, namespaces, "http://www.w3.org/TR/1999/REC-xpath-19991116");
            } else if (topicFilterRadioButton.isSelected()) {
                // The selected index refers to the view, which sorting can reorder;
                // convertRowIndexToModel maps it to the model row whose topic QName is read.
                int row = topicTable.getSelectedRow();
                QName topic =
                    ((TopicExpressionTable.TopicExpressionsDataSet) ((AbstractPropertiesTable.AbstractPropertiesTableModel) topicTable.getModel()).getDataSet()).
                    getTopicExpressionQName(topicTable.convertRowIndexToModel(row));
                // validateContents has already made sure a row is selected before Next can be
                // used.
                filter = new TopicFilter(topic);
            }

            // store filter and trigger deferred computation to retrieve RMD
            settings.put(WizardMapEntries.FILTER_OBJECT, filter);
            // The endpoint reference chosen earlier in the wizard; the background task reads it to
            // contact the resource.
            final EndpointReference epr =
                (EndpointReference) settings.get(WizardMapEntries.WSA_EPR);

            // A deferred result makes the wizard call start with a progress handle instead of
            // moving to the next page at once; the page changes only after finished is called.
            return new WizardPanelNavResult() {
                public boolean isDeferredComputation() {
                    return true;
                }

                public void start(final Map settings, ResultProgressHandle progress) {
                    // Shows an indeterminate busy message while the metadata request is running.
                    progress.setBusy("<html><b>Retrieving RMD Information...</b></html>");

                    // RMD-retriever inner class
                    final class RMDRetriever<MetadataDescriptor> implements Callable<MetadataDescriptor> {
                        public MetadataDescriptor call() throws SoapFault {
                            return
                            (MetadataDescriptor) new WsrfMetadataExchangeClient(
                                epr,
                                new EndpointReference(
                                    URI.create("http://www.w3.org/2005/08/addressing/role/anonymous")),
                                new SimpleHttpSoapClient()).getRMD();
                        }

                    }

                    // launch deferred background task to retrieve RMD for selected endpoint
                    FutureTask<org.apache.muse.ws.resource.metadata.MetadataDescriptor> proxy =
                        new FutureTask<org.apache.muse.ws.resource.metadata.MetadataDescriptor>(new RMDRetriever());
                    // The task runs on the application's shared executor while this method waits
                    // for it below.
                    MiniSOAPMonitor.executor.submit(proxy);
                    try {
                        // get blocks until the request ends; a SoapFault thrown by call arrives
                        // here wrapped in an ExecutionException and is handled by the catch below.
                        final org.apache.muse.ws.resource.metadata.MetadataDescriptor rmd = proxy.get(); // wait for return value
                        // The properties table is read from the settings map, which the inner
                        // filter captures to turn model indices into property names.
                        final JTable rpTable = (JTable) settings.get(WizardMapEntries.Notification.RP_TABLE);
                        // The descriptor is stored for later steps before the table is filtered.
                        settings.put(WizardMapEntries.RMD_DESCRIPTOR, rmd);

                        // Shows only rows whose property the descriptor lists as writable from
                        // outside and updatable. Every other row is hidden, including properties
                        // the descriptor does not know and every row when the descriptor is null.
                        RowFilter<ResourcePropertiesTable.ResourcePropertiesTableModel, Integer> filter =
                            new RowFilter<ResourcePropertiesTable.ResourcePropertiesTableModel, Integer>() {
                            @Override
                            public boolean include(
                                javax.swing.RowFilter.Entry<? extends ResourcePropertiesTable.ResourcePropertiesTableModel, ? extends Integer> entry) {
                                // entry.getIdentifier() is the model row index, so the property
                                // name is looked up in the data set directly without any view
                                // conversion.
                                QName name =
                                    ((ResourcePropertiesTable.ResourcePropertiesDataSet) ((AbstractPropertiesTable.AbstractPropertiesTableModel) rpTable.getModel()).getDataSet()).
                                    getResourcePropertyQName(entry.getIdentifier());

                                // not mutable resources are not observable...
                                // so do not show non-updatable/settable rows
                                if (rmd != null && rmd.hasProperty(name))
                                    return !rmd.isReadOnlyExternal(name) && rmd.canUpdate(name);

                                return false;
                            }

                        };

                        // set a RowSorter/RowFilter combination to display only mutable resources as candidates for notification
                        ((DefaultRowSorter) rpTable.getRowSorter()).setRowFilter(filter);

                        // if we're here, everything had ran fine (remember, Future#get would have raised Exception in case of errors)
                        rpTable.setRowSelectionAllowed(true);
                        // Passing null completes the deferred step so the wizard can move on.
                        progress.finished(null);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // Any failure while fetching or filtering lands here, and the message
                        // names the endpoint address of the resource that could not be queried.
                        progress.failed("<html>The resource metadata descriptor could not be retrieved for the WS-Resource '" + epr.getAddress() + "'.<br><br>" + SubscribeWizardController.SOAP_FAULT_LOGGED + "</html>", true);
                    }

                }

            };

        } catch (BaseFault exception) {
            // The filter constructors may throw BaseFault; the page stays open and shows the class
            // name of the fault.
            exception.printStackTrace();
            setProblem(
                "XPath-based filter expression could not be instantiated + [" +
                exception.getClass().getName() +
                ']');

            return WizardPanelNavResult.REMAIN_ON_PAGE;
        }
    }

    /**
     * <i><b><font color="Yellow">Event Handler:</font></b></i>
     * @see ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     * @param event a {@link ListSelectionEvent}, dispatched by the topic expression table
     *              through its {@link ListSelectionModel}
     */
    public void valueChanged(ListSelectionEvent event) {
        // Only the final event of a selection change on the topic table triggers revalidation;
        // intermediate events fired while the user drags are skipped.
        if (!event.getValueIsAdjusting() && event.getSource().equals(topicTable.getSelectionModel())) {
            // WizardPage.userInputReceived makes the wizard run validateContents again, which
            // enables or disables Next.
            userInputReceived(rpTable, event);
        }
    }

    /**
     * <i><b><font color="##666699">Event Handler:</font></b></i>
     * @see TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
     * @param event a {@link TableModelEvent}, dispatched by any table monitored here
     */
    public void tableChanged(TableModelEvent event) {
        // One handler serves the topic, cache and resource-properties models, so the source model
        // decides which branch applies.
        TableModel model = (TableModel) event.getSource();

        if (topicTable.getModel().equals(model)) {
            // Row indices may no longer refer to the same topic after a model change, so the
            // selection is dropped and has to be made again.
            topicTable.clearSelection();
            boolean enable = topicTable.getRowCount() != 0;
            topicFilterRadioButton.setEnabled(enable);
            // If the topics disappear while the topic filter is chosen, the page falls back to
            // "Disable Filtering" through its handler, so the topic table is hidden as well.
            if (!enable && topicFilterRadioButton.isSelected())
                noFilterRadioButton.doClick();
        }

        if (cacheTable.getModel().equals(model)) {
            boolean enable = cacheTable.getRowCount() != 0;
            rrRadioButton.setEnabled(enable);
            // Likewise, an empty cache table forces the XPath dialect; its handler swaps the
            // listed table back to the resource properties when the producer-properties filter is
            // active.
            if (!enable && rrRadioButton.isSelected())
                xpathRadioButton.doClick();
        }

        // in any case, namespace mappings of type-safe editor must be updated
        initializeNamespaceMappings();
    }

    /**
     * <i><b><font color="##666699">Event Handler:</font></b></i>
     * @see RowSorterListener#sorterChanged(javax.swing.event.RowSorterEvent)
     * @param event a {@link RowSorterEvent}, dispatched by the {@link RowSorter}
     * registered on the resource properties table
     */
    public void sorterChanged(RowSorterEvent event) {
        // When the resource-properties sorter finishes sorting while no row filter is set and the
        // producer-properties filter is chosen, the properties table is placed in the scroll pane
        // again. This applies even if the cache dialect had put the cache table there.
        DefaultRowSorter sorter = (DefaultRowSorter) event.getSource();
        if (RowSorterEvent.Type.SORTED.equals(event.getType()) && sorter.getRowFilter() == null &&
            ppRadioButton.isSelected())
            rpScrollPane.setViewportView(rpTable);
    }
    
}
