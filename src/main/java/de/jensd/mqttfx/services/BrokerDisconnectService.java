package de.jensd.mqttfx.services;

import de.jensd.mqttfx.model.MqttFXClientModel;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Disconnects the client model from its broker in the background.
 */
public class BrokerDisconnectService extends Service<Void> {

    private final MqttFXClientModel mqttFXClient;

    public BrokerDisconnectService(MqttFXClientModel mqttFXClient) {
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
        // Unlike the connect feedback, this shows the message of the exception itself, not its
        // innermost cause. Without a message it falls back to the exception's text.
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                mqttFXClient.disconnect();
                return null;
            }
        };
    }

}
