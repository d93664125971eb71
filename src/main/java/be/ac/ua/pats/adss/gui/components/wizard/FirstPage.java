/*
 * A wizard page that asks the user to choose WS-Eventing or WS-BaseNotification and to enter the
 * event source's WS-Addressing endpoint. Each radio button stores the chosen specification URI in
 * the wizard data and presets an endpoint address. validateContents gives quick feedback while the
 * user edits. allowNext does the full check of the address and reference parameters, builds the
 * EndpointReference and stores it. For WS-BaseNotification it then fetches the resource property
 * document in the background and fills the property, topic and cache tables held in the wizard
 * settings; for WS-Eventing it clears those tables and proceeds at once.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import be.ac.ua.pats.adss.gui.MiniSOAPMonitor;
import be.ac.ua.pats.adss.gui.components.Utilities;
import be.ac.ua.pats.adss.ws.listener.http.SimpleHttpSoapClient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;
import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.apache.muse.ws.dm.muws.MuwsConstants;
import org.apache.muse.ws.notification.WsnConstants;
import org.apache.muse.ws.resource.remote.WsResourceClient;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FirstPage extends WizardPage
{

    /**
     * Holds both radio buttons so only one can be selected; validateContents reads it to see
     * whether any choice was made.
     */
    private ButtonGroup buttonGroup;
    /**
     * Source of the endpoint address, the reference-parameter XML text and its prefix-to-namespace
     * mappings, all read in allowNext.
     */
    private EndpointEditor endpointEditorPanel;
    private JPanel wsPanel;
    private JRadioButton wseRadioButton;
    private JRadioButton wsnRadioButton;

    /**
     * The button does not exist until initComponents runs, so the click comes last. Clicking it
     * runs its listener, so the specification entry and a preset address are in place before the
     * page is first shown.
     */
    public FirstPage()
    {
        super(getDescription());
        initComponents();
        wsnRadioButton.doClick();
    }

    /**
     * Stacks two titled panels vertically: the specification choice above, the endpoint editor
     * below.
     */
    private void initComponents()
    {

        buttonGroup = new ButtonGroup();
        wsPanel = new JPanel();
        wseRadioButton = new JRadioButton();
        wsnRadioButton = new JRadioButton();
        endpointEditorPanel = new EndpointEditor();

        wsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Publish-and-Subscribe WS-* Specifications",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                MiniSOAPMonitor.FONT_BOLD));

        wseRadioButton.setText("WS-Eventing");
        wseRadioButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                wseRadioButtonActionPerformed(evt);
            }
        });

        wsnRadioButton.setText("WS-BaseNotification");
        wsnRadioButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                wsnRadioButtonActionPerformed(evt);
            }
        });

        GroupLayout wsPanelLayout = new GroupLayout(wsPanel);
        wsPanel.setLayout(wsPanelLayout);
        // The trailing gap of at least 297 keeps the specification panel wide even though its
        // radio buttons are short.
        wsPanelLayout.setHorizontalGroup(
                wsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(wsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(wsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(wsnRadioButton)
                        .addComponent(wseRadioButton))
                        .addContainerGap(297, Short.MAX_VALUE))
        );
        wsPanelLayout.setVerticalGroup(
                wsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(wsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(wseRadioButton)
                        .addGap(18, 18, 18)
                        .addComponent(wsnRadioButton)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Without this the two buttons could both be selected at once, and the single-choice rule
        // in validateContents would not hold.
        buttonGroup.add(wseRadioButton);
        buttonGroup.add(wsnRadioButton);

        endpointEditorPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Event Source WS-A Endpoint",
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                MiniSOAPMonitor.FONT_BOLD));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(endpointEditorPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(wsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(wsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)

                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)

                        .addComponent(endpointEditorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)

                        .addContainerGap(86, Short.MAX_VALUE))
        );
    }

    /**
     * Stores the WS-Eventing namespace URI as the chosen specification, asks the wizard to
     * revalidate, then replaces whatever address was typed with a preset one.
     */
    private void wseRadioButtonActionPerformed(ActionEvent evt)
    {
        putWizardData(WizardMapEntries.PUBLISH_SUBSCRIBE_SPEC, "http://schemas.xmlsoap.org/ws/2004/08/eventing");
        userInputReceived(wseRadioButton, evt);
        endpointEditorPanel.setAddress("http://localhost:8181/axis2/services/MyService");
    }

    /**
     * Same as the WS-Eventing handler, but with the WS-BaseNotification URI and its own preset
     * address; switching buttons always overwrites the address field.
     */
    private void wsnRadioButtonActionPerformed(ActionEvent evt)
    {
        putWizardData(WizardMapEntries.PUBLISH_SUBSCRIBE_SPEC, "http://docs.oasis-open.org/wsn/b-2");
        userInputReceived(wsnRadioButton, evt);
        endpointEditorPanel.setAddress("http://localhost:8181/LittleSister/services/RoomServiceGroup");
    }

    /**
     * Static so the constructor can pass it to super before the instance exists.
     */
    public static String getDescription()
    {
        return "Select WS-* Standard";
    }

    /**
     * Only checks that a choice exists and that the address is not empty; an address such as "abc"
     * passes here and is rejected later in allowNext.
     */
    protected String validateContents(Component component, Object event)
    {
        // returns non-null (an error message) if not valid
        if (!Utilities.isRadioButtonSelected(buttonGroup))
        {
            return "No WS-* standard selected";
        }
        if (endpointEditorPanel.getAddress().equals(Utilities.EMPTY_STRING))
        {
            return "Please enter a valid WS-A EPR address";
        }
        return null;     // null indicates valid component state
    }

    /**
     * Runs when the user presses Next. Any failure calls setProblem and returns REMAIN_ON_PAGE, so
     * nothing is stored in the wizard data until the address and parameters are accepted.
     */
    @SuppressWarnings({"unchecked"})
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard)
    {
        String address = endpointEditorPanel.getAddress();
        URI uri = null;
        // URI.create throws IllegalArgumentException on bad syntax, so the string is tested before
        // it is parsed.
        if (Utilities.isValidURI(address))
        {
            uri = URI.create(address);
            // A URI with no scheme, such as "services/MyService", is not absolute and is refused.
            if (!uri.isAbsolute())
            {
                setProblem("Invalid WS-A EndpointReference Address URI");
                return WizardPanelNavResult.REMAIN_ON_PAGE;
            }
        }
        else
        {
            setProblem("Invalid WS-A EndpointReference Address URI");
            return WizardPanelNavResult.REMAIN_ON_PAGE;
        }
        try
        {
            if (uri != null && !uri.toURL().getProtocol().equalsIgnoreCase("http"))
            {
                setProblem("Only SOAP/HTTP WS-A EndpointReferences are supported");
                return WizardPanelNavResult.REMAIN_ON_PAGE;
            }
        }
        catch (MalformedURLException exception)
        {
            exception.printStackTrace();
            setProblem("Only SOAP/HTTP WS-A EndpointReferences are supported");
            return WizardPanelNavResult.REMAIN_ON_PAGE;
        }
        Document doc = null;
        String expression = endpointEditorPanel.getReferenceElements();
        // With no reference-parameter text, doc stays null and the endpoint is built from the
        // address alone.
        if (!expression.isEmpty())
        {
            try
            {
                // The expression is wrapped in one root element that declares wsa and the user's
                // prefixes, so prefixed elements parse. For example, mapping x to urn:a with
                // expression <x:id>5</x:id> gives <wsa:ReferenceParameters xmlns:wsa="..."
                // xmlns:x="urn:a"><x:id>5</x:id></wsa:ReferenceParameters>. Any parse error keeps
                // the user here and shows the exception class.
                StringBuffer sb = new StringBuffer("<wsa:ReferenceParameters xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"");
                Map<String, String> mappings = endpointEditorPanel.getNamespaceMappings();
                // The wsa prefix is already declared on the root, so a user mapping for it is
                // skipped; declaring it twice would make the wrapper XML malformed.
                for (String prefix : mappings.keySet())
                {
                    if (!prefix.equals("wsa"))
                        sb.append(" xmlns:" + prefix + "=\"" + mappings.get(prefix) + '"');
                }
                sb.append(">" + expression + "</wsa:ReferenceParameters>");
                // Encoded as UTF-8, the default encoding an XML parser assumes when there is no
                // declaration, so non-ASCII parameter text is read back unchanged.
                byte[] bytes = sb.toString().getBytes("UTF-8");
                doc = XmlUtils.createDocument(new ByteArrayInputStream(bytes));
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                setProblem("Invalid WS-A ReferenceParameters.  Please correct [" + exception.getClass().getName() + "].");
                return WizardPanelNavResult.REMAIN_ON_PAGE;
            }
        }
        final EndpointReference epr = new EndpointReference(uri);
        if (doc != null)
        {
            // The wrapper root is only a container; each element returned under it becomes one
            // reference parameter of the endpoint.
            Element root = XmlUtils.getDocumentRoot(doc);
            Element[] parameters = XmlUtils.getAllElements(root);
            for (int n = 0; n < parameters.length; n++)
            {
                epr.addParameter(parameters[n]);
            }
        }
        // Stored before the specification branch, so both the WS-Eventing and WS-BaseNotification
        // paths see the same endpoint.
        putWizardData(WizardMapEntries.WSA_EPR, epr);
        if (wsnRadioButton.isSelected())
        {
            // A deferred result: the wizard calls start with a progress handle and moves on only
            // when finished is called, or stays when failed is called.
            return new WizardPanelNavResult()
            {
                @Override
                public boolean isDeferredComputation()
                {
                    return true;
                }

                @Override
                @SuppressWarnings({"unchecked"})
                public void start(Map settings, final ResultProgressHandle progress)
                {
                    // Settings here is the wizard's map, which must already hold
                    // AbstractPropertiesTable objects under the RP, topic and cache table keys
                    // used below.
                    progress.setBusy("<html><b>Retrieving Resource Properties...</b></html>");
                    // The remote call runs on the shared executor, and get blocks this method
                    // until it ends. A SoapFault thrown by the call comes back wrapped, which is
                    // why the catch block prints the cause.
                    FutureTask<Element> proxy = new FutureTask<Element>(new RPDocRetriever());
                    MiniSOAPMonitor.executor.submit(proxy);
                    try
                    {
                        Element rpDoc = proxy.get();
                        // First, check for WS-Topic support
                        Collection<String> dialects = Arrays.asList(XmlUtils.getElementsText(rpDoc, WsnConstants.TOPIC_DIALECT_QNAME));
                        // The resource must list the Concrete topic dialect among its advertised
                        // dialects; otherwise the step fails with a message naming the endpoint.
                        if (dialects == null || !dialects.contains("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete"))
                        {
                            String msg = "<html>The WS-Resource identified by WS-A EndpointReference '"
                                    + epr.getAddress().toString()
                                    + "' does not "
                                    + "provide WS-Notification support for the WS-Topics Concrete dialect."
                                    + "<br><br><ul>"
                                    + SubscribeWizardController.WSRESOURCE_ISSUE
                                    + SubscribeWizardController.WSN_ISSUE
                                    + "</ul><br><br></html>";
                            progress.failed(msg, true);
                            return;
                        }
                        // Collect the advertised topics to see whether the WS-Resource can be destroyed
                        Collection<QName> topics = new ArrayList<QName>();
                        // Collects the topics each TopicExpression names. An expression with no
                        // Dialect attribute is taken as Concrete, one with any other dialect is
                        // skipped, and a null QName is dropped.
                        Element[] topic_expressions = XmlUtils.getElements(rpDoc, WsnConstants.TOPIC_EXPRESSION_QNAME);
                        for (int n = 0; n < topic_expressions.length; n++)
                        {
                            // Only the Concrete expression dialect is supported
                            if (topic_expressions[n].hasAttribute("Dialect"))
                            {
                                String dialect = topic_expressions[n].getAttribute("Dialect");
                                if (!"http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete".equals(dialect))
                                    continue;
                            }
                            QName topic = XmlUtils.getQName(topic_expressions[n]);
                            if (topic != null)
                            {
                                topics.add(topic);
                            }
                        }
                        // True only when the advertised ManageabilityEndpoint destruction topic is
                        // among the collected topics; for example, a resource that advertises only
                        // other topics gives false.
                        putWizardData(WizardMapEntries.Notification.WSRL_DESTROY_ENABLED, topics.contains(MuwsConstants.ADV_ME_DESTRUCTION_TOPIC));
                        // Resource Properties Document
                        ((AbstractPropertiesTable) settings.get(WizardMapEntries.Notification.RP_TABLE)).updateResourcePropertyDocument(rpDoc);
                        ((AbstractPropertiesTable) settings.get(WizardMapEntries.Notification.TOPIC_TABLE)).updateResourcePropertyDocument(rpDoc);
                        if (rpDoc != null)
                        {
                            List<String> capabilities = Arrays.asList(XmlUtils.getElementsText(rpDoc, MuwsConstants.MANAGEABILITY_CAPABILITY_QNAME));
                            // The cache element is looked up even when the capability is absent;
                            // the capability test below decides whether it is used.
                            Element cache = XmlUtils.getElement(rpDoc, RRCacheFilter.RR_CACHE_RP_QNAME);
                            // The cache table is filled only when the resource advertises this
                            // capability and also carries the cache property. Otherwise it is
                            // emptied, so no cache of an earlier resource stays.
                            ((AbstractPropertiesTable) settings.get(WizardMapEntries.Notification.CACHE_TABLE)).updateResourcePropertyDocument(
                                    capabilities.contains("http://pats.ua.ac.be/adss/rr") ? cache : null);
                        }
                                // No resource property document available
                        else
                        {
                            ((AbstractPropertiesTable) settings.get(WizardMapEntries.Notification.CACHE_TABLE)).updateResourcePropertyDocument(null);
                        }
                        // Passing null as the result lets the wizard advance now that the tables
                        // are filled.
                        progress.finished(null);
                    }
                    catch (Exception exception)
                    {
                        // Any failure in this block lands here: a failed retrieval, a missing
                        // table in the settings or an error while filling a table. Each produces
                        // the same list of possible causes.
                        String msg = "<html>The resource property document could not be retrieved for the WS-Resource identified by WS-A EndpointReference '"
                                + epr.getAddress().toString()
                                + "'."
                                + "<br><br><ul>"
                                + SubscribeWizardController.EPR_ISSUE
                                + SubscribeWizardController.NW_ISSUE
                                + SubscribeWizardController.TRANSPORT_ISSUE
                                + SubscribeWizardController.SECURITY_ISSUE
                                + SubscribeWizardController.WSRESOURCE_ISSUE
                                + "</ul><br><br>"
                                + SubscribeWizardController.SOAP_FAULT_LOGGED
                                + "</html>";
                        progress.failed(msg, true);
                        (exception.getCause() != null ? exception.getCause() : exception).printStackTrace();
                    }
                }

                // Builds a resource client that sends to the chosen endpoint over the plain HTTP
                // SOAP client, with the anonymous addressing role as the source endpoint.
                final class RPDocRetriever implements Callable<Element>
                {
                    public Element call() throws SoapFault
                    {
                        // A SOAP fault from the resource is thrown as SoapFault and reaches start
                        // through the FutureTask.
                        return new WsResourceClient(epr, new EndpointReference(URI.create("http://www.w3.org/2005/08/addressing/role/anonymous")), new SimpleHttpSoapClient()).getResourcePropertyDocument();
                    }
                }
            };
        }
        ((AbstractPropertiesTable) settings.get(WizardMapEntries.Notification.RP_TABLE)).updateResourcePropertyDocument(null);
        ((AbstractPropertiesTable) settings.get(WizardMapEntries.Notification.TOPIC_TABLE)).updateResourcePropertyDocument(null);
        ((AbstractPropertiesTable) settings.get(WizardMapEntries.Notification.CACHE_TABLE)).updateResourcePropertyDocument(null);
        // Reached only for WS-Eventing. The three tables were just cleared so no data from an
        // earlier WS-BaseNotification resource stays, and no remote call is needed before moving
        // on.
        return WizardPanelNavResult.PROCEED;


    }
}
