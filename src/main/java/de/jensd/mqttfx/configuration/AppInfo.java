/*
 * Names, resource paths and fixed strings shared across the application; other code builds folder
 * names, file names and classpath lookups from these constants.
 */
package de.jensd.mqttfx.configuration;

public class AppInfo {

    public static final String APPLICATION_NAME = "MQTT.fx";
    public static final String APPLICATION_WORKING_DIR_NAME = "MQTT-FX";
    /**
     * Also forms the configuration file name: ConfigurationManager joins it with "-config.xml" to
     * give "mqttfx-config.xml" inside the folder named by APPLICATION_WORKING_DIR_NAME.
     */
    public static final String APPLICATION_CLI_NAME = "mqttfx";
    public static final String APPLICATION_ADDONS_DIR_NAME = "addons";
    public static final String APPLICATION_VERSION = "1.7.1";
    public static final String APPLICATION_UPDATE_URL = "http://www.app-updates.example/apps/mqttfx/appcast.xml";
    public static final String APPLICATION_COPYRIGHT = "(c) copyright 2014-2018 Sam Example";
    public static final String APPLICATION_LOGGER = "de.jensd.mqttfx";
    public static final String APPLICATION_ICON = "/images/MQTT.fx-icon.png";
    public static final String APPLICATION_RELEASE_NOTES_FILE = "/RELEASE_NOTES.html";
    public static final String APPLICATION_LICENSE_FILE = "/licenses/LICENSE.txt";
    public static final String THIRD_PARTY_LICENSE_FILE = "/licenses/THIRD-PARTY.txt";
    public static final String AD_HOC_PROFILE_NAME = "Ad-Hoc Profile";
    public static final String DONATION_PAYPAL_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";

    /**
     * Private, so the constants holder is never instantiated.
     */
    private AppInfo() {
    }

}
