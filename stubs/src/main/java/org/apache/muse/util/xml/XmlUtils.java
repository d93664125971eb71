/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Namespace-aware DOM helpers on the JDK's own XML implementation.
 */
public final class XmlUtils {

    private static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;

    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newDefaultInstance();

    static {
        FACTORY.setNamespaceAware(true);
        FACTORY.setXIncludeAware(false);
        try {
            FACTORY.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private XmlUtils() {
    }

    /** Parse errors are thrown, not also printed. */
    private static synchronized DocumentBuilder builder() {
        try {
            DocumentBuilder builder = FACTORY.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            return builder;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document createDocument() {
        return builder().newDocument();
    }

    public static Document createDocument(InputStream input) throws IOException, SAXException {
        return builder().parse(input);
    }

    public static Document createDocument(File file) throws IOException, SAXException {
        return builder().parse(file);
    }

    public static Document createDocument(String xml) throws IOException, SAXException {
        return builder().parse(new InputSource(new StringReader(xml)));
    }

    public static Element getDocumentRoot(Document doc) {
        return doc.getDocumentElement();
    }

    public static Element createElement(QName name) {
        return createElement(createDocument(), name);
    }

    /** The element declares its own namespace, so it stays correct wherever it is moved. */
    public static Element createElement(Document doc, QName name) {
        String ns = name.getNamespaceURI();
        String prefix = name.getPrefix();
        if (ns.isEmpty())
            return doc.createElementNS(null, name.getLocalPart());
        Element element = doc.createElementNS(ns, prefix.isEmpty() ? name.getLocalPart() : prefix + ':' + name.getLocalPart());
        setNamespaceAttribute(element, prefix, ns);
        return element;
    }

    /**
     * value: a String (text), a Node (imported when foreign, then appended), a QName (text
     * prefix:local with its namespace declared here) or anything else (its toString()).
     */
    public static Element createElement(Document doc, QName name, Object value) {
        Element element = createElement(doc, name);
        if (value instanceof Node) {
            Node node = value instanceof Document ? ((Document) value).getDocumentElement() : (Node) value;
            element.appendChild(node.getOwnerDocument() == doc ? node : doc.importNode(node, true));
        } else if (value instanceof QName) {
            QName qname = (QName) value;
            String prefix = qname.getPrefix();
            if (!qname.getNamespaceURI().isEmpty()) {
                if (prefix.isEmpty() || (prefix.equals(name.getPrefix()) && !qname.getNamespaceURI().equals(name.getNamespaceURI())))
                    prefix = "qn";
                setNamespaceAttribute(element, prefix, qname.getNamespaceURI());
            }
            element.setTextContent(prefix.isEmpty() ? qname.getLocalPart() : prefix + ':' + qname.getLocalPart());
        } else if (value != null) {
            element.setTextContent(value.toString());
        }
        return element;
    }

    private static boolean matches(Node node, QName name) {
        return node.getNodeType() == Node.ELEMENT_NODE && getElementQName((Element) node).equals(name);
    }

    private static void collect(Node node, QName name, List<Element> found, boolean firstOnly) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (firstOnly && !found.isEmpty())
                return;
            if (matches(child, name))
                found.add((Element) child);
            collect(child, name, found, firstOnly);
        }
    }

    /** The first matching descendant in document order, or null. */
    public static Element getElement(Node node, QName name) {
        Element[] found = find(node, name, true);
        return found.length == 0 ? null : found[0];
    }

    /** All matching descendants in document order. */
    public static Element[] getElements(Node node, QName name) {
        return find(node, name, false);
    }

    /**
     * Through collect, this searches every descendant, unlike Apache Muse's XmlUtils, whose
     * getElement and getElements match only the direct children of the node.
     */
    private static Element[] find(Node node, QName name, boolean firstOnly) {
        List<Element> found = new ArrayList<Element>();
        if (node != null)
            collect(node, name, found, firstOnly);
        return found.toArray(new Element[0]);
    }

    public static String getElementText(Node node, QName name) {
        Element element = getElement(node, name);
        return element == null ? null : element.getTextContent();
    }

    public static String[] getElementsText(Node node, QName name) {
        Element[] elements = getElements(node, name);
        String[] texts = new String[elements.length];
        for (int n = 0; n < elements.length; n++)
            texts[n] = elements[n].getTextContent();
        return texts;
    }

    /** The element itself when it matches, followed by its matching descendants. */
    public static Element[] findInSubTree(Element root, QName name) {
        List<Element> found = new ArrayList<Element>();
        if (matches(root, name))
            found.add(root);
        collect(root, name, found, false);
        return found.toArray(new Element[0]);
    }

    public static Element getFirstElement(Node node) {
        Element[] children = getAllElements(node);
        return children.length == 0 ? null : children[0];
    }

    public static Element[] getAllElements(Node node) {
        List<Element> found = new ArrayList<Element>();
        if (node != null)
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                if (child.getNodeType() == Node.ELEMENT_NODE)
                    found.add((Element) child);
        return found.toArray(new Element[0]);
    }

    public static QName getElementQName(Element element) {
        String local = element.getLocalName() == null ? element.getNodeName() : element.getLocalName();
        String ns = element.getNamespaceURI();
        String prefix = element.getPrefix();
        return new QName(ns == null ? "" : ns, local, prefix == null ? "" : prefix);
    }

    /** The element's text, prefix:local, resolved against the namespaces in scope there. */
    public static QName getQName(Element element) {
        String text = element.getTextContent().trim();
        int colon = text.indexOf(':');
        String prefix = colon < 0 ? "" : text.substring(0, colon);
        String ns = element.lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
        return new QName(ns == null ? "" : ns, text.substring(colon + 1), prefix);
    }

    public static boolean getBoolean(Element element) {
        String text = element.getTextContent().trim();
        return "true".equals(text) || "1".equals(text);
    }

    /** Prefix to URI of every prefixed namespace declaration in the subtree. */
    public static Map<String, String> getAllNamespaces(Element root) {
        Map<String, String> namespaces = new HashMap<String, String>();
        collectNamespaces(root, namespaces);
        return namespaces;
    }

    private static void collectNamespaces(Element element, Map<String, String> namespaces) {
        NamedNodeMap attributes = element.getAttributes();
        for (int n = 0; n < attributes.getLength(); n++) {
            Node attr = attributes.item(n);
            if (XMLNS.equals(attr.getNamespaceURI()) && "xmlns".equals(attr.getPrefix()))
                namespaces.put(attr.getLocalName(), attr.getNodeValue());
        }
        for (Element child : getAllElements(element))
            collectNamespaces(child, namespaces);
    }

    public static void setNamespaceAttribute(Element element, String prefix, String uri) {
        element.setAttributeNS(XMLNS, prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, uri);
    }

    /** Sets the text of the first child with that name, adding the child when missing. */
    public static void setElement(Element parent, QName name, String value) {
        for (Element child : getAllElements(parent)) {
            if (matches(child, name)) {
                child.setTextContent(value);
                return;
            }
        }
        parent.appendChild(createElement(parent.getOwnerDocument(), name, value));
    }

    /** Indented, with or without the XML declaration. */
    public static String toString(Node node, boolean header) {
        return toString(node, header, true);
    }

    /**
     * Serialises a copy of the node that declares every namespace it uses (and those declared on
     * its ancestors, which text such as prefix:local may need) and no redundant ones.
     */
    public static String toString(Node node, boolean header, boolean indent) {
        if (node == null)
            return "";
        Element source = node instanceof Document ? ((Document) node).getDocumentElement() : null;
        if (node instanceof Element)
            source = (Element) node;
        if (source == null)
            return node.getTextContent();
        Element copy = (Element) source.cloneNode(true);
        for (Node p = source.getParentNode(); p instanceof Element; p = p.getParentNode()) {
            NamedNodeMap attributes = p.getAttributes();
            for (int n = 0; n < attributes.getLength(); n++) {
                Node attr = attributes.item(n);
                if (XMLNS.equals(attr.getNamespaceURI()) && !copy.hasAttributeNS(XMLNS, attr.getLocalName()))
                    copy.setAttributeNS(XMLNS, attr.getNodeName(), attr.getNodeValue());
            }
        }
        Map<String, String> scope = new HashMap<String, String>();
        scope.put("", "");
        scope.put("xml", XMLConstants.XML_NS_URI);
        fixNamespaces(copy, scope, indent);
        try {
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            if (header)
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            transformer.transform(new DOMSource(copy), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fixNamespaces(Element element, Map<String, String> parentScope, boolean dropBlanks) {
        Map<String, String> scope = new HashMap<String, String>(parentScope);
        NamedNodeMap attributes = element.getAttributes();
        List<Attr> plain = new ArrayList<Attr>();
        for (int n = attributes.getLength() - 1; n >= 0; n--) {
            Attr attr = (Attr) attributes.item(n);
            if (!XMLNS.equals(attr.getNamespaceURI())) {
                plain.add(attr);
                continue;
            }
            String prefix = "xmlns".equals(attr.getPrefix()) ? attr.getLocalName() : "";
            if (attr.getValue().equals(parentScope.get(prefix)))
                element.removeAttributeNode(attr);
            else
                scope.put(prefix, attr.getValue());
        }
        declare(element, element.getPrefix(), element.getNamespaceURI(), scope);
        int generated = 0;
        for (Attr attr : plain) {
            if (attr.getNamespaceURI() == null)
                continue;
            if (attr.getPrefix() == null)
                attr.setPrefix("ns" + generated++);
            declare(element, attr.getPrefix(), attr.getNamespaceURI(), scope);
        }
        for (Node child = element.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child instanceof Element)
                fixNamespaces((Element) child, scope, dropBlanks);
            else if (dropBlanks && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
                element.removeChild(child);
            child = next;
        }
    }

    private static void declare(Element element, String prefix, String ns, Map<String, String> scope) {
        prefix = prefix == null ? "" : prefix;
        ns = ns == null ? "" : ns;
        String bound = scope.get(prefix);
        if (!ns.equals(bound == null ? "" : bound)) {
            setNamespaceAttribute(element, prefix, ns);
            scope.put(prefix, ns);
        }
    }

    public static void toFile(Document doc, File file) throws IOException {
        Files.write(file.toPath(), toString(doc, true, true).getBytes(StandardCharsets.UTF_8));
    }
}
