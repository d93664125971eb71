/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.util.uuid;

import java.util.UUID;

/**
 * Random (version 4) UUIDs.
 */
public final class RandomUuidFactory {

    private static final RandomUuidFactory INSTANCE = new RandomUuidFactory();

    private RandomUuidFactory() {
    }

    public static RandomUuidFactory getInstance() {
        return INSTANCE;
    }

    public String createUUID() {
        return UUID.randomUUID().toString();
    }
}
