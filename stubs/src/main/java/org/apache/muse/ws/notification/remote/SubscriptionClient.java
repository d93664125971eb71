/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification.remote;

import java.util.Date;

import org.apache.muse.ws.addressing.EndpointReference;
import org.apache.muse.ws.addressing.soap.SoapClient;
import org.apache.muse.ws.resource.remote.WsResourceClient;

/**
 * A proxy of a WS-N subscription resource, with the termination time its producer reported.
 */
public class SubscriptionClient extends WsResourceClient {

    private Date terminationTime;

    public SubscriptionClient(EndpointReference destination, EndpointReference source, SoapClient soapClient) {
        super(destination, source, soapClient);
    }

    /** The termination time from the SubscribeResponse, or null (none, or never). */
    public Date getTerminationTime() {
        return terminationTime;
    }

    void setTerminationTime(Date terminationTime) {
        this.terminationTime = terminationTime;
    }
}
