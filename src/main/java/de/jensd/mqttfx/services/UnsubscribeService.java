/*
 * Removes the given topic filters from an existing client's subscriptions in a background task.
 * The filter array is captured at construction.
 */
package de.jensd.mqttfx.services;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class UnsubscribeService extends Service<Void> {

    private final MqttClient mqttClient;
    private final String[] topicFilters;

    public UnsubscribeService(MqttClient mqttClient, String[] topicFilters) {
        this.mqttClient = mqttClient;
        this.topicFilters = topicFilters;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                // All filters go out in one request, and a failure fails the task.
                mqttClient.unsubscribe(topicFilters);
                return null;
            }
        };
    }
    
}
