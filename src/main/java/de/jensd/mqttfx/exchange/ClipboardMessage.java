/*
 * Holds one predefined message as a plain bean: name, topic, payload text, retained flag and QoS.
 * It can be filled through the no-argument constructor and the setters, or in one step through the
 * five-argument constructor.
 */
package de.jensd.mqttfx.exchange;

/**
 * A predefined message as it is exchanged in JSON, with its payload as text.
 */
public class ClipboardMessage {

    private String name;
    /**
     * Held as a PublishTopic object rather than text; null is stored as given.
     */
    private PublishTopic topic;
    private String payload;
    private boolean retained;
    /**
     * Stored without a range check, so a value outside QoS 0 to 2 passes through unchanged.
     */
    private int qos;

    public ClipboardMessage() {
    }

    public ClipboardMessage(String name, PublishTopic topic, String payload, boolean retained, int qos) {
        this.name = name;
        this.topic = topic;
        this.payload = payload;
        this.retained = retained;
        this.qos = qos;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PublishTopic getTopic() {
        return topic;
    }

    public void setTopic(PublishTopic topic) {
        this.topic = topic;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public boolean isRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }
}
