/*
 * Sets up file logging for the "de.jensd.mqttfx" parent logger, so loggers named under that prefix
 * share its level and handler. initLogging first makes sure the log directory exists and sets the
 * level. Unless the level is OFF, it then attaches a formatted file handler that appends to one
 * log file in the local app data directory.
 */
package de.jensd.mqttfx.logging;

import de.jensd.mqttfx.configuration.AppInfo;
import de.jensd.mqttfx.configuration.OS;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager {

    public static final String PARENT_LOGGER = "de.jensd.mqttfx";
    public static final String DEFAULT_LOG_DIR = OS.getSystemLocalAppDataPath() + "/" + AppInfo.APPLICATION_WORKING_DIR_NAME;
    public static final String DEFAULT_LOG_FILE_NAME = DEFAULT_LOG_DIR + "/" + AppInfo.APPLICATION_CLI_NAME + ".log";

    public static void initLogging(Level logLevel) {
        checkLogDir();
        final Logger log = Logger.getLogger(LogManager.PARENT_LOGGER);
        log.setLevel(logLevel);
        if (!Level.OFF.equals(logLevel)) {
            try {
                // The limit of 10,000,000 bytes with a count of 1 keeps a single log file. Append
                // mode keeps entries from earlier runs instead of overwriting them.
                final FileHandler logFileHandler = new FileHandler(DEFAULT_LOG_FILE_NAME, 10000000, 1, true);
                logFileHandler.setFormatter(new CustomLogFormatter());
                logFileHandler.setLevel(logLevel);
                log.addHandler(logFileHandler);
            } catch (IOException | SecurityException ex) {
                // Failure to open the file is rethrown unchecked, so callers of initLogging need
                // no checked handling but will see startup fail.
                throw new RuntimeException("Could not initialize logging! " + ex);
            }
        }
    }

    private static void checkLogDir() {
        final File logDir = new File(DEFAULT_LOG_DIR);
        if (!logDir.exists()) {
            // mkdir creates only the last path segment, so the local app data directory above it
            // must already exist.
            logDir.mkdir();
        }
    }

    /**
     * Prevents instantiation; all members are static.
     */
    private LogManager() {
    }
}
