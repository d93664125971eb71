/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.dm.muws.events.impl;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.dm.muws.events.Component;
import org.apache.muse.ws.dm.muws.events.WefConstants;
import org.apache.muse.ws.dm.muws.events.WefFactory;
import org.w3c.dom.Element;

/**
 * Components read straight from their XML.
 */
public class SimpleWefFactory implements WefFactory {

    /** Keeps a copy of the component's muws1:ComponentAddress; answers a fresh copy on toXML. */
    public Component createComponent(Element xml) {
        Element address = XmlUtils.getElement(xml, WefConstants.COMPONENT_ADDRESS_QNAME);
        if (address == null)
            throw new NullPointerException("No muws1:ComponentAddress in " + XmlUtils.getElementQName(xml));
        Element copy = (Element) XmlUtils.createDocument().importNode(address, true);
        return () -> () -> (Element) XmlUtils.createDocument().importNode(copy, true);
    }
}
