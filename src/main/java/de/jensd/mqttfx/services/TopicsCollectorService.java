package de.jensd.mqttfx.services;

import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.util.MqttClientFactory;
import de.jensd.mqttfx.util.MqttConnectOptionsFactory;

import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens its own connection, subscribes to "#" and "/#", and gathers every distinct topic seen
 * until the service is cancelled.
 */
public class TopicsCollectorService extends Service<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger("TopicsCollectorService");

    private MqttClient mqttClient;
    private ObservableList<String> collectedTopics;
    private ConnectionProfile connectionProfile;


    public void setConnectionProfile(ConnectionProfile connectionProfile) {
        this.connectionProfile = connectionProfile;
    }

    private ConnectionProfile getConnectionProfile() {
        return connectionProfile;
    }

    /**
     * Created lazily, so callers can bind to the list before the service starts. Topics arrive on
     * Paho callback threads and are added on the FX thread.
     */
    public ObservableList<String> getCollectedTopics() {
        if(collectedTopics == null) {
            collectedTopics = FXCollections.observableArrayList();
        }
        return collectedTopics;
    }

    /**
     * Tears the connection down and closes the client before the base cancel, so isCancelled()
     * turns true only after the disconnect. An MqttException here is rethrown unchecked and skips
     * super.cancel().
     */
    @Override
    public boolean cancel() {
        try {
            if(mqttClient != null && mqttClient.isConnected()) {
                mqttClient.unsubscribe("#");
                mqttClient.unsubscribe("/#");
                mqttClient.disconnect();
                mqttClient.close();
            }
        } catch (MqttException ex) {
            throw new RuntimeException(ex);
        }
        return super.cancel();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>(){

            @Override
            protected Void call() throws Exception {
                try {
                    final MqttConnectOptions mqttConnectOptions = MqttConnectOptionsFactory.get().createMqttConnectOptions(connectionProfile);
                    // The loop below is the only thing that ends collecting, so a dropped
                    // connection stays dropped instead of reconnecting.
                    mqttConnectOptions.setAutomaticReconnect(false);
                    // the collector connects with its own random client ID
                    String clientId = UUID.randomUUID().toString().replaceAll("-", "");
                    // The client ID is set on a copy, so the user's profile keeps its own.
                    ConnectionProfile collectorProfile = getConnectionProfile().dublicate();
                    collectorProfile.getConnectionOptions().setClientId(clientId);
                    updateMessage("TopicsCollectorService: Connecting to "+getConnectionProfile().getBrokerAddress());
                    mqttClient = MqttClientFactory.get().createMqttClient(collectorProfile).get();
                    mqttClient.connect(mqttConnectOptions);
                    updateMessage("TopicsCollectorService: Connected.");

                    // Both subscriptions collect through this one listener.
                    IMqttMessageListener topicCollector = (String topic, MqttMessage message) -> {
                        updateMessage(String.format("TopicsCollectorService: messageArrived: topic: %s", topic));
                        // The contains-then-add check makes each topic appear once; it runs in
                        // O(n) on every message.
                        Platform.runLater(() -> {
                            if(!getCollectedTopics().contains(topic)) {
                                getCollectedTopics().add(topic);
                            }
                        });
                    };
                    updateMessage("TopicsCollectorService: Start collecting: Subscribing to '#'");
                    mqttClient.subscribe("#", topicCollector);
                    updateMessage("TopicsCollectorService: Start collecting: Subscribing to '/#'");
                    // "#" does not match topics that start with "/", so a second filter collects
                    // those.
                    mqttClient.subscribe("/#", topicCollector);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }

                // keep collecting until the service is cancelled
                while(!isCancelled()) {
                    Thread.sleep(100);
                }


                updateMessage("TopicsCollectorService: Stop collecting.");
                try {
                    // cancel() has normally disconnected already, so this branch usually does
                    // nothing. It unsubscribes only "#".
                    if(mqttClient != null && mqttClient.isConnected()) {
                        mqttClient.unsubscribe("#");
                        mqttClient.disconnect();
                    }
                } catch (MqttException ex) {
                    throw new RuntimeException(ex);
                }

                return null;
            }

        };
    }

}
