/*
 * Stand-in WS-* server, written for this project. The SOAP monitor is a client and notification
 * consumer of WS-* services that cannot be had here; this small program plays their part for
 * real (kept state, evaluated filters, messages sent to the EPRs it is given). It uses only the
 * JDK and none of the monitor's classes.
 *
 * Served over SOAP 1.2 / HTTP with WS-Addressing, on every local address:
 *   /LittleSister/services/RoomServiceGroup    WS-Resource + WS-N producer (a room)
 *   /LittleSister/services/SubscriptionManager WS-N subscriptions (Destroy, Unsubscribe)
 *   /axis2/services/MyService                  WS-Eventing event source (Subscribe)
 *   /axis2/services/SubscriptionManager        WS-Eventing subscriptions (Unsubscribe)
 *   /rrcache/services/RRCacheServer            WS-ServiceGroup (Add)
 * Commands on standard input drive the producers (type "help"); without stdin it just serves.
 *
 * Start:  java -cp <classes> stubs.server.StandInWsServer [port]      (default port 8181)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.*;

import org.w3c.dom.*;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;

public final class StandInWsServer {

    static final String PRODUCER = "/LittleSister/services/RoomServiceGroup";
    static final String WSN_MANAGER = "/LittleSister/services/SubscriptionManager";
    static final String WSE_SOURCE = "/axis2/services/MyService";
    static final String WSE_MANAGER = "/axis2/services/SubscriptionManager";
    static final String GROUP = "/rrcache/services/RRCacheServer";
    static final List<String> PATHS = List.of(PRODUCER, WSN_MANAGER, WSE_SOURCE, WSE_MANAGER, GROUP);

    static final String WSA_ANONYMOUS = "http://www.w3.org/2005/08/addressing/role/anonymous";
    static final String WSA_FAULT = "http://www.w3.org/2005/08/addressing/fault";
    static final String CONCRETE = "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete";
    static final String SIMPLE = "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple";
    static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";
    static final String RR_CAPABILITY = "http://pats.ua.ac.be/adss/rr";
    static final String RMD_DIALECT = "http://docs.oasis-open.org/wsrf/rmd-1";
    static final String NOTIFY = "http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify";
    static final String PUBLISH = "http://ws.apache.org/ws/2007/05/eventing-extended/Publish";
    static final String WSE = "http://schemas.xmlsoap.org/ws/2004/08/eventing";

    /** The prefixes this server writes, and falls back on when a filter leaves one undeclared. */
    static final Map<String, String> NS = new LinkedHashMap<>();
    static {
        String[] pairs = {
            "soap", "http://www.w3.org/2003/05/soap-envelope", "wsa", "http://www.w3.org/2005/08/addressing",
            "wsnt", "http://docs.oasis-open.org/wsn/b-2", "wsrf-rp", "http://docs.oasis-open.org/wsrf/rp-2",
            "wsrf-rl", "http://docs.oasis-open.org/wsrf/rl-2", "wsrf-r", "http://docs.oasis-open.org/wsrf/r-2",
            "wsrf-bf", "http://docs.oasis-open.org/wsrf/bf-2", "wsrf-sg", "http://docs.oasis-open.org/wsrf/sg-2",
            "wsrmd", RMD_DIALECT, "wsx", "http://schemas.xmlsoap.org/ws/2004/09/mex",
            "muws1", "http://docs.oasis-open.org/wsdm/muws1-2.xsd", "muws2", "http://docs.oasis-open.org/wsdm/muws2-2.xsd",
            "muwse2", "http://docs.oasis-open.org/wsdm/muwse2-2.xml", "wse", WSE,
            "ls", "http://pats.ua.ac.be/adss/ls", "adss-rr", "http://cache.example/rr",
            "xmime", "http://www.w3.org/2005/05/xmlmime", "stub", "http://stubs.local/ws"};
        for (int n = 0; n < pairs.length; n += 2) {
            NS.put(pairs[n], pairs[n + 1]);
        }
    }

    /** A room property: read-write or read-only, mutable or constant, typed, maybe enumerated. */
    record Prop(String name, boolean writable, boolean mutable, String type, List<String> valid) {
        /** Returns the value in canonical form, or throws with the reason it is not valid. */
        String check(String value) {
            value = value.trim();
            if (!valid.isEmpty() && !valid.contains(value))
                throw new IllegalArgumentException("valid values of " + name + " are " + valid);
            if (type.equals("double") && !value.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)"))
                throw new IllegalArgumentException(name + " must be a decimal number");
            if (type.equals("boolean")) {
                if (!value.matches("true|false|1|0"))
                    throw new IllegalArgumentException(name + " must be true or false");
                value = String.valueOf(value.equals("true") || value.equals("1"));
            }
            return value;
        }
    }

    static final List<Prop> PROPS = List.of(
        new Prop("RoomName", false, false, "string", List.of()),
        new Prop("Temperature", true, true, "double", List.of()),
        new Prop("LightLevel", true, true, "string", List.of("Off", "Dim", "Bright")),
        new Prop("Occupied", false, true, "boolean", List.of()));
    static final String DESTRUCTION = "muwse2:ManageabilityEndpointDestruction";
    static final List<String> TOPICS = List.of("ls:Temperature", "ls:LightLevel", "ls:Occupied",
        "ls:Camera", DESTRUCTION);
    static final List<String> CAPABILITIES = List.of(
        "http://docs.oasis-open.org/wsdm/muws/capabilities/Identity",
        "http://docs.oasis-open.org/wsrf/rlw-2/ImmediateResourceTermination", RR_CAPABILITY);

    /** An endpoint reference: address plus reference parameters (kept in a private document). */
    static final class Epr {
        final String address;
        final List<Element> params = new ArrayList<>();

        Epr(String address) {
            this.address = address;
        }

        Epr(String address, String paramName, String paramValue) {
            this(address);
            params.add(add(newDoc(), paramName, paramValue));
        }

        /** Reads wsa:Address and wsa:ReferenceParameters of e, or of its wsa:EndpointReference child. */
        static Epr parse(Element e) throws Fault {
            if (e == null)
                return null;
            Element address = child(e, "wsa:Address");
            if (address == null && child(e, "wsa:EndpointReference") != null)
                return parse(child(e, "wsa:EndpointReference"));
            if (address == null)
                throw sender("wsa:InvalidAddressingHeader", e.getNodeName() + " holds no wsa:Address");
            Epr epr = new Epr(address.getTextContent().trim());
            Document own = newDoc();
            for (Element p : children(child(e, "wsa:ReferenceParameters")))
                epr.params.add((Element) own.importNode(p, true));
            return epr;
        }

        Element write(Node parent, String name) {
            return writeInto(add(parent, name));
        }

        Element writeInto(Element e) {
            add(e, "wsa:Address", address);
            if (!params.isEmpty()) {
                Element rp = add(e, "wsa:ReferenceParameters");
                params.forEach(p -> rp.appendChild(e.getOwnerDocument().importNode(p, true)));
            }
            return e;
        }
    }

    /** A SOAP 1.2 fault: code soap:Sender / soap:Receiver, an optional subcode QName, a reason. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code, subcode;

        Fault(String code, String subcode, String reason) {
            super(reason);
            this.code = code;
            this.subcode = subcode;
        }
    }

    static Fault sender(String subcode, String reason) {
        return new Fault("soap:Sender", subcode, reason);
    }

    /** A compiled XPath 1.0 filter, its prefixes taken from the scope of the element holding it. */
    static final class Check {
        final String expression;
        final XPathExpression compiled;

        Check(Element holder, String faultName) throws Fault {
            expression = holder.getTextContent().trim();
            Map<String, String> scope = new HashMap<>();
            for (Node n = holder; n instanceof Element; n = n.getParentNode()) {
                NamedNodeMap attributes = n.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Attr a = (Attr) attributes.item(i);
                    if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && !"xmlns".equals(a.getName()))
                        scope.putIfAbsent(a.getLocalName(), a.getValue());
                }
            }
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    // A prefix that is not declared around the filter still resolves here through
                    // the server's own NS table. Under XML namespace scoping that prefix would
                    // have no binding, so the expression could not compile and would draw the
                    // fault.
                    return scope.getOrDefault(prefix, NS.get(prefix)); // null: the compiler refuses it
                }

                public String getPrefix(String uri) {
                    return null;
                }

                public Iterator<String> getPrefixes(String uri) {
                    return Collections.emptyIterator();
                }
            });
            try {
                if (expression.isEmpty())
                    throw new XPathExpressionException("empty expression");
                compiled = xpath.compile(expression);
            } catch (XPathExpressionException e) {
                throw sender(faultName, "Invalid XPath expression '" + expression + "': " + e.getMessage());
            }
        }

        /** The XPath boolean() of the expression with node as context; false if it fails. */
        boolean test(Node node) {
            try {
                return (Boolean) compiled.evaluate(node, XPathConstants.BOOLEAN);
            } catch (XPathExpressionException e) {
                log("   XPath '" + expression + "' failed: " + e.getMessage());
                return false;
            }
        }
    }

    /** A WS-N subscription to the room. */
    static final class WsnSub {
        String id, producer;
        Epr consumer, self;
        Long expires;
        QName topic;
        Check content, properties, guard;
        boolean lastGuard;

        /** Without a topic filter only the ls topics, unless a MessageContent filter picks others. */
        boolean accepts(QName topic, Element content, Element rpDoc) {
            // With no topic filter and no MessageContent filter, only ls topics are delivered, so
            // the destruction topic is left out. WS-BaseNotification, by contrast, sends a
            // subscription without filters every notification the producer emits.
            if (this.topic != null ? !this.topic.equals(topic)
                    : this.content == null && !NS.get("ls").equals(topic.getNamespaceURI()))
                return false;
            return (this.content == null || this.content.test(content))
                && (properties == null || properties.test(rpDoc));
        }

        String describe() {
            return (topic == null ? "" : " topic=" + topic.getPrefix() + ":" + topic.getLocalPart())
                + (content == null ? "" : " MessageContent='" + content.expression + "'")
                + (properties == null ? "" : " ProducerProperties='" + properties.expression + "'")
                + (guard == null ? "" : " RRCache='" + guard.expression + "' (now " + lastGuard + ")")
                + (expires == null ? " no expiry" : " until " + xsd(expires));
        }
    }

    /** A WS-Eventing subscription to MyService. */
    static final class WseSub {
        String id;
        Epr notifyTo, endTo, manager;
        Long expires;
        Check filter;

        String describe() {
            return (filter == null ? "" : " filter='" + filter.expression + "'")
                + (expires == null ? " no expiry" : " until " + xsd(expires));
        }
    }

    static final class Request {
        String path, host, action, messageId;
        Element header, payload;
    }

    private final int port;
    private final ExecutorService outbox = Executors.newSingleThreadExecutor();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, WsnSub> wsnSubs = new LinkedHashMap<>();
    private final Map<String, WseSub> wseSubs = new LinkedHashMap<>();
    private final Map<String, Epr> members = new LinkedHashMap<>();
    private final String resourceId = "urn:uuid:" + UUID.randomUUID();
    private boolean destroyed;
    private String lastHost;
    private int eventCount;

    StandInWsServer(int port) {
        this.port = port;
        this.lastHost = "localhost:" + port;
        values.put("RoomName", "Meeting Room 1.07");
        values.put("Temperature", "21.5");
        values.put("LightLevel", "Off");
        values.put("Occupied", "false");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        StandInWsServer server = new StandInWsServer(port);
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        String host;
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            host = "127.0.0.1";
        }
        log("Stand-in WS-* server on http://localhost:" + port + " and http://" + host + ":" + port);
        PATHS.forEach(path -> log("  " + path));
        server.commands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        log("Standard input closed; serving until stopped.");
    }

    // ---------------------------------------------------------------------------------------
    // Standard input

    static final String HELP = String.join("\n",
        "Commands:",
        "  help                 this list",
        "  list                 room properties, subscriptions and service group members",
        "  set NAME VALUE       change a room property (Temperature, LightLevel, Occupied)",
        "  image FILE           publish a JPEG file on topic ls:Camera",
        "  publish TEXT         publish a WS-Eventing event from MyService",
        "  end                  end every WS-Eventing subscription (SubscriptionEnd to EndTo)",
        "  destroy              destroy the room resource and its WS-N subscriptions",
        "  create               bring the room resource back after a destroy",
        "  quit                 stop the server");

    void commands(BufferedReader in) throws IOException {
        System.out.println(HELP);
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            try {
                synchronized (this) {
                    switch (words[0]) {
                        case "" -> { }
                        case "help" -> System.out.println(HELP);
                        case "list" -> list();
                        case "set" -> set(rest.split("\\s+", 2));
                        case "image" -> image(Path.of(rest));
                        case "publish" -> publish(rest);
                        case "end" -> end();
                        case "destroy" -> {
                            alive();
                            destroyProducer();
                        }
                        case "create" -> {
                            destroyed = false;
                            log("   the room resource is up");
                        }
                        case "quit", "exit" -> System.exit(0);
                        default -> System.out.println("Unknown command '" + words[0] + "'; type help");
                    }
                }
            } catch (Fault | IOException | RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }

    private void set(String[] nameValue) throws Fault {
        if (nameValue.length < 2)
            throw new IllegalArgumentException("usage: set NAME VALUE");
        Prop p = PROPS.stream().filter(x -> x.name.equalsIgnoreCase(nameValue[0])).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("no property " + nameValue[0]));
        if (!p.mutable)
            throw new IllegalArgumentException(p.name + " is constant");
        alive();
        change(p.name, p.check(nameValue[1]));
    }

    private void alive() throws Fault {
        if (destroyed)
            throw new Fault("soap:Sender", "wsrf-r:ResourceUnknownFault", "The room resource has been destroyed");
    }

    private void list() {
        System.out.println("Room" + (destroyed ? " (destroyed; command: create)" : "") + ": " + values);
        liveWsn().forEach(s -> System.out.println("  WS-N " + s.id + " -> " + s.consumer.address + s.describe()));
        liveWse().forEach(s -> System.out.println("  WS-E " + s.id + " -> " + s.notifyTo.address + s.describe()));
        members.forEach((id, m) -> System.out.println("  member " + id + ": " + m.address));
    }

    // ---------------------------------------------------------------------------------------
    // HTTP / SOAP

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod()) || !PATHS.contains(path)) {
                int code = PATHS.contains(path) ? 405 : 404;
                log("<- " + ex.getRequestMethod() + " " + path + " refused (HTTP " + code + ")");
                ex.sendResponseHeaders(code, -1);
                return;
            }
            Element envelope = add(newDoc(), "soap:Envelope");
            declare(envelope, "soap", "wsa");
            Element header = add(envelope, "soap:Header");
            Element body = add(envelope, "soap:Body");
            String action;
            String relatesTo = null;
            int code = 200;
            try {
                Request rq = parse(ex, path);
                relatesTo = rq.messageId;
                log("<- " + rq.action + "  " + path);
                String reply;
                synchronized (this) {
                    lastHost = rq.host;
                    reply = dispatch(rq, body);
                }
                action = reply != null ? reply : responseAction(rq.action);
            } catch (Fault | RuntimeException e) {
                if (e instanceof RuntimeException)
                    e.printStackTrace();
                Fault f = e instanceof Fault fault ? fault : new Fault("soap:Receiver", null, "Internal error: " + e);
                code = 500;
                action = WSA_FAULT;
                body.setTextContent(null);
                writeFault(body, f);
                log("   fault: " + f.getMessage());
            }
            add(header, "wsa:To", WSA_ANONYMOUS);
            add(header, "wsa:Action", action);
            add(header, "wsa:MessageID", "urn:uuid:" + UUID.randomUUID());
            if (relatesTo != null)
                add(header, "wsa:RelatesTo", relatesTo);
            byte[] bytes = serialize(envelope.getOwnerDocument());
            ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" + action + "\"");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
            log("-> " + action + "  reply, HTTP " + code);
        } catch (IOException | RuntimeException e) {
            log("   exchange failed: " + e);
        }
    }

    private Request parse(HttpExchange ex, String path) throws Fault, IOException {
        Request rq = new Request();
        rq.path = path;
        rq.host = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "localhost:" + port);
        Element root;
        try {
            root = parseXml(ex.getRequestBody().readAllBytes()).getDocumentElement();
        } catch (Exception e) {
            throw sender(null, "The request is not well-formed XML: " + e.getMessage());
        }
        if ("http://schemas.xmlsoap.org/soap/envelope/".equals(root.getNamespaceURI()))
            throw new Fault("soap:VersionMismatch", null, "Only SOAP 1.2 envelopes are understood");
        Element body = child(root, "soap:Body");
        if (!is(root, "soap:Envelope") || body == null)
            throw sender(null, "The request is not a SOAP 1.2 envelope with a soap:Body");
        rq.header = child(root, "soap:Header");
        rq.payload = children(body).stream().findFirst().orElse(null);
        rq.action = text(rq.header, "wsa:Action");
        rq.messageId = text(rq.header, "wsa:MessageID");
        if (rq.action == null || rq.action.isEmpty())
            throw sender("wsa:MessageAddressingHeaderRequired", "The request has no wsa:Action header");
        return rq;
    }

    /** Performs the request, writing the reply payload into out; returns the reply action or null. */
    private String dispatch(Request rq, Element out) throws Fault {
        Element in = rq.payload;
        switch (rq.path) {
            // Only the whole property document is served. GetResourceProperty,
            // GetMultipleResourceProperties and QueryResourceProperties fall through to the
            // wsa:ActionNotSupported fault, although WS-ResourceProperties requires every
            // WS-Resource to answer GetResourceProperty.
            case PRODUCER -> {
                alive();
                if (is(in, "wsrf-rp:GetResourcePropertyDocument")) {
                    propertyDocument(add(out, "wsrf-rp:GetResourcePropertyDocumentResponse"));
                    return null;
                } else if (is(in, "wsrf-rp:UpdateResourceProperties") || is(in, "wsrf-rp:SetResourceProperties")) {
                    update(in);
                    add(out, "wsrf-rp:" + in.getLocalName() + "Response");
                    return null;
                } else if (is(in, "wsx:GetMetadata")) {
                    metadata(in, add(out, "wsx:Metadata"));
                    return null;
                } else if (is(in, "wsnt:Subscribe")) {
                    subscribeWsn(rq, in, out);
                    return null;
                } else if (is(in, "wsrf-rl:Destroy")) {
                    add(out, "wsrf-rl:DestroyResponse");
                    destroyProducer();
                    return null;
                }
            }
            // Only Destroy and Unsubscribe are handled here. A wsnt:Renew, which
            // WS-BaseNotification defines for every subscription manager, ends in the
            // wsa:ActionNotSupported fault, so a termination time cannot be extended.
            case WSN_MANAGER -> {
                if (is(in, "wsrf-rl:Destroy") || is(in, "wsnt:Unsubscribe")) {
                    liveWsn();
                    String id = text(rq.header, "stub:SubscriptionId");
                    WsnSub s = id == null ? null : wsnSubs.remove(id);
                    if (s == null)
                        throw sender("wsrf-r:ResourceUnknownFault", "No WS-N subscription '" + id + "'");
                    add(out, is(in, "wsnt:Unsubscribe") ? "wsnt:UnsubscribeResponse" : "wsrf-rl:DestroyResponse");
                    log("   WS-N subscription " + id + " destroyed");
                    announceDestruction(s.self);
                    return null;
                }
            }
            case WSE_SOURCE -> {
                if (is(in, "wse:Subscribe")) {
                    subscribeWse(rq, in, add(out, "wse:SubscribeResponse"));
                    return WSE + "/SubscribeResponse";
                }
            }
            // Renew and GetStatus, which WS-Eventing defines for a subscription manager next to
            // Unsubscribe, are not handled and draw the wsa:ActionNotSupported fault.
            case WSE_MANAGER -> {
                if (is(in, "wse:Unsubscribe")) {
                    liveWse();
                    String id = text(rq.header, "wse:Identifier");
                    if (id == null || wseSubs.remove(id) == null)
                        throw sender("wse:InvalidMessage", "No WS-Eventing subscription '" + id + "'");
                    log("   WS-E subscription " + id + " unsubscribed");
                    return WSE + "/UnsubscribeResponse";
                }
            }
            // The group answers only Add. The entry EPR it returns addresses this same path, so a
            // Destroy or any property request sent to an entry or to the group gets the
            // wsa:ActionNotSupported fault, unlike WS-ServiceGroup, where entries and the group
            // are WS-Resources.
            case GROUP -> {
                if (is(in, "wsrf-sg:Add")) {
                    // Only the member EPR is kept. Any wsrf-sg:Content is never read or checked
                    // against membership content rules, so an Add is refused only when the
                    // MemberEPR is missing or holds no wsa:Address.
                    Epr member = Epr.parse(child(in, "wsrf-sg:MemberEPR"));
                    if (member == null)
                        throw sender("wsrf-sg:AddRefusedFault", "Add without wsrf-sg:MemberEPR");
                    String id = "urn:uuid:" + UUID.randomUUID();
                    members.put(id, member);
                    new Epr("http://" + rq.host + GROUP, "stub:EntryId", id).writeInto(add(out, "wsrf-sg:AddResponse"));
                    log("   service group member " + member.address + " added as entry " + id);
                    return null;
                }
            }
            default -> { }
        }
        throw sender("wsa:ActionNotSupported", rq.path + " does not support the action '" + rq.action + "'"
            + (in == null ? " with an empty body" : " with a " + in.getNodeName() + " body"));
    }

    /** The request action plus Response; a trailing Request becomes Response. */
    static String responseAction(String action) {
        return (action.endsWith("Request") ? action.substring(0, action.length() - 7) : action) + "Response";
    }

    static void writeFault(Element body, Fault f) {
        Element fault = add(body, "soap:Fault");
        Element code = add(fault, "soap:Code");
        add(code, "soap:Value", f.code);
        if (f.subcode != null)
            declare(add(add(code, "soap:Subcode"), "soap:Value", f.subcode), f.subcode.split(":")[0]);
        add(add(fault, "soap:Reason"), "soap:Text", f.getMessage())
            .setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", "en");
        if (f.subcode != null && (f.subcode.startsWith("wsrf-") || f.subcode.startsWith("wsnt:"))) {
            Element detail = add(add(fault, "soap:Detail"), f.subcode);
            add(detail, "wsrf-bf:Timestamp", xsd(System.currentTimeMillis()));
            add(detail, "wsrf-bf:Description", f.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // The room: WS-Resource properties, metadata, lifetime

    private Element propertyDocument(Node parent) {
        Element doc = add(parent, "ls:RoomProperties");
        declare(doc, "ls", "wsnt", "muws1", "muwse2", "adss-rr");
        add(doc, "muws1:ResourceId", resourceId);
        PROPS.forEach(p -> add(doc, "ls:" + p.name, values.get(p.name)));
        CAPABILITIES.forEach(c -> add(doc, "muws1:ManageabilityCapability", c));
        TOPICS.forEach(t -> add(doc, "wsnt:TopicExpression", t).setAttribute("Dialect", CONCRETE));
        add(doc, "wsnt:FixedTopicSet", "true");
        add(doc, "wsnt:TopicExpressionDialect", CONCRETE);
        Element cache = add(doc, "adss-rr:ResourcePropertyCache");
        PROPS.stream().filter(Prop::mutable).forEach(p -> add(cache, "ls:" + p.name, values.get(p.name)));
        return doc;
    }

    private void update(Element in) throws Fault {
        Map<String, String> changes = new LinkedHashMap<>();
        for (Element op : children(in)) {
            if (!is(op, "wsrf-rp:Update"))
                throw sender("wsrf-rp:UnableToModifyResourcePropertyFault", "Only wsrf-rp:Update is supported, not "
                    + op.getLocalName());
            for (Element v : children(op)) {
                String name = "{" + v.getNamespaceURI() + "}" + v.getLocalName();
                Prop p = PROPS.stream().filter(x -> name.equals("{" + NS.get("ls") + "}" + x.name)).findFirst().orElse(null);
                if (p == null && children(propertyDocument(newDoc())).stream()
                        .anyMatch(e -> name.equals("{" + e.getNamespaceURI() + "}" + e.getLocalName())))
                    throw sender("wsrf-rp:UnableToModifyResourcePropertyFault", name + " is read-only");
                if (p == null)
                    throw sender("wsrf-rp:InvalidResourcePropertyQNameFault", "No resource property " + name);
                if (!p.writable)
                    throw sender("wsrf-rp:UnableToModifyResourcePropertyFault", "ls:" + p.name + " is read-only");
                if (changes.containsKey(p.name))
                    throw sender("wsrf-rp:InvalidModificationFault", "ls:" + p.name + " takes a single value");
                try {
                    changes.put(p.name, p.check(v.getTextContent()));
                } catch (IllegalArgumentException e) {
                    throw sender("wsrf-rp:InvalidModificationFault", "Invalid ls:" + p.name + ": " + e.getMessage());
                }
            }
        }
        if (changes.isEmpty())
            throw sender("wsrf-rp:InvalidModificationFault", "The request holds no property value");
        changes.forEach(this::change);
    }

    /** Answers with the RMD: each property's modifiability, mutability and valid values. */
    private void metadata(Element in, Element out) {
        String dialect = text(in, "wsx:Dialect");
        if (dialect != null && !dialect.equals(RMD_DIALECT))
            return;
        Element section = add(out, "wsx:MetadataSection");
        section.setAttribute("Dialect", RMD_DIALECT);
        Element md = add(section, "wsrmd:MetadataDescriptor");
        declare(md, "ls", "wsnt", "muws1", "adss-rr");
        md.setAttribute("name", "RoomMetadata");
        md.setAttribute("interface", "ls:RoomServiceGroupPortType");
        for (Prop p : PROPS) {
            Element e = rmdProperty(md, "ls:" + p.name, p.writable, p.mutable ? "mutable" : "constant");
            if (!p.valid.isEmpty()) {
                Element valid = add(e, "wsrmd:ValidValues");
                p.valid.forEach(v -> add(valid, "ls:" + p.name, v));
            }
        }
        for (String name : List.of("muws1:ResourceId", "muws1:ManageabilityCapability", "wsnt:TopicExpression",
                "wsnt:FixedTopicSet", "wsnt:TopicExpressionDialect"))
            rmdProperty(md, name, false, "constant");
        rmdProperty(md, "adss-rr:ResourcePropertyCache", false, "mutable");
    }

    private static Element rmdProperty(Element md, String name, boolean writable, String mutability) {
        Element e = add(md, "wsrmd:Property");
        e.setAttribute("name", name);
        e.setAttribute("modifiability", writable ? "read-write" : "read-only");
        e.setAttribute("mutability", mutability);
        return e;
    }

    /** Sets a property and notifies the subscriptions whose filter accepts the change. */
    private void change(String name, String value) {
        String old = values.put(name, value);
        log("   ls:" + name + ": " + old + " -> " + value + (value.equals(old) ? " (unchanged)" : ""));
        if (value.equals(old))
            return;
        Element content = notificationContent("ls:" + name, "wsrf-rp:ResourcePropertyValueChangeNotification");
        add(add(content, "wsrf-rp:OldValues"), "ls:" + name, old);
        add(add(content, "wsrf-rp:NewValues"), "ls:" + name, value);
        notifyWsn("ls:" + name, content, true);
    }

    private void image(Path file) throws IOException, Fault {
        alive();
        if (!Files.isReadable(file))
            throw new IOException("cannot read '" + file + "'");
        byte[] bytes = Files.readAllBytes(file);
        if (bytes.length < 3 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8)
            throw new IOException(file + " is not a JPEG file");
        Element content = notificationContent("ls:Camera", "ls:image");
        content.setAttributeNS(NS.get("xmime"), "xmime:contentType", "image/jpeg");
        content.setTextContent(Base64.getEncoder().encodeToString(bytes));
        log("   image " + file + " (" + bytes.length + " bytes) on ls:Camera");
        notifyWsn("ls:Camera", content, false);
    }

    /** Destroys every subscription (but those listening for destruction), then the room itself. */
    private void destroyProducer() {
        log("   destroying the room resource");
        for (WsnSub s : liveWsn()) {
            if (!qname(DESTRUCTION).equals(s.topic)) {
                wsnSubs.remove(s.id);
                announceDestruction(s.self);
            }
        }
        announceDestruction(new Epr("http://" + lastHost + PRODUCER));
        wsnSubs.clear();
        destroyed = true;
    }

    /** Sends a MUWS ManagementEvent on the destruction topic, its source being the destroyed EPR. */
    private void announceDestruction(Epr source) {
        Element event = notificationContent(DESTRUCTION, "muws1:ManagementEvent");
        String now = xsd(System.currentTimeMillis());
        event.setAttribute("ReportTime", now);
        add(event, "muws1:EventId", "urn:uuid:" + UUID.randomUUID());
        source.write(add(add(event, "muws1:SourceComponent"), "muws1:ComponentAddress"), "wsa:EndpointReference");
        Element situation = add(event, "muws2:Situation");
        add(add(situation, "muws2:SituationCategory"), "muws2:DestroySituation");
        add(situation, "muws2:SituationTime", now);
        notifyWsn(DESTRUCTION, event, false);
    }

    // ---------------------------------------------------------------------------------------
    // WS-BaseNotification

    private void subscribeWsn(Request rq, Element in, Element out) throws Fault {
        WsnSub s = new WsnSub();
        s.consumer = Epr.parse(child(in, "wsnt:ConsumerReference"));
        if (s.consumer == null)
            throw sender("wsnt:SubscribeCreationFailedFault", "Subscribe without wsnt:ConsumerReference");
        for (Element f : children(child(in, "wsnt:Filter"))) {
            String dialect = f.getAttribute("Dialect");
            if (is(f, "wsnt:TopicExpression")) {
                if (!dialect.isEmpty() && !dialect.equals(CONCRETE) && !dialect.equals(SIMPLE))
                    throw sender("wsnt:TopicExpressionDialectUnknownFault", "Unknown topic dialect " + dialect);
                QName topic = resolve(f, "wsnt:InvalidTopicExpressionFault");
                s.topic = TOPICS.stream().map(StandInWsServer::qname).filter(topic::equals).findFirst()
                    .orElseThrow(() -> sender("wsnt:TopicNotSupportedFault", "Topic " + topic + " is not in the topic set"));
            } else if (is(f, "wsnt:MessageContent") || is(f, "wsnt:ProducerProperties")) {
                String faultName = "wsnt:Invalid" + f.getLocalName() + "ExpressionFault";
                if (!dialect.isEmpty() && !dialect.equals(XPATH))
                    throw sender(faultName, "Only the XPath 1.0 dialect " + XPATH + " is supported");
                if (is(f, "wsnt:MessageContent"))
                    s.content = new Check(f, faultName);
                else
                    s.properties = new Check(f, faultName);
            } else if (is(f, "adss-rr:RRCacheFilter")) {
                if (!dialect.isEmpty() && !dialect.equals(NS.get("adss-rr")) && !dialect.equals(RR_CAPABILITY))
                    throw sender("wsnt:InvalidFilterFault", "Unknown RR cache filter dialect " + dialect);
                s.guard = new Check(f, "wsnt:InvalidFilterFault");
                s.lastGuard = s.guard.test(cacheDocument());
            } else {
                throw sender("wsnt:InvalidFilterFault", "Unsupported filter " + f.getNodeName());
            }
        }
        // wsnt:SubscriptionPolicy is never read, so a UseRaw request still receives wrapped
        // wsnt:Notify messages. WS-BaseNotification has the producer either honour a policy or
        // answer with UnsupportedPolicyRequestFault.
        String termination = text(in, "wsnt:InitialTerminationTime");
        if (termination != null)
            s.expires = parseTime(termination, "wsnt:UnacceptableInitialTerminationTimeFault");
        s.id = "urn:uuid:" + UUID.randomUUID();
        s.self = new Epr("http://" + rq.host + WSN_MANAGER, "stub:SubscriptionId", s.id);
        s.producer = "http://" + rq.host + PRODUCER;
        wsnSubs.put(s.id, s);
        Element response = add(out, "wsnt:SubscribeResponse");
        s.self.write(response, "wsnt:SubscriptionReference");
        add(response, "wsnt:CurrentTime", xsd(System.currentTimeMillis()));
        if (s.expires != null)
            add(response, "wsnt:TerminationTime", xsd(s.expires));
        log("   WS-N subscription " + s.id + " for " + s.consumer.address + s.describe());
    }

    /** The cache property alone, as the root of its own document (what an RR guard sees). */
    private Element cacheDocument() {
        Document d = newDoc();
        d.appendChild(d.importNode(child(propertyDocument(newDoc()), "adss-rr:ResourcePropertyCache"), true));
        return d.getDocumentElement();
    }

    /**
     * Creates a notification's content element inside wsnt:NotificationMessage/wsnt:Message of a
     * document of its own: a MessageContent filter has it as context node, and sees it in place
     * (so "/*&#47;*&#47;muws1:ManagementEvent" selects a MUWS event).
     */
    private static Element notificationContent(String topic, String root) {
        Element message = add(newDoc(), "wsnt:NotificationMessage");
        add(message, "wsnt:Topic", topic);
        return add(add(message, "wsnt:Message"), root);
    }

    /** Sends the content on the topic to every live subscription whose filter accepts it. */
    private void notifyWsn(String topic, Element content, boolean propertyChange) {
        QName name = qname(topic);
        Element rpDoc = propertyDocument(newDoc());
        Element cache = cacheDocument();
        int sent = 0;
        for (WsnSub s : liveWsn()) {
            if (s.guard != null) {
                // An RR cache subscription hears only of changes of its guard's value.
                if (!propertyChange || (s.topic != null && !s.topic.equals(name)) || s.guard.test(cache) == s.lastGuard)
                    continue;
                s.lastGuard = !s.lastGuard;
                sendNotify(s, topic, add(newDoc(), "adss-rr:Value", String.valueOf(s.lastGuard)));
                sent++;
            } else if (s.accepts(name, content, rpDoc)) {
                sendNotify(s, topic, content);
                sent++;
            }
        }
        log("   " + topic + ": " + sent + " of " + wsnSubs.size() + " WS-N subscription(s) notified");
    }

    private void sendNotify(WsnSub s, String topic, Element content) {
        Element body = message(s.consumer, NOTIFY);
        Element nm = add(add(body, "wsnt:Notify"), "wsnt:NotificationMessage");
        s.self.write(nm, "wsnt:SubscriptionReference");
        Element t = add(nm, "wsnt:Topic", topic);
        t.setAttribute("Dialect", CONCRETE);
        declare(t, topic.split(":")[0]);
        new Epr(s.producer).write(nm, "wsnt:ProducerReference");
        add(nm, "wsnt:Message").appendChild(body.getOwnerDocument().importNode(content, true));
        queue(body, s.consumer.address, NOTIFY);
    }

    private List<WsnSub> liveWsn() {
        long now = System.currentTimeMillis();
        wsnSubs.values().removeIf(s -> expired(s.expires, now, "WS-N", s.id));
        return new ArrayList<>(wsnSubs.values());
    }

    private List<WseSub> liveWse() {
        long now = System.currentTimeMillis();
        wseSubs.values().removeIf(s -> expired(s.expires, now, "WS-E", s.id));
        return new ArrayList<>(wseSubs.values());
    }

    private static boolean expired(Long expires, long now, String kind, String id) {
        if (expires != null && expires <= now)
            log("   " + kind + " subscription " + id + " expired at " + xsd(expires));
        return expires != null && expires <= now;
    }

    // ---------------------------------------------------------------------------------------
    // WS-Eventing

    private void subscribeWse(Request rq, Element in, Element out) throws Fault {
        WseSub s = new WseSub();
        Element delivery = child(in, "wse:Delivery");
        String mode = delivery == null ? "" : delivery.getAttribute("Mode");
        if (!mode.isEmpty() && !mode.equals(WSE + "/DeliveryModes/Push"))
            throw sender("wse:DeliveryModeRequestedUnavailable", "Only push delivery is supported, not " + mode);
        s.notifyTo = Epr.parse(child(delivery, "wse:NotifyTo"));
        if (s.notifyTo == null)
            throw sender("wse:InvalidMessage", "Subscribe without wse:Delivery/wse:NotifyTo");
        s.endTo = Epr.parse(child(in, "wse:EndTo"));
        String expires = text(in, "wse:Expires");
        if (expires != null)
            s.expires = parseTime(expires, "wse:InvalidExpirationTime");
        Element filter = child(in, "wse:Filter");
        if (filter != null && !filter.getAttribute("Dialect").isEmpty() && !filter.getAttribute("Dialect").equals(XPATH))
            throw sender("wse:FilteringRequestedUnavailable", "Only the XPath 1.0 filter dialect is supported");
        if (filter != null)
            s.filter = new Check(filter, "wse:EventSourceUnableToProcess");
        s.id = "urn:uuid:" + UUID.randomUUID();
        s.manager = new Epr("http://" + rq.host + WSE_MANAGER, "wse:Identifier", s.id);
        wseSubs.put(s.id, s);
        s.manager.write(out, "wse:SubscriptionManager");
        if (s.expires != null)
            add(out, "wse:Expires", xsd(s.expires));
        log("   WS-E subscription " + s.id + " for " + s.notifyTo.address + s.describe());
    }

    /** Publishes a stub:Event to every live WS-E subscription whose filter accepts it. */
    private void publish(String text) {
        Element event = add(newDoc(), "stub:Event");
        add(event, "stub:Sequence", String.valueOf(++eventCount));
        add(event, "stub:Time", xsd(System.currentTimeMillis()));
        add(event, "stub:Text", text);
        int sent = 0;
        for (WseSub s : liveWse()) {
            if (s.filter == null || s.filter.test(event)) {
                Element body = message(s.notifyTo, PUBLISH);
                add(body, "wse:Publish").appendChild(body.getOwnerDocument().importNode(event, true));
                queue(body, s.notifyTo.address, PUBLISH);
                sent++;
            }
        }
        log("   event " + eventCount + ": " + sent + " of " + wseSubs.size() + " WS-E subscription(s) notified");
    }

    /** Ends every WS-E subscription, telling each EndTo with a SubscriptionEnd. */
    private void end() {
        String action = WSE + "/SubscriptionEnd";
        for (WseSub s : liveWse()) {
            log("   WS-E subscription " + s.id + " ended");
            if (s.endTo == null)
                continue;
            Element body = message(s.endTo, action);
            Element end = add(body, "wse:SubscriptionEnd");
            s.manager.write(end, "wse:SubscriptionManager");
            add(end, "wse:Status", WSE + "/SourceShuttingDown");
            add(end, "wse:Reason", "The event source is shutting down")
                .setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", "en");
            queue(body, s.endTo.address, action);
        }
        wseSubs.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Sending

    /** A new outgoing envelope to the EPR (wsa:To, Action, MessageID, reference parameters); returns its Body. */
    private static Element message(Epr to, String action) {
        Element envelope = add(newDoc(), "soap:Envelope");
        declare(envelope, "soap", "wsa");
        Element header = add(envelope, "soap:Header");
        add(header, "wsa:To", to.address);
        add(header, "wsa:Action", action);
        add(header, "wsa:MessageID", "urn:uuid:" + UUID.randomUUID());
        for (Element p : to.params)
            ((Element) header.appendChild(header.getOwnerDocument().importNode(p, true)))
                .setAttributeNS(NS.get("wsa"), "wsa:IsReferenceParameter", "true");
        return add(envelope, "soap:Body");
    }

    /** Serializes now and posts in order on the outbox thread. */
    private void queue(Element body, String address, String action) {
        byte[] bytes = serialize(body.getOwnerDocument());
        outbox.execute(() -> post(address, action, bytes));
    }

    private static void post(String address, String action, byte[] bytes) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(address).toURL().openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" + action + "\"");
            try (OutputStream os = c.getOutputStream()) {
                os.write(bytes);
            }
            int code = c.getResponseCode();
            String note = "";
            try (InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] reply = is == null ? new byte[0] : is.readAllBytes();
                Element fault = reply.length == 0 ? null
                    : child(child(parseXml(reply).getDocumentElement(), "soap:Body"), "soap:Fault");
                if (fault != null)
                    note = ", fault: " + fault.getElementsByTagNameNS(NS.get("soap"), "Text").item(0).getTextContent();
            } catch (Exception e) {
                note = ", unreadable reply";
            }
            log("-> " + action + "  " + address + "  [HTTP " + code + note + "]");
        } catch (Exception e) {
            log("-> " + action + "  " + address + "  FAILED: " + e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // XML helpers

    /** Appends an element named prefix:local (namespace from NS) with optional text. */
    static Element add(Node parent, String name, String text) {
        Document d = parent instanceof Document doc ? doc : parent.getOwnerDocument();
        Element e = d.createElementNS(NS.get(name.split(":")[0]), name);
        if (text != null)
            e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    static Element add(Node parent, String name) {
        return add(parent, name, null);
    }

    static void declare(Element e, String... prefixes) {
        for (String p : prefixes)
            e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + p, NS.get(p));
    }

    static boolean is(Element e, String name) {
        String[] parts = name.split(":");
        return e != null && NS.get(parts[0]).equals(e.getNamespaceURI()) && parts[1].equals(e.getLocalName());
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e)
                list.add(e);
        return list;
    }

    static Element child(Element parent, String name) {
        return children(parent).stream().filter(e -> is(e, name)).findFirst().orElse(null);
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    static QName qname(String prefixed) {
        String[] parts = prefixed.split(":");
        return new QName(NS.get(parts[0]), parts[1], parts[0]);
    }

    /** The element's text as a QName, its prefix resolved in the element's scope. */
    static QName resolve(Element e, String faultName) throws Fault {
        String text = e.getTextContent().trim();
        int colon = text.indexOf(':');
        String prefix = colon < 0 ? null : text.substring(0, colon);
        String uri = e.lookupNamespaceURI(prefix);
        // An undeclared topic prefix falls back on the server's NS table, where XML namespace
        // scoping would leave it unbound and the topic expression unresolvable.
        if (uri == null)
            uri = prefix == null ? "" : NS.get(prefix);
        String local = text.substring(colon + 1);
        if (uri == null || !local.matches("[\\w.-]+"))
            throw sender(faultName, "'" + text + "' is not a resolvable QName");
        return new QName(uri, local);
    }

    static final DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
    static final DatatypeFactory DTF;
    static {
        DBF.setNamespaceAware(true);
        try {
            DBF.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DTF = DatatypeFactory.newInstance();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static Document newDoc() {
        try {
            return DBF.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Document parseXml(byte[] bytes) throws Exception {
        return DBF.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    /** UTF-8 bytes of the document, with any namespace declaration it lacks added. */
    static byte[] serialize(Document d) {
        DOMImplementationLS ls = (DOMImplementationLS) d.getImplementation();
        LSOutput output = ls.createLSOutput();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        output.setEncoding("UTF-8");
        output.setByteStream(bytes);
        ls.createLSSerializer().write(d, output);
        return bytes.toByteArray();
    }

    static String xsd(long millis) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return DTF.newXMLGregorianCalendar(c).toXMLFormat();
    }

    /** An xsd:dateTime, or an xsd:duration from now; it must lie in the future. */
    static long parseTime(String text, String faultName) throws Fault {
        long now = System.currentTimeMillis();
        long time;
        try {
            time = text.startsWith("P") || text.startsWith("-P")
                ? now + DTF.newDuration(text).getTimeInMillis(new Date(now))
                : DTF.newXMLGregorianCalendar(text).toGregorianCalendar().getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw sender(faultName, "'" + text + "' is neither an xsd:dateTime nor an xsd:duration");
        }
        if (time <= now)
            throw sender(faultName, "'" + text + "' is not in the future");
        return time;
    }

    static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + line);
    }
}
