/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.util.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * XPath helpers.
 */
public final class XPathUtils {

    private XPathUtils() {
    }

    /**
     * A Xalan prefix resolver over prefix to namespace URI maps.
     */
    public static class MapNSResolver implements PrefixResolver {

        private final Map<String, String> namespaces = new HashMap<String, String>();

        public MapNSResolver() {
            namespaces.put("xml", XMLConstants.XML_NS_URI);
        }

        public void addMap(Map<String, String> map) {
            namespaces.putAll(map);
        }

        public String getNamespaceForPrefix(String prefix) {
            return namespaces.get(prefix);
        }

        public String getNamespaceForPrefix(String prefix, Node context) {
            return getNamespaceForPrefix(prefix);
        }

        public String getBaseIdentifier() {
            return null;
        }

        public boolean handlesNullPrefixes() {
            return false;
        }
    }
}
