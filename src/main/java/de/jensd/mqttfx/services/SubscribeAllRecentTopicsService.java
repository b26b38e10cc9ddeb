/*
 * When the service runs, it subscribes the client model to all of its recent topics at one QoS,
 * and it touches the model only on the JavaFX application thread.
 */
package de.jensd.mqttfx.services;

import de.jensd.mqttfx.model.MqttFXClientModel;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class SubscribeAllRecentTopicsService extends Service<Void> {

    private final MqttFXClientModel mqttFXClient;
    private final int qos;

    public SubscribeAllRecentTopicsService(MqttFXClientModel mqttFXClient, int qos) {
        this.mqttFXClient = mqttFXClient;
        this.qos = qos;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                // Service tasks normally run on a background executor, so runLater is the usual
                // path. The task then returns at once, so SUCCEEDED means only that the
                // subscription was queued.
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
