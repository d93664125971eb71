/*
 * Wizard page where the user chooses either no filtering or an XPath message filter for a
 * WS-Eventing subscription. The two radio buttons show and hide the XPath editor panel.
 * validateContents rejects an empty expression while the message filter is selected. allowNext
 * checks that the XPath is well-formed, keeps only the namespace mappings whose prefix occurs in
 * the expression, and stores a WsEventingMsgFilter under FILTER_OBJECT. It stores null instead
 * when filtering is disabled. The filter serializes itself as a wse:Filter element, and its
 * accepts method returns true for every message.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.notification.Filter;
import org.apache.muse.ws.notification.NotificationMessage;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A second Wizard Page describing possible message filters.
 */
public class SecondPageEventing extends WizardPage {

    /**
     * Holds the expression editor; it is hidden until the Message Filter button is chosen.
     */
    private JPanel XPathEditor;
    private JPanel filtersPanel;
    private ButtonGroup filtersbuttonGroup;
    private JRadioButton msgFilterRadioButton;
    private JRadioButton noFilterRadioButton;
    /**
     * Supplies the expression text, the XPath check and the prefix-to-namespace mappings that
     * allowNext reads.
     */
    private XsdAnyTextArea xsdAnyTextArea;

    /** Creates the WS-Eventing filter settings page. */
    public SecondPageEventing() {
        // getDescription is static so the same title is available to the wizard controller before
        // any page instance exists.
        super(getDescription());
        initComponents();
    }

    // <editor-fold defaultstate="collapsed" desc=" GENERATED CODE ">

    private void initComponents() {
        filtersbuttonGroup = new ButtonGroup();
        filtersPanel = new JPanel();
        noFilterRadioButton = new JRadioButton();
        msgFilterRadioButton = new JRadioButton();
        XPathEditor = new JPanel();
        xsdAnyTextArea = new XsdAnyTextArea();

        filtersPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Available WS-E Filters", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));

        // Starting with Disable Filtering selected matches the editor panel being hidden below, so
        // the page never opens showing an editor for an unselected option.
        noFilterRadioButton.setSelected(true);
        noFilterRadioButton.setText("Disable Filtering");
        noFilterRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noFilterRadioButtonActionPerformed(evt);
            }
        });

        msgFilterRadioButton.setText("Message Filter");
        msgFilterRadioButton.setToolTipText("<html>XPath-based filtering mechanism evaluated at<br>server-side on the message payload.  Dialect:<br><i>http://www.w3.org/TR/1999/REC-xpath-19991116</i></html>");
        msgFilterRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                msgFilterRadioButtonActionPerformed(evt);
            }
        });

        GroupLayout filtersPanelLayout = new GroupLayout(filtersPanel);
        filtersPanel.setLayout(filtersPanelLayout);
        filtersPanelLayout.setHorizontalGroup(
            filtersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(filtersPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(filtersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(noFilterRadioButton)
                    .addComponent(msgFilterRadioButton))
                .addContainerGap(319, Short.MAX_VALUE))
        );
        filtersPanelLayout.setVerticalGroup(
            filtersPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(filtersPanelLayout.createSequentialGroup()
                .addComponent(noFilterRadioButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(msgFilterRadioButton))
        );
        // Linking vertical size gives both radio buttons the same height.
        filtersPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {msgFilterRadioButton, noFilterRadioButton});

        // Adding both buttons to one group makes them mutually exclusive, so exactly one filter
        // choice is selected at a time.
        filtersbuttonGroup.add(noFilterRadioButton);
        filtersbuttonGroup.add(msgFilterRadioButton);

        XPathEditor.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "XPath Expression Editor", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, MiniSOAPMonitor.FONT_BOLD));
        // The panel stays out of view until msgFilterRadioButtonActionPerformed shows it.
        XPathEditor.setVisible(false);

        GroupLayout XPathEditorLayout = new GroupLayout(XPathEditor);
        XPathEditor.setLayout(XPathEditorLayout);
        XPathEditorLayout.setHorizontalGroup(
            XPathEditorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(XPathEditorLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(xsdAnyTextArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        XPathEditorLayout.setVerticalGroup(
            XPathEditorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(XPathEditorLayout.createSequentialGroup()
                .addComponent(xsdAnyTextArea, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(filtersPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(XPathEditor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Linking horizontal size makes the filter panel and the editor panel equally wide.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {XPathEditor, filtersPanel});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(filtersPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(XPathEditor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>

    /**
     * Shows the editor only when the message filter is chosen; switching back hides it but leaves
     * the typed expression in place.
     */
    private void msgFilterRadioButtonActionPerformed(ActionEvent evt) {
        this.XPathEditor.setVisible(true);
    }

    private void noFilterRadioButtonActionPerformed(ActionEvent evt) {
        this.XPathEditor.setVisible(false);
    }

    public static String getDescription() {
        return "WS-E Filtering Settings";
    }

    @Override
    protected String validateContents(Component component, Object event) {
        // A non-null message is reported by the wizard as the page's problem. An empty expression
        // is only a problem while the message filter is selected, and returning null means the
        // page is valid.
        if(msgFilterRadioButton.isSelected() && xsdAnyTextArea.getExpression().isEmpty())
            return "Please enter a filter value";

        return null;
    }

    @Override
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        // The value stays null when filtering is disabled, and that null is what gets stored in
        // the settings.
        WsEventingMsgFilter filter = null;
        if(msgFilterRadioButton.isSelected()){
            // An expression that fails validation keeps the user on this page with a problem
            // message instead of building a filter.
            if(!xsdAnyTextArea.validateXPath()){
                setProblem("The XPath expression you entered could not be validated");
                return WizardPanelNavResult.REMAIN_ON_PAGE;
            }
            final String expression = xsdAnyTextArea.getExpression();
            final Map<String, String> resolver = xsdAnyTextArea.getNamespaceMappings();
            final Map<String, String> namespaces = new HashMap<String, String>();
            // Only prefixes that appear followed by a colon in the expression are kept. For
            // example, with mappings for wsa and ns1 and the expression /ns1:Status, only ns1 ends
            // up declared on the filter.
            for(String prefix : resolver.keySet()){
                if(expression.contains(prefix+':')) namespaces.put(prefix, resolver.get(prefix));
            }                        
            // The dialect is the XPath 1.0 URI, the same one quoted in the Message Filter tooltip.
            filter = new WsEventingMsgFilter(expression, namespaces, "http://www.w3.org/TR/1999/REC-xpath-19991116");
        }

        // The key is written even when filter is null, so returning to this page and choosing
        // Disable Filtering replaces any filter stored earlier.
        settings.put(WizardMapEntries.FILTER_OBJECT, filter);
        return WizardPanelNavResult.PROCEED;
    }

    /**
     * Carries the XPath expression, its namespace declarations and its dialect, and serializes
     * them for the subscription request.
     */
    public static final class WsEventingMsgFilter implements Filter {

        private final Map<String, String> resolver;
        private final String expression;
        private final String dialect;

        public WsEventingMsgFilter(String pattern, Map<String, String> namespaces, String dialect){
            expression = pattern;
            // The given map is stored by reference, not copied.
            resolver = namespaces;
            this.dialect = dialect;
        }

        @Override
        public boolean accepts(NotificationMessage nm) {
            // Every notification is accepted here, so this object does no message filtering of its
            // own.
            return true;
        }

        @Override
        public Element toXML() {
            // Builds the element in a new empty document created for this call.
            return toXML(XmlUtils.createDocument());
        }

        @Override
        public Element toXML(Document doc) {
            // The root is a Filter element in the WS-Eventing 2004/08 namespace with prefix wse,
            // and the XPath expression is its text content.
            final Element root = XmlUtils.createElement(doc, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Filter", "wse"), expression);
            root.setAttribute("Dialect", dialect);
            // Each kept prefix is declared on the Filter element itself, so the prefixes used in
            // the expression resolve wherever the element is serialized.
            for(String prefix : resolver.keySet())
                XmlUtils.setNamespaceAttribute(root, prefix, resolver.get(prefix));
            return root;
        }
    }
}
