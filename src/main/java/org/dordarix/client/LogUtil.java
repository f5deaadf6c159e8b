/*
 * Builds a log tag by prefixing a class's simple name with ttkd_.
 */
package org.dordarix.client;

public class LogUtil {
    public static String makeLogTag(Class cls) {
        return "ttkd_" + cls.getSimpleName();
    }
}
