package de.jensd.mqttfx.configuration;

import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

public class AppResources {

    /**
     * Base name of the bundle; the default locale picks the variant.
     */
    public static final String I18N_RESOURCES = "i18n/messages";
    public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(I18N_RESOURCES);
    /**
     * Pattern "hh" is 12-hour with no AM/PM marker, and "A" is milliseconds of the day.
     */
    public static final DateTimeFormatter RECEIVED_MESSAGES_DATETIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy  hh:mm:ss.A");

}
