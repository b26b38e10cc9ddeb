package de.jensd.mqttfx.configuration;

import java.io.File;

/**
 * Facts about the operating system the program runs on.
 */
public class OS {

    /**
     * Read once when the class loads and lower-cased, so the contains checks ignore case; a
     * missing property gives empty text, which matches neither check and leads to the home folder.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    private OS() {
    }

    public static boolean isMac() {
        return OS_NAME.contains("mac");
    }

    private static boolean isWindows() {
        return OS_NAME.contains("win");
    }

    /**
     * The folder for the user's local application data: on Windows the local application-data
     * folder, on macOS the user's application support folder, elsewhere the user's home.
     */
    public static String getSystemLocalAppDataPath() {
        String home = System.getProperty("user.home");
        if (isWindows()) {
            return home + File.separator + "AppData" + File.separator + "Local";
        }
        if (isMac()) {
            return home + File.separator + "Library" + File.separator + "Application Support";
        }
        return home;
    }
}
