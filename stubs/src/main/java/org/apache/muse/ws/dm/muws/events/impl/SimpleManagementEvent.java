/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.dm.muws.events.impl;

import org.apache.muse.util.xml.XmlUtils;
import org.apache.muse.ws.dm.muws.events.Component;
import org.apache.muse.ws.dm.muws.events.ManagementEvent;
import org.apache.muse.ws.dm.muws.events.WefConstants;
import org.apache.muse.ws.dm.muws.events.WefFactory;
import org.w3c.dom.Element;

/**
 * Reads a muws1:ManagementEvent; its SourceComponent becomes the source.
 */
public class SimpleManagementEvent implements ManagementEvent {

    private final Component source;

    public SimpleManagementEvent(Element xml, WefFactory factory) {
        Element source = XmlUtils.getElement(xml, WefConstants.SOURCE_COMP_QNAME);
        if (source == null)
            throw new NullPointerException("No muws1:SourceComponent in the management event");
        this.source = factory.createComponent(source);
    }

    public Component getSource() {
        return source;
    }
}
