/*
 * Stand-in for the outside WS-* client library (Apache Muse, org.apache.muse), written for this
 * project from its callers. Not the original code.
 */
package org.apache.muse.util;

import java.util.regex.Pattern;

/**
 * Literal (not regular expression) string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** Splits on every occurrence of the delimiter; trailing empty pieces are dropped. */
    public static String[] split(String source, String delimiter) {
        return source.split(Pattern.quote(delimiter));
    }

    public static String replaceFirst(String source, String find, String with) {
        int index = source.indexOf(find);
        return index < 0 ? source : source.substring(0, index) + with + source.substring(index + find.length());
    }
}
