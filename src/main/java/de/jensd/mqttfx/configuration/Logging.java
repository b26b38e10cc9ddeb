/*
 * Sets up log4j 2 programmatically so that log events reaching the root logger go both to a file
 * under the operating system's local app data directory and to standard output, both formatted by
 * one pattern layout. get hands out a single lazily created instance, and initLogging performs the
 * whole setup: building each appender, starting it, registering it with the configuration and the
 * root logger, then refreshing the loggers.
 */
package de.jensd.mqttfx.configuration;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class Logging {

    private static Logging me;

    private Logging() {

    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static Logging get() {
        if (me == null) {
            me = new Logging();
        }
        return me;
    }

    public void initLogging() {

        File configDir = new File(OS.getSystemLocalAppDataPath() + "/" + AppInfo.APPLICATION_WORKING_DIR_NAME);
        // With a local app data path P, the file is P/<working dir name>/<CLI name>.log, both
        // names taken from AppInfo.
        File logFile = new File(configDir + "/" + AppInfo.APPLICATION_CLI_NAME + ".log");

        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

        org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration();
        // Each line shows the date, the level padded to five characters, the last segment of the
        // logger name left-aligned in 30 characters, then the message and a newline.
        Layout layout = PatternLayout.createLayout("%d %5level --- %-30logger{1} : %msg%n", null, config, null,
                                                   Charset.defaultCharset(), true, true, null, null);

        String fileName = logFile.getAbsolutePath();
        // The file is appended to rather than overwritten, and each event is flushed even though
        // output goes through a 4000-byte buffer.
        String append = "true";
        String locking = "false";
        String name = "GlobalLogFile";
        String immediateFlush = "true";
        String ignoreExceptions = "false";
        String bufferedIO = "true";
        String bufferSize = "4000";
        Filter filter = null;
        String advertise = "false";
        String advertiseUri = null;

        Appender fileAppender = FileAppender.createAppender(fileName, append, locking, name, immediateFlush, ignoreExceptions,
                                                            bufferedIO, bufferSize, layout, filter, advertise, advertiseUri, config);

        fileAppender.start();
        config.addAppender(fileAppender);
        ctx.getRootLogger().addAppender(fileAppender);


        Appender consoleAppender = ConsoleAppender.createAppender(layout, filter, ConsoleAppender.Target.SYSTEM_OUT, "false", true, false, false);

        consoleAppender.start();
        config.addAppender(consoleAppender);
        ctx.getRootLogger().addAppender(consoleAppender);

        // Makes loggers that already exist pick up the appenders added to the configuration above.
        ctx.updateLoggers();
    }
}
