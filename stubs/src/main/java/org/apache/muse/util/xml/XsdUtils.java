/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.util.xml;

import java.text.ParseException;
import java.util.Date;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * XML Schema date/time values.
 */
public final class XsdUtils {

    private static final DatatypeFactory FACTORY = DatatypeFactory.newDefaultInstance();

    private XsdUtils() {
    }

    /** An xsd:dateTime; without a time zone it is taken as local time. */
    public static Date getLocalTime(String xsdDateTime) throws ParseException {
        try {
            XMLGregorianCalendar calendar = FACTORY.newXMLGregorianCalendar(xsdDateTime.trim());
            if (!DatatypeConstants.DATETIME.equals(calendar.getXMLSchemaType()))
                throw new ParseException("Not an xsd:dateTime: " + xsdDateTime, 0);
            return calendar.toGregorianCalendar().getTime();
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new ParseException("Not an xsd:dateTime: " + xsdDateTime, 0);
        }
    }

    /** An xsd:duration in milliseconds, counted from now; IllegalArgumentException when invalid. */
    public static long getDuration(String xsdDuration) {
        return FACTORY.newDuration(xsdDuration.trim()).getTimeInMillis(new Date());
    }
}
