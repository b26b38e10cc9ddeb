/*
 * Holds one received MQTT message as a set of lazily created JavaFX properties that tables and
 * lists can bind to and observe. The receiving constructor takes the sequence number, payload, QoS
 * and flags from a Paho MqttMessage and stamps the local receive time. A message's color comes
 * from its topics: setTopic and setWildcardTopic copy the topic's color and keep following it
 * through weakly held listeners, and the wildcard topic takes precedence. The extractor and
 * topicEnabledProperty let an observable list refresh rows when any of these values changes, or
 * when the enabled flag of the governing topic changes.
 */
package de.jensd.mqttfx.entities;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.util.Callback;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Entity that represents a MQTT message.
 */
@XmlType(propOrder = {"id", "name", "sequenceNo", "receivedTime", "wildcardTopic", "topic", "payload", "retained", "qos", "duplicate", "color"})
public class Message implements Serializable, Comparable<Message> {

    // Day-month-year, two spaces, then 24-hour time with milliseconds; used by
    // getReceivedDateTimeFormatted.
    private final static DateTimeFormatter RECEIVED_MESSAGES_DATETIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy  HH:mm:ss.SSS");
    // Time of day only, such as 14:07:09.042; used by getReceivedTimeFormatted.
    private final static DateTimeFormatter RECEIVED_MESSAGES_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    // Each property field stays null until its accessor first runs, so every read and write goes
    // through the matching xxxProperty() method, never the field.
    private StringProperty id;
    private StringProperty name;
    private IntegerProperty sequenceNo;
    private ObjectProperty<LocalDateTime> receivedTime;
    private ObjectProperty<Topic> topic;
    private ObjectProperty<Topic> wildcardTopic;
    private ObjectProperty<byte[]> payload;
    private BooleanProperty retained;
    private IntegerProperty qos;
    private BooleanProperty duplicate;
    private StringProperty color;
    // The topics hold their color listeners weakly; these fields keep them alive as long as this
    // message.
    private ChangeListener<String> topicColorListener;
    private ChangeListener<String> wildcardTopicColorListener;

    // Leaves every property unset, including the topic. createCopy fills such a message field by
    // field, and getId generates its id lazily.
    public Message() {
    }

    public Message(int sequenceNo, Topic topic, MqttMessage mqttMessage) {
        init(sequenceNo, topic, mqttMessage);
    }

    // setTopic also sets the color here. The payload is cloned, so later changes to the Paho
    // message's array do not reach this message. For example, sequenceNo 7 gives the name "message
    // #7". A null topic or mqttMessage throws.
    private void init(int sequenceNo, Topic topic, MqttMessage mqttMessage) {
        createId();
        setName("message #" + sequenceNo);
        setSequenceNo(sequenceNo);
        setTopic(topic);
        setReceivedTime(LocalDateTime.now());
        setPayload(mqttMessage.getPayload().clone());
        setQos(mqttMessage.getQos());
        setRetained(mqttMessage.isRetained());
        setDuplicate(mqttMessage.isDuplicate());
    }

    public StringProperty colorProperty() {
        if (color == null) {
            color = new SimpleStringProperty();
        }
        return color;
    }

    public String getColor() {
        return colorProperty().get();
    }

    public void setColor(String color) {
        colorProperty().set(color);
    }

    public StringProperty idProperty() {
        if (id == null) {
            id = new SimpleStringProperty();
        }
        return id;
    }

    // Replaces any existing id with a new random UUID string.
    public void createId() {
        setId(UUID.randomUUID().toString());
    }

    public void setId(String id) {
        idProperty().set(id);
    }

    // Never returns null: a message without an id, such as one from the no-argument constructor,
    // gets a fresh UUID on the first read, and later reads return that same id.
    public String getId() {
        if (idProperty().get() == null) {
            createId();
        }
        return idProperty().get();
    }

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty();
        }
        return name;
    }

    public String getName() {
        return nameProperty().get();
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public BooleanProperty duplicateProperty() {
        if (duplicate == null) {
            duplicate = new SimpleBooleanProperty();
        }
        return duplicate;
    }

    public Boolean isDuplicate() {
        return duplicateProperty().get();
    }

    // The Boolean is unboxed for the property, so null throws a NullPointerException; the same
    // holds for setRetained, setQos and setSequenceNo.
    public void setDuplicate(Boolean duplicate) {
        duplicateProperty().set(duplicate);
    }

    public ObjectProperty<Topic> topicProperty() {
        if (topic == null) {
            topic = new SimpleObjectProperty<>();
        }
        return topic;
    }

    public Topic getTopic() {
        return topicProperty().getValue();
    }

    // The color is taken from the topic now and then follows the topic's later color changes,
    // unless a wildcard topic is set, which takes over the color. The topic holds the listener
    // weakly, so it does not keep this message reachable. A null topic throws.
    public void setTopic(Topic topic) {
        topicProperty().setValue(topic);
        setColor(topic.getColor());
        // Overwriting the field drops the strong reference to any earlier listener, so a
        // previously set topic stops recoloring this message once that listener is garbage
        // collected.
        topicColorListener = (observable, oldValue, newValue) -> {
            //set this color when, the mesaage wasn't received over a wildcard topic
            if (!hasWildcardTopic()) {
                setColor(newValue);
            }
        };
        topic.colorProperty().addListener(new WeakChangeListener<>(topicColorListener));
    }

    public ObjectProperty<Topic> wildcardTopicProperty() {
        if (wildcardTopic == null) {
            wildcardTopic = new SimpleObjectProperty<>();
        }
        return wildcardTopic;
    }

    public Topic getWildcardTopic() {
        return wildcardTopicProperty().getValue();
    }

    // A wildcard topic's color always wins: its listener sets the color with no check. Like
    // setTopic, the listener is held weakly and a null argument throws.
    public void setWildcardTopic(Topic wildcardTopic) {
        wildcardTopicProperty().setValue(wildcardTopic);
        // This overwrites the color the plain topic gave, so calling it after setTopic, as init's
        // callers and createCopy do, leaves the wildcard color in place.
        setColor(wildcardTopic.getColor());
        wildcardTopicColorListener = (observable, oldValue, newValue) -> {
            setColor(newValue);
        };
        wildcardTopic.colorProperty().addListener(new WeakChangeListener<>(wildcardTopicColorListener));
    }

    public boolean hasWildcardTopic() {
        return getWildcardTopic() != null;
    }

    // Decodes the raw bytes as UTF-8, with malformed sequences replaced by the replacement
    // character; a message with no payload throws.
    public String getPayloadAsString() {
        return new String(getPayload(), Charset.forName("UTF-8"));
    }

    public ObjectProperty<byte[]> payloadProperty() {
        if (payload == null) {
            payload = new SimpleObjectProperty<>();
        }
        return payload;
    }

    public byte[] getPayload() {
        return payloadProperty().get();
    }

    public void setPayload(byte[] payload) {
        payloadProperty().set(payload);
    }

    public IntegerProperty qosProperty() {
        if (qos == null) {
            qos = new SimpleIntegerProperty();
        }
        return qos;
    }

    public Integer getQos() {
        return qosProperty().get();
    }

    public void setQos(Integer qos) {
        qosProperty().set(qos);
    }

    public ObjectProperty<LocalDateTime> receivedTimeProperty() {
        if (receivedTime == null) {
            receivedTime = new SimpleObjectProperty<>();
        }
        return receivedTime;
    }

    public LocalDateTime getReceivedTime() {
        return receivedTimeProperty().get();
    }

    public void setReceivedTime(LocalDateTime receivedTime) {
        receivedTimeProperty().set(receivedTime);
    }

    // Returns an empty string rather than throwing when no receive time is set, for example on a
    // message built with the no-argument constructor.
    public String getReceivedDateTimeFormatted() {
        if (getReceivedTime() == null) {
            return "";
        }
        return Message.RECEIVED_MESSAGES_DATETIME_FORMAT.format(getReceivedTime());
    }

    public String getReceivedTimeFormatted() {
        if (getReceivedTime() == null) {
            return "";
        }
        return Message.RECEIVED_MESSAGES_TIME_FORMAT.format(getReceivedTime());
    }


    public BooleanProperty retainedProperty() {
        if (retained == null) {
            retained = new SimpleBooleanProperty();
        }
        return retained;
    }

    public void setRetained(Boolean retained) {
        retainedProperty().set(retained);
    }

    public Boolean isRetained() {
        return retainedProperty().get();
    }

    public IntegerProperty sequenceNoProperty() {
        if (sequenceNo == null) {
            sequenceNo = new SimpleIntegerProperty();
        }
        return sequenceNo;
    }

    public Integer getSequenceNo() {
        return sequenceNoProperty().get();
    }

    public void setSequenceNo(Integer sequenceNo) {
        sequenceNoProperty().set(sequenceNo);
    }

    // Builds a multi-line block with platform line endings. For sequence 3 it starts "(3) - "
    // followed by the receive time, then one line each for QOS, TOPIC, WILDCARD-TOPIC, COLOR and
    // DATA. A missing wildcard topic prints as empty, while a missing topic or payload throws.
    public String getMessageFormatted() {
        return String.format("(%d) - %s%nQOS: %d %nTOPIC: %s %nWILDCARD-TOPIC: %s %nCOLOR: %s %nDATA: %s%n",
                getSequenceNo(), getReceivedTimeFormatted(),
                getQos(), getTopic().getName(), (getWildcardTopic() == null ? "" : getWildcardTopic().getName()),
                getColor(), getPayloadAsString());
    }

    // Returns the enabled flag of the topic the message was received over: the wildcard
    // subscription if one is set, otherwise the plain topic. The topic's own property object is
    // returned, so setting or binding it affects every message sharing that topic.
    public BooleanProperty topicEnabledProperty() {
        if (hasWildcardTopic()) {
            return getWildcardTopic().enabledProperty();
        } else {
            return getTopic().enabledProperty();
        }
    }

    public Boolean isTopicEnabled() {
        if (hasWildcardTopic()) {
            return getWildcardTopic().isEnabled();
        } else {
            return getTopic().isEnabled();
        }
    }

    // Orders by receive time, earliest first. A null argument compares as equal, while a missing
    // receive time on either message throws.
    @Override
    public int compareTo(Message otherMessage) {
        if (null == otherMessage) {
            return 0;
        }
        return getReceivedTime().compareTo(otherMessage.getReceivedTime());
    }

    // The copy gets the same id, topic and wildcard topic, and registers its own color listeners
    // on them.
    public final Message createCopy() {
        // The color is not copied directly: the copy takes it from setTopic and then
        // setWildcardTopic, so it matches what the original's topics give now. The payload is
        // cloned again so the two messages never share a byte array.
        Message copy = new Message();
        copy.setId(getId());
        copy.setName(getName());
        copy.setSequenceNo(getSequenceNo());
        copy.setTopic(getTopic());
        if (hasWildcardTopic()) {
            copy.setWildcardTopic(getWildcardTopic());
        }
        copy.setReceivedTime(getReceivedTime());
        copy.setPayload(getPayload().clone());
        copy.setQos(getQos());
        copy.setRetained(isRetained());
        copy.setDuplicate(isDuplicate());
        return copy;
    }


    // Lets an ObservableList fire update events when any listed property changes. JavaFX calls it
    // as a message enters such a list, so the topic must already be set. The enabled flag observed
    // is the one of the topic in effect at that moment.
    public static Callback<Message, Observable[]> extractor() {
        return (Message m) -> new Observable[]{
                m.idProperty(),
                m.nameProperty(),
                m.sequenceNoProperty(),
                m.topicProperty(),
                m.receivedTimeProperty(),
                m.qosProperty(),
                m.colorProperty(),
                m.payloadProperty(),
                m.retainedProperty(),
                m.duplicateProperty(),
                m.topicEnabledProperty(),
                m.wildcardTopicProperty()
        };
    }
}
