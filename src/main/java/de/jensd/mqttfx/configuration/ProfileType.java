package de.jensd.mqttfx.configuration;

/**
 * The kind of server a connection profile connects to. The configuration file stores the
 * constant's name; the editor shows the display name.
 */
public enum ProfileType {
    MQTT_BROKER("MQTT Broker"),
    GOOGLE_CLOUD_IOT("Google Cloud IoT");

    private final String name;

    ProfileType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives the display name; code that stores the constant must use name(), not toString().
        return name;
    }
}
