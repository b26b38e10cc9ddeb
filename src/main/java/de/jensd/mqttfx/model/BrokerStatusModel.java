/*
 * Keeps one observable text property per broker status value, created on first use by name,
 * together with a table per broker that maps each name to the $SYS topic it comes from.
 * addReceivedSysMessage looks up an incoming topic in the table of the selected broker, writes the
 * UTF-8 payload into the matching property and stamps the update time. reset blanks every property
 * created so far, moves the time to now and clears the subscribed flag. The per-value accessors
 * and addReceivedSysMessage both go through valueProperty, so a view that binds before any message
 * arrives shares the same property that later messages update.
 */
package de.jensd.mqttfx.model;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Singleton;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The broker's $SYS status values, shared by the client model that receives them and the broker
 * status view that shows them.
 */
@Singleton
public class BrokerStatusModel {

    /**
     * Has a single constant, so the supported-brokers list holds one entry, shown by its display
     * name through toString.
     */
    public enum Broker {
        MOSQUITTO("Mosquitto");

        private final String name;

        Broker(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Built once from Broker.values(), so a new constant appears in this list automatically.
     */
    private final ObservableList<Broker> supportedBrokersList = FXCollections.observableArrayList(Broker.values());
    /**
     * Filled only in the constructor. A broker without an entry here makes getSysTopicsMap return
     * null, and addReceivedSysMessage then fails with a NullPointerException.
     */
    private final Map<Broker, Map<String, String>> sysTopicsMaps = new HashMap<>();
    /**
     * Keyed by property name, not by topic, and filled on demand by valueProperty, so reset
     * reaches only names that were already requested or received.
     */
    private final Map<String, StringProperty> values = new HashMap<>();
    // Never null: the view shows it through a formatter that takes no null.
    private final ObjectProperty<LocalDateTime> lastUpdateTimeProperty = new SimpleObjectProperty<>(LocalDateTime.now());
    private final BooleanProperty brokerStatusSubscribedProperty = new SimpleBooleanProperty(false);
    /**
     * The key into sysTopicsMaps; it starts at the only constant and setBroker never sets it to
     * null.
     */
    private Broker broker = Broker.MOSQUITTO;

    public BrokerStatusModel() {
        // Property name -> $SYS topic of the broker.
        Map<String, String> topics = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, so anyone iterating getSysTopicsMap sees the
        // names in the order listed here.
        topics.put("version", "$SYS/broker/version");
        topics.put("uptime", "$SYS/broker/uptime");
        topics.put("timestamp", "$SYS/broker/timestamp");
        topics.put("subscriptionsCount", "$SYS/broker/subscriptions/count");
        topics.put("changeset", "$SYS/broker/changeset");
        topics.put("messagesStored", "$SYS/broker/messages/stored");
        topics.put("messagesInflight", "$SYS/broker/messages/inflight");
        topics.put("messagesSent", "$SYS/broker/messages/sent");
        topics.put("messagesReceived", "$SYS/broker/messages/received");
        // This topic contains a space, and incoming topics are matched with exact equals, so the
        // space must be kept as written.
        topics.put("messagesRetained", "$SYS/broker/retained messages/count");
        topics.put("bytesSent", "$SYS/broker/bytes/sent");
        topics.put("bytesReceived", "$SYS/broker/bytes/received");
        topics.put("clientsExpired", "$SYS/broker/clients/expired");
        topics.put("clientsActive", "$SYS/broker/clients/active");
        topics.put("clientsInactive", "$SYS/broker/clients/inactive");
        topics.put("clientsTotal", "$SYS/broker/clients/total");
        topics.put("clientsMaximum", "$SYS/broker/clients/maximum");
        topics.put("loadSocketsCount", "$SYS/broker/load/sockets/1min");
        topics.put("loadMessagesReceived", "$SYS/broker/load/messages/received/1min");
        topics.put("loadBytesSent", "$SYS/broker/load/bytes/sent/1min");
        topics.put("loadBytesReceived", "$SYS/broker/load/bytes/received/1min");
        topics.put("loadConnections", "$SYS/broker/load/connections/1min");
        topics.put("loadMessagesSent", "$SYS/broker/load/messages/sent/1min");
        topics.put("loadPublishDropped", "$SYS/broker/load/publish/dropped/1min");
        topics.put("loadPublishSent", "$SYS/broker/load/publish/sent/1min");
        topics.put("loadPublishReceived", "$SYS/broker/load/publish/received/1min");
        // Wrapped as unmodifiable, so callers of getSysTopicsMap cannot change the table.
        sysTopicsMaps.put(Broker.MOSQUITTO, Collections.unmodifiableMap(topics));
    }

    public ObservableList<Broker> getSupportedBrokersList() {
        return supportedBrokersList;
    }

    /**
     * A null argument is ignored and the previous broker stays selected.
     */
    public void setBroker(Broker broker) {
        if (broker != null) {
            this.broker = broker;
        }
    }

    /**
     * Returns the table of the broker currently selected, or null if that broker has no table.
     */
    public Map<String, String> getSysTopicsMap() {
        return sysTopicsMaps.get(broker);
    }

    /**
     * Sets the value of the property the topic maps to, and the time of the last update.
     */
    public void addReceivedSysMessage(String topic, MqttMessage message) {
        // Scans every entry instead of using a reverse lookup. A topic that is not in the table
        // changes nothing, not even the update time. Example: topic $SYS/broker/uptime matches the
        // name uptime, and its payload goes into the uptime property.
        getSysTopicsMap().forEach((name, sysTopic) -> {
            if (sysTopic.equals(topic)) {
                // The payload bytes are decoded as UTF-8; byte sequences that are not valid UTF-8
                // become replacement characters instead of causing an error.
                valueProperty(name).set(new String(message.getPayload(), StandardCharsets.UTF_8));
                setLastUpdateTime(LocalDateTime.now());
            }
        });
    }

    public void reset() {
        // Sets existing properties to empty text rather than removing them, so bindings made by
        // the view stay attached.
        values.values().forEach(value -> value.set(""));
        // Uses the current time rather than null, which keeps lastUpdateTimeProperty non-null
        // after a reset too.
        setLastUpdateTime(LocalDateTime.now());
        setBrokerStatusSubscribed(false);
    }

    private StringProperty valueProperty(String name) {
        // The first request for a name creates a property holding empty text; each later request
        // for that name returns the same instance.
        return values.computeIfAbsent(name, key -> new SimpleStringProperty(""));
    }

    public ObjectProperty<LocalDateTime> lastUpdateTimeProperty() {
        return lastUpdateTimeProperty;
    }

    public void setLastUpdateTime(LocalDateTime lastUpdateTime) {
        lastUpdateTimeProperty.set(lastUpdateTime);
    }

    public BooleanProperty brokerStatusSubscribedProperty() {
        return brokerStatusSubscribedProperty;
    }

    public boolean isBrokerStatusSubscribed() {
        return brokerStatusSubscribedProperty.get();
    }

    /**
     * Takes a Boolean that is unboxed for the property, so passing null throws a
     * NullPointerException.
     */
    public void setBrokerStatusSubscribed(Boolean brokerStatusSubscribed) {
        brokerStatusSubscribedProperty.set(brokerStatusSubscribed);
    }

    /**
     * Each accessor returns the shared property for its name, so repeated calls and
     * addReceivedSysMessage all work on one instance.
     */
    public StringProperty versionProperty() {
        return valueProperty("version");
    }

    public StringProperty uptimeProperty() {
        return valueProperty("uptime");
    }

    public StringProperty timestampProperty() {
        return valueProperty("timestamp");
    }

    public StringProperty subscriptionsCountProperty() {
        return valueProperty("subscriptionsCount");
    }

    public StringProperty changesetProperty() {
        return valueProperty("changeset");
    }

    public StringProperty messagesStoredProperty() {
        return valueProperty("messagesStored");
    }

    public StringProperty messagesInflightProperty() {
        return valueProperty("messagesInflight");
    }

    public StringProperty messagesSentProperty() {
        return valueProperty("messagesSent");
    }

    public StringProperty messagesReceivedProperty() {
        return valueProperty("messagesReceived");
    }

    public StringProperty messagesRetainedProperty() {
        return valueProperty("messagesRetained");
    }

    public StringProperty bytesSentProperty() {
        return valueProperty("bytesSent");
    }

    public StringProperty bytesReceivedProperty() {
        return valueProperty("bytesReceived");
    }

    public StringProperty clientsExpiredProperty() {
        return valueProperty("clientsExpired");
    }

    public StringProperty clientsActiveProperty() {
        return valueProperty("clientsActive");
    }

    public StringProperty clientsInactiveProperty() {
        return valueProperty("clientsInactive");
    }

    public StringProperty clientsTotalProperty() {
        return valueProperty("clientsTotal");
    }

    public StringProperty clientsMaximumProperty() {
        return valueProperty("clientsMaximum");
    }

    public StringProperty loadSocketsCountProperty() {
        return valueProperty("loadSocketsCount");
    }

    public StringProperty loadMessagesReceivedProperty() {
        return valueProperty("loadMessagesReceived");
    }

    public StringProperty loadBytesSentProperty() {
        return valueProperty("loadBytesSent");
    }

    public StringProperty loadBytesReceivedProperty() {
        return valueProperty("loadBytesReceived");
    }

    public StringProperty loadConnectionsProperty() {
        return valueProperty("loadConnections");
    }

    public StringProperty loadMessagesSentProperty() {
        return valueProperty("loadMessagesSent");
    }

    public StringProperty loadPublishDroppedProperty() {
        return valueProperty("loadPublishDropped");
    }

    public StringProperty loadPublishSentProperty() {
        return valueProperty("loadPublishSent");
    }

    public StringProperty loadPublishReceivedProperty() {
        return valueProperty("loadPublishReceived");
    }
}
