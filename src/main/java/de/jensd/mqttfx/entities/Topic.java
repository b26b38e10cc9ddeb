/*
 * Represents an MQTT topic or subscription filter by name, with a display color, an enabled flag
 * and a bounded observable buffer of the messages received on it. Messages read their color from
 * the topic through listeners they attach, so a setColor call recolors them. addMessage links a
 * message to the topic before buffering it. The extractor lets an observable list of topics
 * refresh when the name, color, enabled flag or message buffer changes.
 */
package de.jensd.mqttfx.entities;

import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.util.ObservableLimitedList;

import java.io.Serializable;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Entity which represents a MQTT topic, with name and color.
 */
@XmlType(propOrder = {"name", "color", "enabled"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Topic implements Serializable, Comparable<Topic> {

    private StringProperty name;
    private StringProperty color;
    private ObservableLimitedList<Message> messages;
    private BooleanProperty enabled;
    
    public Topic() {
        this("");
    }
    
    // Defaults to the color #FFFFFF, white; the no-argument constructor also uses an empty name.
    public Topic(String name) {
        this(name, "#FFFFFF");
    }

    public Topic(String name, String color) {
        setName(name);
        setColor(color);
    }
    
    /* - - - - - - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - -
     * . . . PROPERTIES
     * - - - - - - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - -  - - - - - - - - - - - - - -
     */

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty();
        }
        return name;
    }

    public final void setName(String name) {
        nameProperty().setValue(name);
    }

    public final String getName() {
        return nameProperty().getValue();
    }

    // True if the name holds an MQTT wildcard, '+' for one level or '#' for all remaining levels.
    // For example, "home/+/temp" is one and "home/kitchen/temp" is not. A null name throws.
    public final boolean isWildcardTopic() {
        return getName().contains("+") || getName().contains("#");
    }

    // Matches broker status topics such as "$SYS/broker/uptime"; the check is case-sensitive.
    public final boolean isSysTopic() {
        return getName().startsWith("$SYS");
    }

    public StringProperty colorProperty() {
        if (color == null) {
            color = new SimpleStringProperty();
        }
        return color;
    }

    public final void setColor(String color) {
        colorProperty().setValue(color);
    }

    public final String getColor() {
        return colorProperty().getValue();
    }

    @Override
    public int compareTo(Topic otherTopic) {
        if (otherTopic == null) {
            return 0;
        }
        return getName().compareTo(otherTopic.getName());
    }

    /**
     * Gets the messages, which have been received on this topic.
     * It is a limited list with max TOPIC_MESSAGES_BUFFER_SIZE items.
     *
     * @return the list of messages received on this topic
     */
    public final ObservableLimitedList<Message> getMessages() {
        // Created on first use rather than in the constructor, with its capacity fixed at the
        // application-wide buffer size.
        if (messages == null) {
            messages = new ObservableLimitedList<>(MqttFXAppModel.TOPIC_MESSAGES_BUFFER_SIZE);
        }
        return messages;
    }

    // Replaces the whole buffer; unlike addMessage, it does not point the messages' topic at this
    // one.
    public void setMessages(List<Message> messages) {
        getMessages().setAll(messages);
    }
    
    public final void addMessage(Message message){
        // Runs before the add, so the message already follows this topic's color when the list
        // sees it. It resets the message's color to this topic's even if the message has a
        // wildcard topic.
        message.setTopic(this);
        getMessages().add(message);
    }

    public BooleanProperty enabledProperty() {
        if (enabled == null) {
            // Topics start enabled.
            enabled = new SimpleBooleanProperty(Boolean.TRUE);
        }
        return enabled;
    }

    public Boolean isEnabled() {
        return enabledProperty().get();
    }

    public void setEnabled(Boolean enabled) {
        enabledProperty().set(enabled);
    }


    public static Callback<Topic, Observable[]> extractor() {
        // Includes the message buffer itself, so adding or removing messages also marks the topic
        // as updated in a list using this extractor.
        return (Topic t) -> new Observable[]{t.nameProperty(), t.colorProperty(), t.getMessages(), t.enabledProperty()};
    }


}
