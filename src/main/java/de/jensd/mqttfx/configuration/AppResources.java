/*
 * Holds the shared message bundle and the received-message timestamp format. The bundle loads
 * during class initialization, so a missing "i18n/messages" bundle makes first use of this class
 * fail.
 */
package de.jensd.mqttfx.configuration;

import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

public class AppResources {

    public static final String I18N_RESOURCES = "i18n/messages";
    public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(I18N_RESOURCES);
    /**
     * The pattern puts two spaces between the date part and the time part, and shows milliseconds.
     */
    public static final DateTimeFormatter RECEIVED_MESSAGES_DATETIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy  HH:mm:ss.SSS");

}
