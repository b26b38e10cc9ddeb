/*
 * Turns a throwable's stack trace, as printStackTrace prints it with any causes, into a String.
 */
package de.jensd.mqttfx.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {

    private LogUtils() {
    }

    public static String stacktrace2String(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
