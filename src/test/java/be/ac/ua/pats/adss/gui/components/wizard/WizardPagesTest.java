/*
 * Checks how the wizard's pages accept or refuse input. Each test fills a settings map, builds a
 * page into it with PageHost.build, and drives the page's Swing controls through the fixture's edt
 * and onEdt helpers. It then asks allowNext or allowFinish whether the wizard may move on: bad
 * input must give REMAIN_ON_PAGE, and good input gives PROCEED or a deferred step. After that the
 * test reads what the page wrote into the same map. The map is the only state the pages share, so
 * its keys are what a page reads from earlier steps and leaves for later ones.
 */
package be.ac.ua.pats.adss.gui.components.wizard;

import static be.ac.ua.pats.adss.MonitorFixture.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.netbeans.spi.wizard.WizardPanelNavResult.PROCEED;
import static org.netbeans.spi.wizard.WizardPanelNavResult.REMAIN_ON_PAGE;

import be.ac.ua.pats.adss.ws.actuators.ChangeResourcePropertyActuatorFactory;

import java.util.*;

import javax.swing.*;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.*;
import org.apache.muse.ws.resource.metadata.MetadataDescriptor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.netbeans.spi.wizard.PageHost;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

class WizardPagesTest {

    /**
     * Namespace bound to the ls prefix in the test documents, and registered on the filter text
     * areas so that ls:Temperature resolves.
     */
    static final String LS = "http://pats.ua.ac.be/adss/ls";

    @BeforeAll
    static void monitor() {
        frame();
    }

    /** The settings of a wizard run: the tables the first step puts in, empty as it leaves them for WS-E. */
    static Map<Object, Object> settings() {
        // The tables are Swing components (one is cast to JTable below), so they are built through
        // onEdt like every other component here.
        return onEdt(() -> {
            Map<Object, Object> settings = new HashMap<>();
            // The one key starting with "topic" gets a TopicExpressionTable; the other two get
            // ResourcePropertiesTable, and the tests later cast them to that type.
            for (String table : new String[] {"resource.properties.data", "topic.expression.table", "resource.properties.cache"}) {
                AbstractPropertiesTable t = table.startsWith("topic") ? new TopicExpressionTable() : new ResourcePropertiesTable();
                // Tests that need rows call updateResourcePropertyDocument again with a real
                // element, as the cache and actuation tests do.
                t.updateResourcePropertyDocument(null);
                settings.put(table, t);
            }
            return settings;
        });
    }

    static WizardPanelNavResult next(WizardPage page, Map<Object, Object> settings) {
        // The page's class name stands in as the step id and the wizard argument is null; the
        // result is PROCEED, REMAIN_ON_PAGE or a deferred computation.
        return onEdt(() -> page.allowNext(page.getClass().getName(), settings, null));
    }

    @Test
    void theFirstPageRefusesAnythingButAnAbsoluteHttpAddressWithWellFormedParameters() {
        Map<Object, Object> settings = settings();
        FirstPage page = PageHost.build(settings, FirstPage::new);
        // Building the page alone already writes a default specification into the map.
        assertEquals("http://docs.oasis-open.org/wsn/b-2", settings.get("specification"));
        JTextField address = onEdt(() -> find(page, JTextField.class));
        JTextArea parameters = onEdt(() -> find(page, JTextArea.class));
        // A relative path, an address with a space, a non-HTTP scheme and a URN must each keep the
        // wizard on this page.
        for (String refused : new String[] {"services/RoomServiceGroup", "http://host/a b", "ftp://host/x", "urn:test:x"}) {
            edt(() -> address.setText(refused));
            assertSame(REMAIN_ON_PAGE, next(page, settings), refused);
        }
        // Select WS-Eventing, give a valid address, and give a parameter whose p prefix is not yet
        // mapped.
        edt(() -> {
            button(page, "WS-Eventing").doClick();
            address.setText("http://127.0.0.1:9/axis2/services/MyService");
            parameters.setText("<p:id>7</p:id>");
        });
        assertSame(REMAIN_ON_PAGE, next(page, settings), "an unmapped prefix");
        // Once the prefix is mapped the parameter is well formed, so the same input now proceeds.
        edt(() -> find(page, XsdAnyTextArea.class).registerNamespaceMapping("p", "urn:test:p"));
        assertSame(PROCEED, next(page, settings));
        EndpointReference epr = (EndpointReference) settings.get("endpoint.reference");
        assertEquals("http://127.0.0.1:9/axis2/services/MyService", epr.getAddress().toString());
        // The single reference parameter is the p:id element, whose text is 7.
        assertEquals("7", epr.getParameters()[0].getTextContent());
    }

    @Test
    void theFilterPagesRefuseAnXPathThatDoesNotCompile() {
        Map<Object, Object> settings = settings();
        // This page takes the settings map in its constructor as well as through PageHost.
        SecondPageNotification wsn = PageHost.build(settings, () -> new SecondPageNotification(settings));
        edt(() -> {
            button(wsn, "Message Filter").doClick();
            find(wsn, XsdAnyTextArea.class).registerNamespaceMapping("ls", LS);
            // The bracket is never closed, so the XPath cannot compile even though its prefix is
            // mapped.
            find(wsn, JTextArea.class).setText("//ls:Temperature[");
        });
        assertSame(REMAIN_ON_PAGE, next(wsn, settings));

        SecondPageEventing wse = PageHost.build(settings, SecondPageEventing::new);
        edt(() -> {
            button(wse, "Message Filter").doClick();
            find(wse, JTextArea.class).setText("/*[");
        });
        assertSame(REMAIN_ON_PAGE, next(wse, settings));
        edt(() -> find(wse, JTextArea.class).setText("/*"));
        assertSame(PROCEED, next(wse, settings));
        // The accepted expression is stored as element text of the WS-Eventing filter kept under
        // filter.class.
        assertTrue(XmlUtils.toString(((SecondPageEventing.WsEventingMsgFilter) settings.get("filter.class")).toXML(), false).contains(">/*</"));
    }

    @Test
    void producerPropertiesOfferTheRrCacheDialectWhenTheProducerHasACache() throws Exception {
        Map<Object, Object> settings = settings();
        SecondPageNotification page = PageHost.build(settings, () -> new SecondPageNotification(settings));
        AbstractButton rr = onEdt(() -> button(page, "ADSS RR"));
        edt(() -> button(page, "Producer Properties Filter").doClick());
        // The RR dialect stays disabled while the cache table from settings() holds no document.
        assertFalse(onEdt(rr::isEnabled));
        org.w3c.dom.Element cache = root("<rr:ResourcePropertyCache xmlns:rr='" + RRCacheFilter.RR_NAMESPACE + "' xmlns:ls='" + LS
            + "'><ls:Temperature>21</ls:Temperature></rr:ResourcePropertyCache>");
        edt(() -> {
            ((ResourcePropertiesTable) settings.get("resource.properties.cache")).updateResourcePropertyDocument(cache);
            button(page, "Message Filter").doClick();
        });
        // Even with a cache, the RR choice is offered only with the producer properties filter.
        assertFalse(onEdt(rr::isEnabled), "XPath only for message filters");
        edt(() -> {
            button(page, "Producer Properties Filter").doClick();
            rr.doClick();
            find(page, XsdAnyTextArea.class).registerNamespaceMapping("ls", LS);
            find(page, JTextArea.class).setText("ls:Temperature > 25");
        });
        // The fetch must fail, so the endpoint points at a local port from freePort(), with a path
        // that is never served.
        settings.put("endpoint.reference", new EndpointReference(java.net.URI.create("http://127.0.0.1:" + freePort() + "/none")));
        WizardPanelNavResult rmd = next(page, settings);
        // allowNext does not proceed at once; it hands back the RMD fetch as a deferred step.
        assertTrue(rmd.isDeferredComputation(), "the RMD is fetched next");
        // The chosen filter is already stored before the deferred step runs.
        assertInstanceOf(RRCacheFilter.class, settings.get("filter.class"));
        // Subscriptions.run performs the deferred step against the map, and its returned text must
        // report the failed fetch.
        assertTrue(be.ac.ua.pats.adss.Subscriptions.run(rmd::start, settings).contains("could not be retrieved"), "a failed fetch fails the step");
    }

    @Test
    void theActuationPageRefusesAValueTheRmdRefuses() throws Exception {
        Map<Object, Object> settings = settings();
        org.w3c.dom.Element room = root("<ls:Room xmlns:ls='" + LS + "'><ls:LightLevel>Off</ls:LightLevel></ls:Room>");
        edt(() -> ((ResourcePropertiesTable) settings.get("resource.properties.data")).updateResourcePropertyDocument(room));
        // The RMD marks ls:LightLevel read-write with only Off and Bright as valid values, so any
        // other value is outside it.
        settings.put("rmd.descriptor", new MetadataDescriptor(root("<m:MetadataDescriptor xmlns:m='http://docs.oasis-open.org/wsrf/rmd-1' xmlns:ls='" + LS + "'>"
            + "<m:Property name='ls:LightLevel' modifiability='read-write' mutability='mutable'><m:ValidValues>"
            + "<ls:LightLevel>Off</ls:LightLevel><ls:LightLevel>Bright</ls:LightLevel></m:ValidValues></m:Property></m:MetadataDescriptor>")));
        ThirdPage page = PageHost.build(settings, () -> new ThirdPage(settings));
        JTextArea value = onEdt(() -> {
            button(page, "Change Resource Property Value").doClick();
            ((JTable) settings.get("resource.properties.data")).setRowSelectionInterval(0, 0);
            // Only the editable text area takes the new value; the page holds others that are
            // read-only.
            return find(page, JTextArea.class, JTextArea::isEditable);
        });
        // One value outside the RMD's valid values, and one piece of XML that does not parse.
        for (String refused : new String[] {"<ls:LightLevel xmlns:ls='" + LS + "'>Purple</ls:LightLevel>", "<ls:LightLevel"}) {
            edt(() -> value.setText(refused));
            assertSame(REMAIN_ON_PAGE, next(page, settings), refused);
        }
        edt(() -> value.setText("<ls:LightLevel xmlns:ls='" + LS + "'>Bright</ls:LightLevel>"));
        assertSame(PROCEED, next(page, settings));
        // The accepted value reaches the actuator factory the page stores, and shows in its
        // description.
        assertTrue(((ChangeResourcePropertyActuatorFactory) settings.get("actuator.factory")).getDescription().contains("Bright"));
    }

    @Test
    void theLifetimePageRefusesAPastOrMalformedDateTimeAndAMalformedDuration() {
        // This page needs only the specification, here the WS-Eventing URI, so none of the tables
        // from settings() are made.
        Map<Object, Object> settings = new HashMap<>(Map.of("specification", "http://schemas.xmlsoap.org/ws/2004/08/eventing"));
        FourthPage page = PageHost.build(settings, () -> new FourthPage(settings));
        // The radio button is clicked on each pass, and the one editable field is the date-time
        // field.
        for (String refused : new String[] {"2001-01-01T00:00:00", "tomorrow"}) {
            edt(() -> {
                button(page, "Until point in time").doClick();
                find(page, JTextField.class, JTextField::isEditable).setText(refused);
            });
            // The lifetime page is the last one, so it is checked with allowFinish instead of
            // allowNext.
            assertSame(REMAIN_ON_PAGE, finish(page, settings), refused);
        }
        edt(() -> {
            button(page, "For specific duration").doClick();
            // P1X is not a valid ISO 8601 duration.
            find(page, JTextField.class, JTextField::isEditable).setText("P1X");
        });
        assertSame(REMAIN_ON_PAGE, finish(page, settings));
        edt(() -> find(page, JTextField.class, JTextField::isEditable).setText("PT5M"));
        assertSame(PROCEED, finish(page, settings));
        // The duration is stored as typed: PT5M, five minutes.
        assertEquals("PT5M", settings.get("subscription.lifetime.value"));
    }

    private static WizardPanelNavResult finish(WizardPage page, Map<Object, Object> settings) {
        // Like next, but asks whether the wizard may finish from this page.
        return onEdt(() -> page.allowFinish(page.getClass().getName(), settings, null));
    }

    private static org.w3c.dom.Element root(String xml) throws Exception {
        // Parse errors propagate as exceptions, which is why the callers declare throws Exception.
        return XmlUtils.getDocumentRoot(XmlUtils.createDocument(xml));
    }
}
