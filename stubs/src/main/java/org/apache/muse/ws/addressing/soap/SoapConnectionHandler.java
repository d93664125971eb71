/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.addressing.soap;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sees each HTTP connection of a SoapClient before the request is written and after.
 */
public interface SoapConnectionHandler {

    void beforeSend(HttpURLConnection connection) throws IOException;

    void afterSend(HttpURLConnection connection) throws IOException;
}
