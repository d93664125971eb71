/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.notification.Filter;
import org.apache.muse.ws.notification.WsnConstants;
import org.apache.muse.ws.resource.basefaults.BaseFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shared part of the XPath filters: compiles the expression with its namespaces (a BaseFault when
 * it does not compile) and writes wsnt:Filter { name Dialect=... xmlns:...=... expression }.
 */
abstract class XPathFilter implements Filter {

    private final QName name;

    private final String expression;

    private final Map<String, String> namespaces;

    private final String dialect;

    private final XPathExpression compiled;

    XPathFilter(QName name, String expression, Map<String, String> namespaces, String dialect) throws BaseFault {
        this.name = name;
        this.expression = expression;
        this.namespaces = new HashMap<String, String>(namespaces);
        this.dialect = dialect;
        XPath xpath = XPathFactory.newDefaultInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = XMLConstants.XML_NS_PREFIX.equals(prefix) ? XMLConstants.XML_NS_URI : XPathFilter.this.namespaces.get(prefix);
                return uri == null ? XMLConstants.NULL_NS_URI : uri;
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return Collections.emptyIterator();
            }
        });
        try {
            compiled = xpath.compile(expression);
        } catch (XPathExpressionException e) {
            throw new BaseFault("The XPath expression '" + expression + "' does not compile", e);
        }
    }

    /** The expression's boolean value with the node as context. */
    protected synchronized boolean evaluate(Node context) {
        try {
            return (Boolean) compiled.evaluate(context, XPathConstants.BOOLEAN);
        } catch (XPathExpressionException e) {
            return false;
        }
    }

    public Element toXML() {
        return toXML(XmlUtils.createDocument());
    }

    public Element toXML(Document doc) {
        Element element = XmlUtils.createElement(doc, name, expression);
        element.setAttribute("Dialect", dialect);
        for (Map.Entry<String, String> namespace : namespaces.entrySet())
            XmlUtils.setNamespaceAttribute(element, namespace.getKey(), namespace.getValue());
        return XmlUtils.createElement(doc, WsnConstants.FILTER_QNAME, element);
    }
}
