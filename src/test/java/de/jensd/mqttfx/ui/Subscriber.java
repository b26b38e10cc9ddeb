package de.jensd.mqttfx.ui;

import de.jensd.mqttfx.Broker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A plain MQTT client of the test's own on the test broker: it checks what the program sent and
 * sends what the program should receive.
 */
public class Subscriber implements AutoCloseable {

    public final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
    public final MqttClient client;

    /** Each arrival is queued as "topic qos retained payload". */
    public Subscriber(Broker broker, String... topics) throws Exception {
        // A generated client id, so several subscribers do not displace each other;
        // MemoryPersistence writes no files.
        client = new MqttClient("tcp://127.0.0.1:" + broker.port, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        for (String topic : topics) {
            // Subscribed at QoS 2, so the queued QoS is the one each message was delivered with.
            // The payload is decoded with the default charset.
            client.subscribe(topic, 2, (t, m) -> arrived.add(t + " " + m.getQos() + " " + m.isRetained() + " " + new String(m.getPayload())));
        }
    }

    public String next() throws InterruptedException {
        // Returns null after 10 seconds without an arrival; it does not throw.
        return arrived.poll(10, TimeUnit.SECONDS);
    }

    public void publish(String topic, String payload) throws Exception {
        // Paho's defaults apply: QoS 1, not retained.
        MqttMessage message = new MqttMessage(payload.getBytes());
        client.publish(topic, message);
    }

    @Override
    public void close() throws Exception {
        // Paho closes only a disconnected client.
        client.disconnect();
        client.close();
    }
}
