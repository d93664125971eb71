/*
 * Tests the SOAP-over-HTTP listener as a whole, plus the helpers it relies on. Whole requests go
 * through the fixture's post and send helpers, and each reply carries a status code and a body.
 * The tests check that a Notify is answered in the SOAP version it came in, and that bad methods,
 * media types, envelopes and actions are refused with the listed status and fault text. Direct
 * calls then cover three helpers: HttpUtilities reading the SOAP version from Content-Type and
 * matching HTTP action headers against wsa:Action; SoapUtilities validating envelope structure;
 * and SoapUtilities mapping SOAP 1.2 faults to SOAP 1.1.
 */
package be.ac.ua.pats.adss.ws.listener.http;

import static be.ac.ua.pats.adss.MonitorFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import be.ac.ua.pats.adss.ws.listener.SoapUtilities;

import com.sun.net.httpserver.Headers;

import java.util.*;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.addressing.*;
import org.apache.muse.ws.addressing.soap.SoapConstants;
import org.apache.muse.ws.addressing.soap.SoapFault;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SoapHttpListenerTest {

    /**
     * Envelope namespaces of SOAP 1.2 and SOAP 1.1; the listener is expected to answer in the one
     * the request used.
     */
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * A namespace declaration spliced into start tags, not a URI on its own.
     */
    static final String WSA = "xmlns:wsa='http://www.w3.org/2005/08/addressing'";

    @Test
    void job3_aNotifyIsAnsweredInTheSoapVersionOfTheRequest() throws Exception {
        Reply soap12 = post(NOTIFY, notifyBody("urn:test:sub"));
        assertEquals(200, soap12.code());
        Element reply = root(soap12.body());
        assertEquals(SOAP12, reply.getNamespaceURI());
        // The second child element of the reply envelope is its Body, after the Header, and its
        // first element must be NotifyResponse.
        assertEquals("NotifyResponse", XmlUtils.getFirstElement(XmlUtils.getAllElements(reply)[1]).getLocalName());

        // A fresh message ID, so that finding it in the reply shows the reply refers to this very
        // request.
        String id = "urn:uuid:" + UUID.randomUUID();
        String soap11 = "<e:Envelope xmlns:e='" + SOAP11 + "' " + WSA + "><e:Header><wsa:Action>" + NOTIFY + "</wsa:Action>"
            + "<wsa:MessageID>" + id + "</wsa:MessageID></e:Header><e:Body>" + notifyBody("urn:test:sub") + "</e:Body></e:Envelope>";
        // SOAP 1.1 needs text/xml and carries the action in a quoted SOAPAction header.
        Reply reply11 = send("POST", "text/xml; charset=\"UTF-8\"", soap11, "SOAPAction", '"' + NOTIFY + '"');
        assertEquals(200, reply11.code());
        reply = root(reply11.body());
        assertEquals(SOAP11, reply.getNamespaceURI());
        assertTrue(reply11.body().contains("NotifyResponse") && reply11.body().contains(id), reply11.body());

        // the topic is optional
        assertEquals(200, post(NOTIFY, notifyBody("urn:test:sub").replaceAll("<wsnt:Topic .*</wsnt:Topic>", "")).code());
    }

    /**
     * Each row holds the HTTP method, content type, body (null means build an envelope, an empty
     * string means no body), SOAPAction, expected status, and text the reply must contain.
     */
    static Stream<Arguments> refusals() {
        String headerless = "<s:Envelope xmlns:s='" + SOAP12 + "'><s:Body/></s:Envelope>";
        String unknown11 = "<e:Envelope xmlns:e='" + SOAP11 + "' " + WSA + "><e:Header><wsa:Action>urn:test:none</wsa:Action>"
            + "</e:Header><e:Body/></e:Envelope>";
        // In order: a GET, a non-SOAP media type, a non-UTF-8 charset, unparsable XML, an envelope
        // without a Header, an action parameter that disagrees with wsa:Action, an unknown action,
        // and an unknown action under SOAP 1.1, whose fault code is Client.
        return Stream.of(
            Arguments.of("GET", null, "", null, 405, ""),
            Arguments.of("POST", "text/plain", "x", null, 415, ""),
            Arguments.of("POST", "application/soap+xml; charset=ISO-8859-1", "x", null, 415, ""),
            Arguments.of("POST", "application/soap+xml", "<s:Envelope", null, 400, ""),
            Arguments.of("POST", "application/soap+xml", headerless, null, 500, "Not a valid SOAP envelope"),
            Arguments.of("POST", "application/soap+xml; action=\"urn:test:other\"", null, null, 500, "HTTP action header not matching"),
            Arguments.of("POST", "application/soap+xml", null, null, 500, "does not expose an operation with the WS-Action 'urn:test:none'"),
            Arguments.of("POST", "text/xml", unknown11, "urn:test:none", 500, ":Client</soapenv:faultcode>"));
    }

    @ParameterizedTest
    @MethodSource("refusals")
    void theListenerRefusesWhatItCannotHandle(String method, String type, String body, String soapAction, int code, String fault) {
        if (body == null)
            body = envelope(type.contains("action") ? NOTIFY : "urn:test:none", "<t:x xmlns:t='urn:test'/>");
        if (body.isEmpty())
            body = null;
        Reply reply = soapAction == null ? send(method, type, body) : send(method, type, body, "SOAPAction", soapAction);
        assertEquals(code, reply.code());
        // An empty expected fault text matches any reply body, so those rows check only the
        // status.
        assertTrue(reply.body().contains(fault), reply.body());
    }

    @Test
    void httpHeadersGiveTheSoapVersionAndMustAgreeWithWsaAction() throws Exception {
        // application/soap+xml gives SOAP 1.2 whatever parameters follow it; text/xml gives SOAP
        // 1.1 only without a non-UTF-8 charset, and anything else gives null.
        assertEquals(SOAP12, HttpUtilities.getSoapVersionURI(headers("application/soap+xml; charset=\"UTF-8\"; action=\"urn:a\"", null)));
        assertEquals(SOAP11, HttpUtilities.getSoapVersionURI(headers("text/xml", null)));
        assertNull(HttpUtilities.getSoapVersionURI(headers("text/xml; charset=ISO-8859-1", null)));
        assertNull(HttpUtilities.getSoapVersionURI(headers("text/html", null)));
        assertNull(HttpUtilities.getSoapVersionURI(new Headers()));

        // Message headers that hold nothing but wsa:Action urn:a.
        MessageHeaders wsa = new MessageHeaders(root("<h " + WSA + "><wsa:Action>urn:a</wsa:Action></h>"));
        // Under SOAP 1.2, an action parameter must equal wsa:Action or be absent, and a SOAPAction
        // header fails even when it matches.
        assertTrue(HttpUtilities.validateHttpWSAHeaders(headers("application/soap+xml; action=\"urn:a\"; charset=UTF-8", null), SOAP12, wsa));
        assertTrue(HttpUtilities.validateHttpWSAHeaders(headers("application/soap+xml", null), SOAP12, wsa));
        assertFalse(HttpUtilities.validateHttpWSAHeaders(headers("application/soap+xml; action=urn:b", null), SOAP12, wsa));
        assertFalse(HttpUtilities.validateHttpWSAHeaders(headers("application/soap+xml", "\"urn:a\""), SOAP12, wsa));
        // Under SOAP 1.1, a quoted SOAPAction must match, and an action parameter on text/xml
        // fails.
        assertTrue(HttpUtilities.validateHttpWSAHeaders(headers("text/xml", "\"urn:a\""), SOAP11, wsa));
        assertFalse(HttpUtilities.validateHttpWSAHeaders(headers("text/xml", "urn:b"), SOAP11, wsa));
        assertFalse(HttpUtilities.validateHttpWSAHeaders(headers("text/xml; action=\"urn:a\"", null), SOAP11, wsa));
    }

    @Test
    void envelopesNeedHeaderThenBodyOfTheirVersion() throws Exception {
        // Header then Body passes for both versions.
        SoapUtilities.validateSoapEnvelope(SOAP12, doc("<s:Envelope xmlns:s='" + SOAP12 + "'><s:Header/><s:Body/></s:Envelope>"));
        SoapUtilities.validateSoapEnvelope(SOAP11, doc("<s:Envelope xmlns:s='" + SOAP11 + "'><s:Header/><s:Body/></s:Envelope>"));
        // Body before Header, a namespace other than the version asked for, and a second Body each
        // throw a SoapFault.
        assertThrows(SoapFault.class, () -> SoapUtilities.validateSoapEnvelope(SOAP12, doc("<s:Envelope xmlns:s='" + SOAP12 + "'><s:Body/><s:Header/></s:Envelope>")));
        assertThrows(SoapFault.class, () -> SoapUtilities.validateSoapEnvelope(SOAP12, doc("<s:Envelope xmlns:s='" + SOAP11 + "'><s:Header/><s:Body/></s:Envelope>")));
        assertThrows(SoapFault.class, () -> SoapUtilities.validateSoapEnvelope(SOAP11, doc("<s:Envelope xmlns:s='" + SOAP11 + "'><s:Header/><s:Body/><s:Body/></s:Envelope>")));
    }

    @Test
    void soap11FaultsMapTheCodesAndCarrySubcodeRoleAndDetail() throws Exception {
        SoapFault receiver = new SoapFault(root("<s:Fault xmlns:s='" + SOAP12 + "' xmlns:w='urn:w'><s:Code><s:Value>s:Receiver</s:Value>"
            + "<s:Subcode><s:Value>w:Busy</s:Value></s:Subcode></s:Code><s:Reason><s:Text>later</s:Text></s:Reason>"
            + "<s:Role>urn:test:role</s:Role><s:Detail><w:info>why</w:info></s:Detail></s:Fault>"));
        // s:Receiver must become the SOAP 1.1 Server code; Reason text becomes faultstring and
        // Role becomes faultactor.
        Element fault = SoapUtilities.createSoap11FaultEnvelope(null, receiver);
        assertEquals(new QName(SOAP11, "Server"), XmlUtils.getQName(XmlUtils.getElement(fault, new QName(SOAP11, "faultcode"))));
        assertEquals("later", XmlUtils.getElementText(fault, new QName(SOAP11, "faultstring")));
        assertEquals("urn:test:role", XmlUtils.getElementText(fault, new QName(SOAP11, "faultactor")));
        // In the SOAP 1.1 detail, the subcode becomes an element named after its local part, Busy,
        // which wraps the original detail content.
        Element subcode = XmlUtils.getFirstElement(XmlUtils.getElement(fault, new QName(SOAP11, "detail")));
        assertEquals("Busy", subcode.getLocalName());
        assertEquals("why", XmlUtils.getFirstElement(subcode).getTextContent());

        SoapFault sender = new SoapFault("bad");
        sender.setCode(SoapConstants.SENDER_QNAME);
        // A fault with neither subcode nor detail gets no detail element at all.
        assertNull(XmlUtils.getElement(SoapUtilities.createSoap11FaultEnvelope(null, sender), new QName(SOAP11, "detail")));

        SoapFault detailOnly = new SoapFault(root("<s:Fault xmlns:s='" + SOAP12 + "' xmlns:w='urn:w'><s:Code><s:Value>s:Sender</s:Value></s:Code>"
            + "<s:Reason><s:Text>bad</s:Text></s:Reason><s:Detail><w:info>why</w:info></s:Detail></s:Fault>"));
        Element detail = XmlUtils.getElement(SoapUtilities.createSoap11FaultEnvelope(null, detailOnly), new QName(SOAP11, "detail"));
        // With detail but no subcode, the original detail content is the first element of the
        // detail, unwrapped.
        assertEquals("why", XmlUtils.getFirstElement(detail).getTextContent());
    }

    private static Headers headers(String contentType, String soapAction) {
        Headers headers = new Headers();
        // Content-Type is always set, and SOAPAction only when one is given, so tests can check
        // requests that lack it.
        headers.add("Content-Type", contentType);
        if (soapAction != null)
            headers.add("SOAPAction", soapAction);
        return headers;
    }

    private static Document doc(String xml) throws Exception {
        return XmlUtils.createDocument(xml);
    }

    private static Element root(String xml) throws Exception {
        return XmlUtils.getDocumentRoot(doc(xml));
    }
}
