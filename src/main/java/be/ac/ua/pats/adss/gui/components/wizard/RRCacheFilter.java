package be.ac.ua.pats.adss.gui.components.wizard;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.notification.Filter;
import org.apache.muse.ws.notification.NotificationMessage;
import org.apache.muse.ws.notification.WsnConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Custom filter for resource property cache notifications.
 *
 */
public class RRCacheFilter implements Filter
{

    public static final String RR_NAMESPACE = "http://cache.example/rr";

    public static final String RR_PREFIX = "adss-rr";

    public static final QName RR_FILTER_QNAME = new QName(RR_NAMESPACE, "RRCacheFilter", RR_PREFIX);

    public static final QName RR_CACHE_RP_QNAME = new QName(RR_NAMESPACE, "ResourcePropertyCache", RR_PREFIX);

    public static final QName VALUE_QNAME = new QName(RR_NAMESPACE, "Value", RR_PREFIX);

    private final String guard;

    private final Map<String, String> resolver;

    /**
     * guard becomes the content of the filter element. resolver maps prefix to namespace URI; it
     * must not be null, because toXML iterates over it.
     */
    public RRCacheFilter(String guard, Map<String, String> resolver)
    {
        this.guard = guard;
        this.resolver = resolver;
    }

    /**
     * The check looks only for a subscription reference and a Value element. guard and resolver
     * play no part in it.
     */
    public boolean accepts(NotificationMessage msg)
    {
        // A message is not accepted if no producer-to-subscription EPR
        // reference could be made, or if no cached value has been issued.
        if (msg.getSubscriptionReference() == null ||
            msg.getMessageContent(VALUE_QNAME) == null)
        {
            return false;
        }

        return true;
    }

    public Element toXML()
    {
        // Builds the filter in a fresh document on each call.
        return this.toXML(XmlUtils.createDocument());
    }

    public Element toXML(Document doc)
    {
        Element filter = XmlUtils.createElement(doc, WsnConstants.FILTER_QNAME);
        Element cache = XmlUtils.createElement(doc, RR_FILTER_QNAME, this.guard);

        // Filters in WS-BaseNotification need to have the dialect they use, with an URI as value.
        cache.setAttribute("Dialect", RR_NAMESPACE);

        // All other namespace prefixes used by the filter expression
        // must be explicitly added to the <wsn:Filter> tree.
        for (String prefix : this.resolver.keySet())
        {
            // The declarations are placed on the RRCacheFilter element itself, inside the
            // wsn:Filter tree.
            XmlUtils.setNamespaceAttribute(cache, prefix, this.resolver.get(prefix));
        }

        filter.appendChild(cache);
        return filter;
    }
}
