package de.jensd.mqttfx.exchange;

/**
 * A recent publish topic as it is exchanged in JSON.
 */
public class PublishTopic {

    private String name;

    /**
     * Needed for a JSON mapper to create the object before setting name.
     */
    public PublishTopic() {
    }

    public PublishTopic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
