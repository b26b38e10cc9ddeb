/*
 * Publishes one MQTT message through an already created client, off the JavaFX thread. The
 * constructor captures the topic, payload, QoS and retain flag. Each run of the service builds a
 * task that sends exactly that message.
 */
package de.jensd.mqttfx.services;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class PublishService extends Service<Void> {

    private final MqttClient mqttClient;
    private final String topic;
    private final int qos;
    private final boolean retained;
    private final byte[] payload;

    public PublishService(MqttClient mqttClient, String topic, byte [] payload, int qos, boolean retained) {
        this.mqttClient = mqttClient;
        this.topic = topic;
        this.qos = qos;
        this.retained = retained;
        this.payload = payload;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                // Paho's synchronous client blocks here until the publish completes. A thrown
                // exception fails the task instead of reaching the code that started the service.
                mqttClient.publish(topic, payload, qos, retained);
                return null;
            }
        };
    }

}
