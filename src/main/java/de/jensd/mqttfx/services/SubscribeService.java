/*
 * Whenever the service starts, it makes the client model subscribe to all of its recent topics at
 * the configured QoS, on the JavaFX thread.
 */
package de.jensd.mqttfx.services;

import de.jensd.mqttfx.model.MqttFXClientModel;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SubscribeService extends Service<Void>{

    private final MqttFXClientModel mqttFXClient;
    private final int qos;

    public SubscribeService(MqttFXClientModel mqttFXClient, int qos) {
        this.mqttFXClient = mqttFXClient;
        this.qos = qos;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                // The model is called directly only when already on the FX thread. Otherwise the
                // call is posted, and the task finishes before the subscription happens.
                if(Platform.isFxApplicationThread()) {
                    mqttFXClient.subscribeToAllRecentTopics(qos);
                } else {
                    Platform.runLater(() -> mqttFXClient.subscribeToAllRecentTopics(qos));
                }
                return null;
            }
        };
    }

}
