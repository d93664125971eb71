/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.ws.notification;

import javax.xml.namespace.QName;

/**
 * WS-BaseNotification and WS-Topics names.
 */
public final class WsnConstants {

    public static final String NAMESPACE_URI = "http://docs.oasis-open.org/wsn/b-2";

    public static final String PREFIX = "wsnt";

    public static final String SUBSCRIBE_URI = "http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest";

    public static final String CONCRETE_TOPIC_URI = "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete";

    public static final QName NOTIFY_QNAME = qname("Notify");

    public static final QName NOTIFY_RESPONSE_QNAME = qname("NotifyResponse");

    public static final QName NOTIFICATION_MSG_QNAME = qname("NotificationMessage");

    public static final QName SUBSCRIPTION_EPR_QNAME = qname("SubscriptionReference");

    public static final QName TOPIC_QNAME = qname("Topic");

    public static final QName MESSAGE_QNAME = qname("Message");

    public static final QName SUBSCRIBE_QNAME = qname("Subscribe");

    public static final QName CONSUMER_QNAME = qname("ConsumerReference");

    public static final QName FILTER_QNAME = qname("Filter");

    public static final QName TOPIC_EXPRESSION_QNAME = qname("TopicExpression");

    public static final QName MESSAGE_CONTENT_QNAME = qname("MessageContent");

    public static final QName PRODUCER_PROPERTIES_QNAME = qname("ProducerProperties");

    public static final QName INITIAL_TERMINATION_TIME_QNAME = qname("InitialTerminationTime");

    public static final QName TERMINATION_TIME_QNAME = qname("TerminationTime");

    public static final QName TOPIC_DIALECT_QNAME = qname("TopicExpressionDialect");

    private WsnConstants() {
    }

    private static QName qname(String name) {
        return new QName(NAMESPACE_URI, name, PREFIX);
    }
}
