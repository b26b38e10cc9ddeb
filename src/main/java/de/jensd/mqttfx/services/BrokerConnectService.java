package de.jensd.mqttfx.services;

import de.jensd.mqttfx.model.MqttFXClientModel;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Connects the client model to the broker of its current connection profile in the background.
 */
public class BrokerConnectService extends Service<Void> {

    private final MqttFXClientModel mqttFXClient;

    public BrokerConnectService(MqttFXClientModel mqttFXClient) {
        this.mqttFXClient = mqttFXClient;
    }

    /**
     * The reason of the last failure, as text for the user.
     */
    public String getFeedback() {
        Throwable cause = getException();
        if (cause == null) {
            return "";
        }
        // Walks to the innermost cause, whose message names the actual reason. A cause that refers
        // to itself ends the walk.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                try {
                    mqttFXClient.connect();
                } catch (RuntimeException ex) {
                    // Cancelling interrupts only the wait for the broker, while the client goes on
                    // connecting in its own threads; its network connection is dropped here.
                    if (isCancelled() && mqttFXClient.getMqttClient() != null) {
                        // Paho's forced disconnect with no quiesce time, no wait, and no
                        // disconnect packet sent to the broker.
                        mqttFXClient.getMqttClient().disconnectForcibly(0, 0, false);
                    }
                    throw ex;
                }
                if (isCancelled()) {
                    // A connect that completes after it was cancelled is not kept.
                    mqttFXClient.disconnect();
                    return null;
                }
                // The model is updated on the JavaFX application thread, not on this worker
                // thread.
                Platform.runLater(() -> mqttFXClient.setBrokerConnected(Boolean.TRUE));
                return null;
            }
        };
    }

}
