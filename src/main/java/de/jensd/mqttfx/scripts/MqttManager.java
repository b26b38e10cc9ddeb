package de.jensd.mqttfx.scripts;

import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;

import javax.inject.Inject;

/**
 * Script-facing wrapper around the client model; the script loader exposes objects like this under
 * a binding name.
 */
public class MqttManager {

    @Inject
    MqttFXClientModel clientModel;

    @Inject
    MqttFXAppModel appModel;


    /**
     * Publishes <code>messageBody</code> to the specified <code>topic</code>.
     * The QoS ist set to 0 and the retained flag to <code>false</code>.
     *
     * @param topic
     * @param messageBody
     */
    public void publish(String topic, String messageBody) {
        publish(topic, messageBody, 0, false);
    }

    /**
     * Publishes <code>messageBody</code> to the specified <code>topic</code>.
     * The QoS ist set to <code>qos</code> and the retained flag to <code>true</code>.
     *
     * @param topic
     * @param messageBody
     * @param qos
     */
    public void publish(String topic, String messageBody, int qos) {
        // Unlike the two-argument overload, this one sets retained to true.
        publish(topic, messageBody, qos, true);
    }

    /**
     * Publishes <code>messageBody</code> to the specified <code>topic</code>.
     * The QoS ist set to <code>qos</code> and the retained flag to <code>retained</code>.
     *
     * @param topic
     * @param messageBody
     * @param qos
     * @param retained
     */
    public void publish(String topic, String messageBody, int qos, boolean retained) {
        // Uses the platform default charset; a null messageBody throws NullPointerException.
        clientModel.publish(topic, messageBody.getBytes(), qos, retained);
    }

    /**
     * Subscribes to the specified topic filter. The QoS is set to 0
     *
     * @param topicFilter
     */
    public void subscribe(String topicFilter) {
        subscribe(topicFilter, 0);
    }

    /**
     * Subscribes to the specified topic filter. The QoS is set to <code>qos</code>
     *
     * @param topicFilter
     * @param qos
     */
    public void subscribe(String topicFilter, int qos) {
        clientModel.subscribe(new Topic(topicFilter), qos);
    }

    /**
     * Unsubscribes to the specified topic filter.
     *
     * @param topicFilter
     */
    public void unsubscribe(String topicFilter) {
        clientModel.unsubscripe(new Topic(topicFilter));
    }
}
