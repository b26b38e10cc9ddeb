package de.jensd.mqttfx.exchange;

/**
 * A recent subscribe topic and its colour as they are exchanged in JSON.
 */
public class SubscribeTopic {

    private String name;
    /**
     * Kept as text; this class does not check its format.
     */
    private String color;

    /**
     * Needed for a JSON mapper to create the object before calling the setters.
     */
    public SubscribeTopic() {
    }

    public SubscribeTopic(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
