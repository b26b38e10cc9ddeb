package de.jensd.mqttfx.configuration;

/**
 * The kind of server a connection profile connects to.
 */
public enum ProfileType {
    MQTT_BROKER,
    GOOGLE_CLOUD_IOT
}
