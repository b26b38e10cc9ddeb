/*
 * Builds Paho MQTT clients from application settings through a lazily created singleton. One path
 * targets the Google Cloud IoT bridge: it builds an ssl URI from host and port, and a client ID
 * from project, region, registry and device. The other path uses a connection profile's broker
 * address, port, client ID and TLS flag. Both keep client state in memory only, and both wrap a
 * failed construction in a RuntimeException.
 */
package de.jensd.mqttfx.util;

import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.GoogleCloudIotOptions;

import java.util.Optional;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientFactory {

    private static MqttClientFactory me;

    private MqttClientFactory() {
    }

    public static final MqttClientFactory get() {
        if (me == null) {
            me = new MqttClientFactory();
        }
        return me;
    }


    public final Optional<MqttClient> createGoogleIoTMqttClient(GoogleCloudIotOptions options) {
        final String mqttServerAddress = String.format("ssl://%s:%s", options.getMqttBridgeHostname(), options.getMqttBridgePort());
        // For example, project p1, region us-central1, registry r1 and device d1 give
        // "projects/p1/locations/us-central1/registries/r1/devices/d1".
        final String mqttClientId = String.format("projects/%s/locations/%s/registries/%s/devices/%s", options.getProjectId(), options.getCloudRegion(), options.getRegistryId(), options.getDeviceId());
        try {
            // A constructor never returns null, so on success the Optional is always present.
            return Optional.ofNullable(new MqttClient(mqttServerAddress, mqttClientId, new MemoryPersistence()));
        } catch (MqttException ex) {
            throw new RuntimeException(ex);
        }
    }

    public final Optional<MqttClient> createMqttClient(ConnectionProfile connectionProfile) {
        String brokerAddress = connectionProfile.getBrokerAddress();
        String brokerPort = connectionProfile.getBrokerPort();

        String protocol = "tcp";
        if (connectionProfile.getConnectionOptions().isEnableSSLTLS()) {
            protocol = "ssl";
        }

        String brokerURI = String.format("%s://%s:%s", protocol, brokerAddress, brokerPort);

        String clientID = connectionProfile.getConnectionOptions().getClientId();
        MqttClientPersistence persistence = new MemoryPersistence();

        try {
            return Optional.ofNullable(new MqttClient(brokerURI, clientID, persistence));
        } catch (MqttException ex) {
            throw new RuntimeException(ex);
        }
    }
}
