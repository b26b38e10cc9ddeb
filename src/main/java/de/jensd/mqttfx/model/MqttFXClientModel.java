package de.jensd.mqttfx.model;

import com.google.common.base.Preconditions;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.mqttfx.configuration.ConnectionOptions;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.GoogleCloudIotOptions;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.MessageTopicComparator;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.scripts.ScriptAction;
import de.jensd.mqttfx.scripts.ScriptingManager;
import de.jensd.mqttfx.services.BrokerConnectService;
import de.jensd.mqttfx.services.BrokerDisconnectService;
import de.jensd.mqttfx.services.UnsubscribeService;
import de.jensd.mqttfx.util.MqttClientFactory;
import de.jensd.mqttfx.util.MqttConnectOptionsFactory;
import de.jensd.mqttfx.util.ObservableLimitedList;
import de.jensd.mqttfx.util.TopicsScanner;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.concurrent.Worker;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data model for the JavaFX views of the MQTT client.
 * Holds observable lists of topics, messages and scripts.
 * Backups observable state of the application for user specific {@link ConnectionProfile}.
 * Provides methods to subscribe, publish or unsubscribe from topics of a MQTT broker.
 * Handles incoming messages of a MQTT broker.
 *
 */
@Singleton
public class MqttFXClientModel implements MqttCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger("MqttFX ClientModel");

    @Inject private ScriptingManager scriptingManager;
    @Inject private BrokerStatusModel brokerStatusModel;
    @Inject private MqttFXAppModel appModel;

    @Inject private MqttFXAddOnRegistry addOnRegistry;

    private BooleanProperty brokerConnectedProperty;
    private BooleanProperty brokerConnectionLostProperty;
    private BooleanProperty topicSubscribedProperty;
    private ObservableList<String> recentPublishTopics;
    private ObjectProperty<Topic> lastSelectedTopic;
    private ObservableList<Topic> recentSubscribedTopics;

    private ObservableList<String> collectedTopics;

    /**
     * Holds a map of recently subscribed topics, keyed by topic name.
     * Since this map implements the ObserableMap interface,
     * the model can react on additions or removals while working with internal criteria by attaching listeners.
     */
    private ObservableMap<String, Topic> recentSubscribedTopicsMap;
    private ObservableLimitedList<Message> receivedMessages;
    private ObservableList<Message> preDefinedMessages;
    private ObservableList<Topic> subscribedTopics;
    private ObservableList<String> filteredTopics;

    private StringProperty lastPublishTopicProperty;
    private ObjectProperty<Topic> lastSubscritionTopicProperty;
    private StringProperty scriptsPathProperty;
    private ObjectProperty<Message> lastReceivedMessageProperty;
    private ObjectProperty<MqttClient> mqttClientProperty;
    private ObservableList<ScriptAction> scriptActions;
    private ObjectProperty<ConnectionProfile> connectionProfileProperty;
    private BrokerConnectService brokerConnectService;
    private BrokerDisconnectService brokerDisconnectService;
    private ObservableMap<String, Topic> subscribedtopicsMap;
    private ObservableList<String> topicColorsList;
    private IntegerProperty refreshBufferCounter;
    private IntegerProperty receivedMessagesCount;
    private MessageTopicComparator messageTopicComparator;
    private BooleanProperty notificationsEnabledProperty;
    private BooleanProperty filterShowLastestMessagesOnlyProperty;
    private BooleanProperty messagesViewAutoscrollProperty;
    private ObjectProperty<PayloadDecoder> lastSelectedPayloadDecoderProperty;

    public MqttFXClientModel() {
        init();
    }

    private void init() {
        messageTopicComparator = new MessageTopicComparator();
        // Injected fields are set only after construction, so init() must not use them. The
        // listener keeps topicSubscribedProperty true exactly while the subscribed list is
        // non-empty.
        getSubscribedTopics().addListener((ListChangeListener<Topic>) c -> {
            setAnyTopicSubscribed(!getSubscribedTopics().isEmpty());
        });
    }

    /**
     * Contains the state of the {@link PayloadDecoder}, which was last used.
     *
     * @return The JavaFX {@link ObjectProperty} for the {@link PayloadDecoder}.
     */
    public ObjectProperty<PayloadDecoder> lastSelectedPayloadDecoderProperty() {
        if (lastSelectedPayloadDecoderProperty == null) {
            lastSelectedPayloadDecoderProperty = new SimpleObjectProperty<>();
        }
        return lastSelectedPayloadDecoderProperty;
    }

    /**
     * Returns the {@link PayloadDecoder}, which was last used.
     *
     * @return The last selected {@link PayloadDecoder}.
     */
    public PayloadDecoder getLastSelectedPayloadDecoder() {
        return lastSelectedPayloadDecoderProperty().getValue();
    }

    /**
     * Called when the user selects a {@link PayloadDecoder} to translate a byte array to string and viceversa.
     *
     * @param lastSelectedPayloadDecoder Sets the {@link PayloadDecoder} to be saved as last used.
     *                                   Its id is stored in the connection profile.
     * @see PayloadDecoder
     * @see ConnectionProfile
     */
    public void setLastSelectedPayloadDecoder(PayloadDecoder lastSelectedPayloadDecoder) {
        this.lastSelectedPayloadDecoderProperty().setValue(lastSelectedPayloadDecoder);
        // Both the decoder and the connection profile must be non-null here.
        getConnectionProfile().setLastSelectedPayloadDecoderId(lastSelectedPayloadDecoder.getId());
    }

    /**
     * A list of all topics that were intercepted on the wire.
     * This list is updated each time a message is received.
     *
     * @return An {@link ObservableList} containing intercepted topics.
     */
    public ObservableList<String> getCollectedTopics() {
        if (collectedTopics == null) {
            collectedTopics = FXCollections.observableArrayList();
        }
        return collectedTopics;
    }

    /**
     * JavaFX {@link ObjectProperty} holding the last selected topic.
     *
     * @return The {@link ObjectProperty}.
     */
    public ObjectProperty<Topic> lastSelectedTopicProperty() {
        if (lastSelectedTopic == null) {
            lastSelectedTopic = new SimpleObjectProperty<>();
        }
        return lastSelectedTopic;
    }

    /**
     * Reveals the last selected topic.
     *
     * @return The selected topic.
     */
    public Topic getLastSelectedTopic() {
        return lastSelectedTopicProperty().getValue();
    }

    public void setLastSelectedTopic(Topic lastSelectedTopic) {
        lastSelectedTopicProperty().setValue(lastSelectedTopic);
    }

    /**
     * Counter set to the number of received messages whenever the messages list is rebuilt.
     * Changes of the counter signal that the received messages list was refreshed.
     *
     * @return The counter value.
     */
    public IntegerProperty refreshBufferCounterProperty() {
        if (refreshBufferCounter == null) {
            refreshBufferCounter = new SimpleIntegerProperty();
        }
        return refreshBufferCounter;
    }

    /**
     * Returns the counter set whenever the received messages list is rebuilt.
     * @return The counter value.
     */
    public Integer getRefreshBufferCounter() {
        return refreshBufferCounterProperty().getValue();
    }

    /**
     * Sets the counter used to signal a refresh of the received messages list.
     *
     * @param refreshBufferCounter The counter value.
     */
    public void setRefreshBufferCounter(Integer refreshBufferCounter) {
        refreshBufferCounterProperty().setValue(refreshBufferCounter);
    }

    /**
     * Contains all the currently subscribed topics.
     * The topic name is used as key.
     * Any change of the map rebuilds the received messages list on the JavaFX thread.
     *
     * @return The {@link ObservableMap} of all topics.
     */
    public ObservableMap<String, Topic> getSubscribedTopicsMap() {
        if (subscribedtopicsMap == null) {
            subscribedtopicsMap = FXCollections.observableHashMap();
            subscribedtopicsMap.addListener((MapChangeListener.Change<? extends String, ? extends Topic> change) -> {
                // Every put, remove or clear rebuilds the whole received list. That list backs
                // views, so a change made off the FX thread is moved onto it.
                if (Platform.isFxApplicationThread()) {
                    rebuildMessagesList();
                } else {
                    Platform.runLater(() -> {
                        rebuildMessagesList();
                    });
                }
            });
        }
        return subscribedtopicsMap;
    }

    /**
     * Handler to trigger the view to show a corresponding message to the user.
     * THis can occure if the broker connection was unexpectly interrupted.
     *
     * @return The handler value.
     */
    public BooleanProperty brokerConnectionLostProperty() {
        if (brokerConnectionLostProperty == null) {
            brokerConnectionLostProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return brokerConnectionLostProperty;
    }

    /**
     * Reveals wether the broker connection was unexpectedly interrupted.
     * @return The result.
     */
    public Boolean isBrokerConnectionLost() {
        return brokerConnectionLostProperty().getValue();
    }

    /**
     * Marks the broker connection if the connection was unexpectly interrupted.
     *
     * @param brokerConnectionLost {@code true} if  broker connection was interrupted,
     *                             otherwise {@code false}.
     */
    public void setBrokerConnectionLost(Boolean brokerConnectionLost) {
        brokerConnectionLostProperty().setValue(brokerConnectionLost);
    }

    /**
     * Lists all filtered topics.
     * Filtered topics are topics that are subscripted to the broker
     * but hidden by the topic filter.
     *
     * @return The {@link ObservableList} of filtered topics.
     */
    public ObservableList<String> getFilteredTopics() {
        if (filteredTopics == null) {
            filteredTopics = FXCollections.observableArrayList();
        }
        return filteredTopics;
    }

    /**
     * Resets the topic filter to show all topics.
     */
    public void clearFilteredTopics() {
        getFilteredTopics().clear();
    }

    /**
     * Adds a new topic to the filter list to hide this topic .
     * @param topic The topic to be hidden.
     */
    public void addFilteredTopic(String topic) {
        if (!getFilteredTopics().contains(topic)) {
            getFilteredTopics().add(topic);
        }
    }

    /**
     * Removes a topic from the filter list to show this topic again.
     * @param topic The topic to be shown.
     */
    public void removeFilteredTopic(String topic) {
        getFilteredTopics().remove(topic);
    }

    /**
     * Reveals wether a topic is filtered, that is wether the topic is hidden.
     *
     * @param topic The name of the topic.
     * @return {@code true} if the topic is not shown, otherwise {@code false}.
     */
    public boolean isTopicFiltered(String topic) {
        return getFilteredTopics().contains(topic);
    }

    /**
     * Checks all topics if there is any filter applied.
     *
     * @return The outcome.
     */
    public boolean isAnyTopicFiltered() {
        return !getFilteredTopics().isEmpty();
    }

    /**
     * Holds the current {@link Message}.
     * This is the last received message of the MQTT broker.
     *
     * @return The {@link ObjectProperty} of the message.
     */
    public ObjectProperty<Message> lastReceivedMessageProperty() {
        if (lastReceivedMessageProperty == null) {
            lastReceivedMessageProperty = new SimpleObjectProperty<>();
        }
        return lastReceivedMessageProperty;
    }

    /**
     * Handler to trigger the view to handle the latest incoming message.
     * @param lastReceivedMessage The latest received message.
     */
    public void setLastReceivedMessage(Message lastReceivedMessage) {
        lastReceivedMessageProperty().set(lastReceivedMessage);
    }

    /**
     * Reveals the last received message on subscribed topics.
     *
     * @return The message.
     */
    public Message getLastReceivedMessage() {
        return lastReceivedMessageProperty().get();
    }

    /**
     * Handler to trigger the view if popup notifications should be shown.
     * Changes are stored in the connection profile.
     *
     * @return  The {@link BooleanProperty}.
     */
    public BooleanProperty notificationsEnabledProperty() {
        if (notificationsEnabledProperty == null) {
            notificationsEnabledProperty = new SimpleBooleanProperty(Boolean.FALSE);
            notificationsEnabledProperty.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                // Each change is stored in the connection profile, which must already be set.
                getConnectionProfile().setNotificatonsEnabled(newValue);
            });
        }
        return notificationsEnabledProperty;
    }

    /**
     * Checks wether system notifications should be shown on popup.
     *
     * @return {@code true} for showing notifications, otherwise {@code false}.
     */
    public Boolean isNotificationsEnabled() {
        return notificationsEnabledProperty().get();
    }

    /**
     * Enables or disables system notification popups.
     *
     * @param notificationsEnabled {@link Boolean} for showing notifications.
     */
    public void setNotificationsEnabled(Boolean notificationsEnabled) {
        notificationsEnabledProperty().set(notificationsEnabled);
    }

    /**
     * Returns the total number of received messages.
     * The count is increased, even if {@link ObservableLimitedList} limits the amount
     * of received messages.
     *
     * @return The counter.
     */
    public IntegerProperty receivedMessagesCountProperty() {
        if (receivedMessagesCount == null) {
            receivedMessagesCount = new SimpleIntegerProperty(0);
        }
        return receivedMessagesCount;
    }

    /**
     * Retrieves the received messages count.
     * @return The counter.
     */
    public Integer getReceivedMessagesCount() {
        return receivedMessagesCountProperty().get();
    }

    /**
     * Sets the received messages count.
     */
    private void setReceivedMessagesCount(Integer receivedMessagesCount) {
        receivedMessagesCountProperty().set(receivedMessagesCount);
    }

    private void addReceivedMessagesCount() {
        receivedMessagesCountProperty().set(getReceivedMessagesCount() + 1);
    }

    /**
     * Handler to automatically scroll new messages in the received messages list.
     *
     * @return The handler value.
     */
    public BooleanProperty messagesViewAutoscrollProperty() {
        if (messagesViewAutoscrollProperty == null) {
            messagesViewAutoscrollProperty = new SimpleBooleanProperty(Boolean.TRUE);
        }
        return messagesViewAutoscrollProperty;
    }

    /**
     * Reveals wether the user selected to auto scroll new messages.
     * @return The outcome.
     */
    public Boolean isMessagesViewAutoscroll() {
        return messagesViewAutoscrollProperty().get();
    }

    /**
     * If messages should automatically be scrolled in table.
     * @param autoScroll {@link Boolean} if messages should automatically be scrolled.
     */
    public void messagesViewAutoscroll(Boolean autoScroll) {
        messagesViewAutoscrollProperty().set(autoScroll);
    }

    /**
     * Handler to filter the received messages list to showing only the lastest message of every topic.
     * Changes are stored in the connection profile.
     *
     * @return The handler value.
     */
    public BooleanProperty filterShowLastestMessageProperty() {
        if (filterShowLastestMessagesOnlyProperty == null) {
            filterShowLastestMessagesOnlyProperty = new SimpleBooleanProperty();
            filterShowLastestMessagesOnlyProperty.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                // Each change is stored in the connection profile, which must already be set.
                getConnectionProfile().setShowLastestMessagesOnly(newValue);
            });
        }
        return filterShowLastestMessagesOnlyProperty;
    }

    /**
     * Toggles wether the user selected filter to show lastest messages only.
     *
     * @param filterShowLastestMessage {@code true} if only the latest message for every topic should be shown.
     */
    public void setFilterShowLastestMessageProperty(Boolean filterShowLastestMessage) {
        filterShowLastestMessageProperty().set(filterShowLastestMessage);
    }

    /**
     * Reveals wether the user selected filter to show lastest messages only.
     *
     * @return The outcome.
     */
    public Boolean isFilterShowLastestMessage() {
        return filterShowLastestMessageProperty().get();

    }

    private void rebuildMessagesList() {
        LOGGER.info("rebuildMessagesList()");
        getReceivedMessages().clear();
        List<Message> tempList = new ArrayList<>();
        getSubscribedTopicsMap().forEach((topicName, topic) -> {
            if (isFilterShowLastestMessage()) {
                if (!topic.getMessages().isEmpty()) {
                    // This sorts the topic's own list in place by Message's natural order and
                    // takes its last element. Topics without messages add nothing.
                    FXCollections.sort(topic.getMessages());
                    Message last = topic.getMessages().get(topic.getMessages().size() - 1);
                    tempList.add(last);
                }
            } else {
                tempList.addAll(topic.getMessages());
            }
        });
        getReceivedMessages().addAll(tempList);
        // In latest-only mode there is one entry per topic, ordered by MessageTopicComparator.
        // Otherwise all entries are ordered by Message's natural order.
        if (isFilterShowLastestMessage()) {
            FXCollections.sort(getReceivedMessages(), messageTopicComparator);
        } else {
            FXCollections.sort(getReceivedMessages());
        }

        // A JavaFX property notifies only when it gets a new value, so a rebuild that ends with
        // the same list size as the last one raises no change on this counter.
        setRefreshBufferCounter(getReceivedMessages().size());
    }

    /**
     * A list of colors to be used as background color of topic labels.
     * @return The list of predefined colors.
     */
    public ObservableList<String> getTopicColorsList() {
        if (topicColorsList == null) {
            topicColorsList = FXCollections.observableArrayList();
            topicColorsList.addAll("#B3E6E6", "#B3CCFF", "#CCB3FF", "#E6B3E6", "#E6B3CC", "#FFB3B3",
                    "#FFB399", "#FFE6B3", "#FFE699", "#FFFF99", "#E6E6B3", "#B3E6B3");
        }
        return topicColorsList;
    }

    /**
     * Retrieves a new color based on number of subscribed topics.
     * @return The topic specific color.
     */
    public String getNextColor() {
        // The modulus 12 equals the number of colors, so colors repeat. For example, 0 or 12
        // subscribed topics give "#B3E6E6" and 13 give "#B3CCFF". Adding colors needs this modulus
        // changed too.
        return getTopicColorsList().get(getSubscribedTopicsMap().keySet().size() % 12);
    }

    /**
     * Returns the background service to form a connection with the MQTT broker.
     *
     * @return The approriate {@link BrokerConnectService}.
     */
    public BrokerConnectService getBrokerConnectService() {
        if (brokerConnectService == null) {
            brokerConnectService = new BrokerConnectService(this);
            brokerConnectService.stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
                // Only SUCCEEDED and FAILED update the broker status model; other states are
                // ignored.
                switch (newValue) {
                    case SUCCEEDED:
                        brokerStatusModel.setBrokerStatusSubscribed(Boolean.FALSE);
                        break;
                    case FAILED:
                        brokerStatusModel.reset();
                        break;
                }
            });
        }

        return brokerConnectService;
    }

    /**
     * Returns the background service to disconnect from the MQTT broker.
     *
     * @return The approriate {@link BrokerDisconnectService}.
     */
    public BrokerDisconnectService getBrokerDisconnectService() {
        if (brokerDisconnectService == null) {
            brokerDisconnectService = new BrokerDisconnectService(this);
            brokerDisconnectService.stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
                // The broker status is reset whether the disconnect succeeds or fails.
                switch (newValue) {
                    case SUCCEEDED:
                        brokerStatusModel.reset();
                        break;
                    case FAILED:
                        brokerStatusModel.reset();
                        break;
                }
            });
        }

        return brokerDisconnectService;
    }

    /**
     * JavaFX {@link StringProperty} holding the base path to scripts
     * used as {@link ScriptAction}.
     *
     * @return The property value.
     */
    public StringProperty scriptsPathProperty() {
        if (scriptsPathProperty == null) {
            scriptsPathProperty = new SimpleStringProperty();
        }
        return scriptsPathProperty;
    }

    /**
     * Returns the base path for scripts to load as {@link ScriptAction}.
     * @return The path.
     */
    public String getScriptsPath() {
        return scriptsPathProperty().get();
    }

    /**
     * Sets the base path of scripts to load as {@link ScriptAction}.
     * @param scriptsPath Path to scripts.
     */
    public void setScriptsPath(String scriptsPath) {
        this.scriptsPathProperty().set(scriptsPath);
    }

    /**
     * Loads the actions of the {@link ScriptingManager}
     * and adds them to the list of {@link ScriptAction}s.
     *
     * @see ScriptAction
     */
    public void loadScriptActions() {
        List<ScriptAction> actions = scriptingManager.getActions();
        setScriptActions(actions);
    }

    /**
     * A {@link List} containing all received messages.
     * The {@link ObservableLimitedList} used ensures that only a specific amount of recent messages
     * is hold into memory and used to present the messages in the user interface.
     * @return The message list.
     */
    public ObservableLimitedList<Message> getReceivedMessages() {
        if (receivedMessages == null) {
            receivedMessages = new ObservableLimitedList<>(MqttFXAppModel.RECEIVED_MESSAGES_BUFFER_SIZE, Message.extractor());
        }
        return receivedMessages;
    }

    /**
     * JavaFX {@link BooleanProperty} indicating whether any topic
     * is currently subscribed or not.
     *
     * @return The {@link BooleanProperty}.
     */
    public BooleanProperty topicSubscribedProperty() {
        if (topicSubscribedProperty == null) {
            topicSubscribedProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return topicSubscribedProperty;
    }

    /**
     * Marks the model whether any topics are currently subscribed.
     *
     * @param topicSubscribed The flag.
     */
    public void setAnyTopicSubscribed(Boolean topicSubscribed) {
        topicSubscribedProperty().set(topicSubscribed);
    }

    /**
     * Reveals wether any topics are currently subscribed or not.
     *
     * @return The subscription state.
     */
    public Boolean isTopicSubscribed() {
        return topicSubscribedProperty().get();
    }

    /**
     * JavaFX {@link BooleanProperty} indicating whether the application is currently
     * connected to a broker or not.
     *
     * @return The {@link BooleanProperty}.
     */
    public BooleanProperty brokerConnectedProperty() {
        if (brokerConnectedProperty == null) {
            brokerConnectedProperty = new SimpleBooleanProperty(Boolean.FALSE);
        }
        return brokerConnectedProperty;
    }

    /**
     * Marks whether the application is connected to a broker.
     *
     * @param brokerConnected Toggles if user has a broker connection and can subscribe to any topic.
     */
    public void setBrokerConnected(Boolean brokerConnected) {
        brokerConnectedProperty().set(brokerConnected);
    }

    /**
     * Reveals wether the application has a broker connection or not.
     *
     * @return Whether user has a broker connection.
     */
    public Boolean isBrokerConnected() {
        return brokerConnectedProperty().get();
    }

    /**
     * Clears all received messages stored in memory,
     * as well as the messages of all subscribed topics.
     *
     */
    public void clearMessagesHistory() {
        getReceivedMessages().clear();
        // The subscribed topics map is not changed, so no rebuild is triggered.
        getSubscribedTopicsMap().values().forEach((topic) -> {
            topic.getMessages().clear();
        });
    }

    /**
     *  Clears the list of predefined messages which are persisted for the user profile
     * in terms of last state of the application.
     */
    public void clearMessagesClipboard() {
        getPreDefinedMessages().clear();
        // The profile's list is cleared as well, so the next start does not restore the messages.
        getConnectionProfile().getPreDefinedMessages().clear();
    }

    public void connect() {
        // Any profile type other than Google Cloud IoT connects as a plain MQTT broker.
        switch (getConnectionProfile().getProfileType()) {
            case GOOGLE_CLOUD_IOT:
                gcpIoTconnect();
                break;
            case MQTT_BROKER:
                mqttBrokerConnect();
                break;
            default:
                mqttBrokerConnect();
                break;
        }

    }

    public void gcpIoTconnect() {
        try {
            MqttClient mqttClient = MqttClientFactory.get().createGoogleIoTMqttClient(getGoogleCloudIotOptions()).get();
            // The callback is set before connect so that messages and connection loss right after
            // connecting reach this model. The client is stored before connecting, so after a
            // failed connect the property holds the unconnected client.
            mqttClient.setCallback(this);
            setMqttClient(mqttClient);
            MqttConnectOptions connectOptions = MqttConnectOptionsFactory.get().createGoogleIotMqttConnectOptions(getGoogleCloudIotOptions());
            mqttClient.connect(connectOptions);
        } catch (MqttException ex) {
            LOGGER.error("Error when connecting to Google IoT", ex);
            LOGGER.error("Please verify your Settings!", ex);
            // Failures are logged and rethrown unchecked, so the calling service sees the connect
            // as failed. Only MqttException is caught here, while mqttBrokerConnect catches every
            // Exception.
            throw new RuntimeException(ex);
        }
    }

    public void mqttBrokerConnect() {
        try {
            MqttClient mqttClient = MqttClientFactory.get().createMqttClient(getConnectionProfile()).get();
            mqttClient.setCallback(this);
            setMqttClient(mqttClient);
            MqttConnectOptions connectOptions = MqttConnectOptionsFactory.get().createMqttConnectOptions(getConnectionProfile());
            mqttClient.connect(connectOptions);
        } catch (Exception ex) {
            LOGGER.error("Error when connecting", ex);
            LOGGER.error("Please verify your Settings (e.g. Broker Address, Broker Port & Client ID) and the user credentials!", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Disconnects from the broker and clears all subscription data.
     *
     * @throws MqttException if disconnecting from the broker fails.
     */
    public void disconnect() throws MqttException {
        if (getMqttClient() != null) {
            // With no client, or a client that is not connected, nothing happens and the model is
            // not reset.
            if (getMqttClient().isConnected()) {
                getMqttClient().disconnect();

                Platform.runLater(() -> {
                    // reset() changes lists that back views, so it runs on the FX thread.
                    reset();
                });
            }
        }
    }

    /**
     * JavaFX {@link ObjectProperty} holding a {@link MqttClient} for
     * communication with the broker.
     *
     * @return The {@link ObjectProperty}.
     * @see MqttClient
     */
    public ObjectProperty<MqttClient> mqttClientProperty() {
        if (mqttClientProperty == null) {
            mqttClientProperty = new SimpleObjectProperty<>();
        }
        return mqttClientProperty;
    }

    /**
     * Sets a {@link MqttClient} for communication with the broker.
     * Needed to subscribe, publish or unsusbcribe from topics,
     * as well as to handle incoming messages or connection loss.
     * A {@code null} value reverts the model into detached state.
     *
     * @param mqttClient The application independant {@link MqttClient}.
     */
    public void setMqttClient(MqttClient mqttClient) {
        if (mqttClient == null) {
            LOGGER.info("MqttClient detached.");
        } else {
            LOGGER.info(String.format("MqttClient with ID %s assigned.", mqttClient.getClientId()));
        }
        this.mqttClientProperty().setValue(mqttClient);
    }

    /**
     * Returns the {@link MqttClient} holding a {@link MqttClient} for
     * communication with the broker.
     * @return MqttClient or null if not assigned.
     */
    public MqttClient getMqttClient() {
        return mqttClientProperty().get();
    }

    public ObservableList<Topic> getRecentSubscribedTopics() {
        if (recentSubscribedTopics == null) {
            recentSubscribedTopics = FXCollections.observableArrayList(Topic.extractor());
        }
        return recentSubscribedTopics;
    }

    public ObservableList<String> getRecentPublishTopics() {
        if (recentPublishTopics == null) {
            recentPublishTopics = FXCollections.observableArrayList();
        }
        return recentPublishTopics;
    }

    public ObservableList<Topic> getSubscribedTopics() {
        if (subscribedTopics == null) {
            subscribedTopics = FXCollections.observableArrayList(Topic.extractor());
        }
        return subscribedTopics;
    }

    public ObservableList<ScriptAction> getScriptActions() {
        if (scriptActions == null) {
            scriptActions = FXCollections.observableArrayList();
        }
        return scriptActions;
    }

    /**
     * Adds the given script actions to the observable list of script actions.
     *
     * @param scriptActions The {@link List} of scripts.
     */
    public void setScriptActions(List<ScriptAction> scriptActions) {
        // This appends rather than replaces, so each call of loadScriptActions adds the actions
        // again.
        getScriptActions().addAll(scriptActions);
    }

    public ObservableList<Message> getPreDefinedMessages() {
        if (preDefinedMessages == null) {
            preDefinedMessages = FXCollections.observableArrayList(Message.extractor());
        }
        return preDefinedMessages;
    }

    public void clearProfileSubscriptionTopicsHistory() {
        lastSubscritionTopicProperty().set(new Topic());
        // The map is cleared before the list, so its listener still writes the filled list to the
        // profile. The profile's list is cleared explicitly afterwards.
        getRecentSubscribedTopicsMap().clear();
        getRecentSubscribedTopics().clear();
        getConnectionProfile().setLastSubscriptionTopic(new Topic());
        getConnectionProfile().getRecentSubscriptionTopics().clear();
    }

    public void clearProfileNotSubscripedTopicsHistory() {
        lastSubscritionTopicProperty().set(new Topic());
        List<Topic> topicsToBeRemoved = new ArrayList<>();
        // Matches are collected first, since removing from the map while iterating its values view
        // throws ConcurrentModificationException.
        for (Topic recentTopic : getRecentSubscribedTopicsMap().values()) {
            if (!getSubscribedTopicsMap().containsKey(recentTopic.getName())) {
                topicsToBeRemoved.add(recentTopic);
            }
        }
        topicsToBeRemoved.forEach(t -> {
            // Each removal fires the map listener, which writes the recent list to the profile.
            getRecentSubscribedTopicsMap().remove(t.getName());
        });
        getRecentSubscribedTopics().removeAll(topicsToBeRemoved);
        getConnectionProfile().getRecentSubscriptionTopics().removeAll(topicsToBeRemoved);
    }

    public void clearProfilePublishTopicsHistory() {
        lastPublishTopicProperty().set("");
        getRecentPublishTopics().clear();
        getConnectionProfile().setLastPublishTopic("");
        getConnectionProfile().getRecentPublishTopics().clear();
    }

    public void clearConnectionProfile() {
        clearProfilePublishTopicsHistory();
        clearProfileSubscriptionTopicsHistory();
    }

    public void setPreDefinedMessages(List<Message> messages) {
        getPreDefinedMessages().clear();
        getPreDefinedMessages().addAll(messages);
    }

    public void addPreDefinedMessage(Message message) {
        // Messages are deduplicated by name. The indexed variant below does no such check.
        for (Message m : getPreDefinedMessages()) {
            if (m.getName().equals(message.getName())) {
                return;
            }
        }

        getPreDefinedMessages().add(message);
        getConnectionProfile().getPreDefinedMessages().add(message);
    }

    public void addPreDefinedMessage(int index, Message message) {
        // The same index is used in both lists, so they must already be in step.
        getPreDefinedMessages().add(index, message);
        getConnectionProfile().getPreDefinedMessages().add(index, message);
    }

    public void removePreDefinedMessage(Message message) {
        getPreDefinedMessages().remove(message);
        getConnectionProfile().getPreDefinedMessages().remove(message);
    }

    public ObjectProperty<ConnectionProfile> connectionProfileProperty() {
        if (connectionProfileProperty == null) {
            connectionProfileProperty = new SimpleObjectProperty<>();
        }
        return connectionProfileProperty;
    }

    public ConnectionProfile getConnectionProfile() {
        return connectionProfileProperty().get();
    }

    public void setRecentPublishTopics(List<String> publishTopics) {
        getRecentPublishTopics().clear();
        getRecentPublishTopics().addAll(publishTopics);
    }

    public ObservableMap<String, Topic> getRecentSubscribedTopicsMap() {
        if (recentSubscribedTopicsMap == null) {
            recentSubscribedTopicsMap = FXCollections.observableHashMap();
            recentSubscribedTopicsMap.addListener((MapChangeListener.Change<? extends String, ? extends Topic> change) -> {
                // Any change of the map writes the recent list, not the map, into the profile.
                // Callers therefore update the list before the map. A connection profile must be
                // set before the map changes.
                getConnectionProfile().setRecentSubscriptionTopics(getRecentSubscribedTopics());
            });
        }
        return recentSubscribedTopicsMap;
    }

    private void setRecentSubscriptionTopics(List<Topic> subscriptionTopics) {
        getRecentSubscribedTopics().setAll(subscriptionTopics);
        // This iterates a copy because each put fires the map listener, which hands the recent
        // list to the profile. When called from setConnectionProfile, subscriptionTopics is that
        // profile's own list.
        List<Topic> tempList = new ArrayList<>(subscriptionTopics);
        getRecentSubscribedTopicsMap().clear();
        tempList.forEach(topic -> {
            // Null entries stay in the observable list set above but are left out of the map.
            if (topic == null) {
                LOGGER.error("Topic is NULL!");
                return;
            }
            getRecentSubscribedTopicsMap().put(topic.getName(), topic);
        });
    }

    public void addRecentSubscriptionTopic(Topic topic) {
        LOGGER.info("attempt to addRecentSubscriptionTopic");
        LOGGER.info("addRecentSubscriptionTopic : " + topic);
        if (topic != null) {
            if (!getRecentSubscribedTopicsMap().containsKey(topic.getName())) {
                // The Google Cloud IoT prefix is stripped only for the list shown to the user. The
                // map keeps the full name as key, so lookups by the full name still find the
                // topic.
                if (topic.getName().startsWith(getGoogleCloudIotOptions().topicPrefix())) {
                    getRecentSubscribedTopics().add(new Topic(topic.getName().replaceAll(getGoogleCloudIotOptions().topicPrefix(), "")));
                } else {
                    getRecentSubscribedTopics().add(topic);
                }
            }
            // The put runs for known names too. It replaces the stored Topic and fires the map
            // listener again.
            getRecentSubscribedTopicsMap().put(topic.getName(), topic);
        }
    }

    public void removeSubscriptionTopics(String[] topicFilters) {

        // Each removal fires the map listener and rebuilds the received list once.
        for (String topicFilter : topicFilters) {
            getSubscribedTopicsMap().remove(topicFilter);
        }
    }

    public void addRecentPublishTopic(String topic) {
        LOGGER.info("attempt to add PublishTopic");
        // An empty topic is rejected with IllegalArgumentException. The prefix is removed before
        // the duplicate check, so the prefixed and the plain form give one entry.
        Preconditions.checkArgument(!topic.isEmpty(), "Given topic must not be empty String: " + topic);
        if (topic.startsWith(getGoogleCloudIotOptions().topicPrefix())) {
            topic = topic.replaceAll(getGoogleCloudIotOptions().topicPrefix(), "");
        }
        if (!getRecentPublishTopics().contains(topic)) {
            LOGGER.info("addPublishTopic : " + topic);
            getRecentPublishTopics().add(topic);
            // The profile list only gets entries not yet in the observable list. This keeps both
            // free of duplicates as long as they start out in step.
            getConnectionProfile().getRecentPublishTopics().add(topic);
        }
    }

    public void removePublishTopic(String topic) {
        // Only the observable list changes; the profile's recent publish topics keep the entry.
        getRecentPublishTopics().remove(topic);
    }

    /**
     * Returns the connection options of the current connection profile.
     *
     * @return Actual connection settings.
     * @see ConnectionOptions
     * @see ConnectionProfile
     */
    public ConnectionOptions getConnectionOptions() {
        return getConnectionProfile().getConnectionOptions();
    }

    public GoogleCloudIotOptions getGoogleCloudIotOptions() {
        return getConnectionProfile().getGoogleCloudIotOptions();
    }

    /**
     * Marks specific options of the MQTT connection for use
     * in the {@link ConnectionProfile connection profile}.
     *
     * @param connectionOptions The application config for MQTT specific connection
     *                          attributes.
     * @see ConnectionOptions
     * @see ConnectionProfile
     */
    public void setConnectionOptions(ConnectionOptions connectionOptions) {
        getConnectionProfile().setConnectionOptions(connectionOptions);
    }

    public StringProperty lastPublishTopicProperty() {
        if (lastPublishTopicProperty == null) {
            lastPublishTopicProperty = new SimpleStringProperty();
        }
        return lastPublishTopicProperty;
    }

    public String getLastPublishTopic() {
        return lastPublishTopicProperty().getValue();
    }

    public void setLastPublishTopic(String lastPublishTopic) {
        this.lastPublishTopicProperty().setValue(lastPublishTopic);
        getConnectionProfile().setLastPublishTopic(lastPublishTopic);
    }

    public ObjectProperty<Topic> lastSubscritionTopicProperty() {
        if (lastSubscritionTopicProperty == null) {
            lastSubscritionTopicProperty = new SimpleObjectProperty<>();
        }
        return lastSubscritionTopicProperty;
    }

    public Topic getLastSubscritionTopic() {
        return lastSubscritionTopicProperty().getValue();
    }

    public void setLastSubscritionTopic(Topic topic) {
        if (topic != null) {
            // A prefixed topic is replaced by a new Topic carrying only the stripped name. Null is
            // stored as is. Google Cloud IoT options are read for every profile type.
            if (topic.getName().startsWith(getGoogleCloudIotOptions().topicPrefix())) {
                topic = new Topic(topic.getName().replaceAll(getGoogleCloudIotOptions().topicPrefix(), ""));
            }
        }
        this.lastSubscritionTopicProperty().setValue(topic);
        getConnectionProfile().setLastSubscriptionTopic(topic);
    }

    public void setConnectionProfile(ConnectionProfile connectionProfile) {
        if (connectionProfile != null) {
            // The property is set first because the setters below write back into
            // getConnectionProfile() and must reach the new profile. A null profile changes
            // nothing; the same instance is loaded again.
            connectionProfileProperty().setValue(connectionProfile);
            setLastPublishTopic(connectionProfile.getLastPublishTopic());
            setLastSubscritionTopic(connectionProfile.getLastSubscriptionTopic());
            setRecentSubscriptionTopics(connectionProfile.getRecentSubscriptionTopics());
            setRecentPublishTopics(connectionProfile.getRecentPublishTopics());
            setNotificationsEnabled(connectionProfile.isNotificatonsEnabled());
            setFilterShowLastestMessageProperty(connectionProfile.isShowLastestMessagesOnly());
            setPreDefinedMessages(connectionProfile.getPreDefinedMessages());
            // The decoder found for the stored id is selected, and its id is written back into the
            // profile.
            PayloadDecoder lastSelectedPayloadDecoder = addOnRegistry.getPayloadDevodeById(connectionProfile.getLastSelectedPayloadDecoderId());
            setLastSelectedPayloadDecoder(lastSelectedPayloadDecoder);
        }
    }

    /**
     * Being synchronized, concurrent deliveries update the counter and collected topics one at a
     * time.
     */
    @Override
    public synchronized void messageArrived(String topicName, MqttMessage mqttMessage) throws Exception {
        LOGGER.info("messageArrived() with topic: " + topicName);

        // $SYS messages always go to the broker status model. They reach subscribed topics only
        // when the app model enables $SYS subscriptions.
        if (topicName.startsWith("$SYS")) {
            Platform.runLater(() -> {
                brokerStatusModel.addReceivedSysMessage(topicName, mqttMessage);
            });
            if (!appModel.isSysTopicsSubscritionsEnabled()) {
                return;
            }
        }

        if (!getCollectedTopics().contains(topicName)) {
            getCollectedTopics().add(topicName);
        }

        // One message can match several subscriptions. For example, "a/#" and "a/b" both match
        // "a/b", so each enabled match gets its own Message and the count grows by 2 for that one
        // message.
        List<String> affectedTopics = TopicsScanner.findMatchingTopics(getSubscribedTopicsMap().keySet(), topicName);

        affectedTopics.forEach(topic -> {
            // Disabled subscriptions are skipped before counting, so their messages get no number
            // and are not stored.
            if (!getSubscribedTopicsMap().get(topic).isEnabled()) {
                return;
            }

            addReceivedMessagesCount();

            LOGGER.info(String.format("messageArrived() added: message #%d to topic '%s'", getReceivedMessagesCount(), topicName));

            // The number is the count right after its increment, so the first message after
            // reset() is #1.
            Message receivedMessage = new Message(getReceivedMessagesCount(), new Topic(topicName), mqttMessage);
            ObservableLimitedList<Message> messages = getSubscribedTopicsMap().get(topic).getMessages();
            if (messages != null) {
                // For a wildcard subscription, the subscription is attached as wildcard topic.
                // Otherwise the subscribed Topic object replaces the one built from topicName.
                if (getSubscribedTopicsMap().get(topic).isWildcardTopic()) {
                    receivedMessage.setWildcardTopic(getSubscribedTopicsMap().get(topic));
                } else {
                    receivedMessage.setTopic(getSubscribedTopicsMap().get(topic));
                }
                // messageArrived runs on the MQTT client's callback thread, while these lists back
                // JavaFX views, so they change on the FX thread. In latest-only mode every message
                // rebuilds the whole list, because the newest message per topic has changed.
                Platform.runLater(() -> {
                    getReceivedMessages().add(receivedMessage);
                    messages.add(receivedMessage);
                    setLastReceivedMessage(receivedMessage);
                    if (isFilterShowLastestMessage()) {
                        rebuildMessagesList();
                    }
                });
            }

        });

    }

    /**
     * Adds a topic as subscribed topic, reusing the recently subscribed
     * topic of the same name if one is known.
     *
     * @param topicName The name of the topic.
     */
    private void handleReconnectedTopic(String topicName) {
        Topic topic;
        // A known Topic object is reused so that its messages and settings carry over.
        if (getRecentSubscribedTopicsMap().containsKey(topicName)) {
            topic = getRecentSubscribedTopicsMap().get(topicName);
        } else {
            topic = new Topic(topicName);
        }
        addSubscribedTopic(topic);
    }

    @Override
    public void connectionLost(Throwable cause) {
        // With automatic reconnect, the model keeps all its state and subscriptions while the
        // client retries.
        if (getConnectionOptions().isAutomaticReconnect()) {
            LOGGER.info("Broker connection lost: Retrying...");
            return;
        } else {
            LOGGER.info("Broker connection lost: Resetting client.");
            Platform.runLater(() -> {
                // The lost flag is raised before reset(), and reset() lowers it again at its end,
                // all in the same FX task. Observers must react to the change to true; reading the
                // value afterwards gives false.
                setBrokerConnectionLost(Boolean.TRUE);
                reset();
            });
        }
    }

    /**
     * No state is kept per delivery, so there is nothing to update here.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    public void reset() {
        // Per-topic buffers are cleared before the map is emptied, because afterwards the topics
        // can no longer be reached from here.
        if (appModel.isClearMessageBufferOnDisconnectEnabled()) {
            getSubscribedTopicsMap().forEach((s, t) -> {
                t.getMessages().clear();
            });
        }
        getCollectedTopics().clear();
        // Clearing the map fires its listener, which rebuilds the received list; that list is then
        // cleared again right below.
        getSubscribedTopicsMap().clear();
        getReceivedMessages().clear();
        getSubscribedTopics().clear();
        setRefreshBufferCounter(0);
        setReceivedMessagesCount(0);
        // Setting true before false makes the property change even when it already holds false, so
        // listeners of brokerConnectedProperty always see a change to false on reset.
        setBrokerConnected(Boolean.TRUE);
        setBrokerConnected(Boolean.FALSE);
        setBrokerConnectionLost(Boolean.FALSE);
    }

    public void subscribeToAllRecentTopics(int qos) {
        LOGGER.info("subscribeToAllRecentTopics() with qos " + qos);
        if (isBrokerConnected()) {
            // This iterates a copy because subscribe leads through addRecentSubscriptionTopic to
            // the map listener, which passes a new list to the profile while this loop runs.
            List<Topic> copy = new ArrayList<>(getConnectionProfile().getRecentSubscriptionTopics());
            copy.stream().forEach(topic -> {
                subscribe(topic, qos);
            });
        }
    }

    /**
     * Unsubscribes from any topic the user may have subscribed.
     */
    public void unsubscribeAllTopics() {
        LOGGER.info("unsubscribeAllTopics()");
        if (isBrokerConnected()) {
            clearMessagesHistory();
            // This iterates a copy because unsubscripe removes each topic from
            // getSubscribedTopics(). Iterating the live list would throw
            // ConcurrentModificationException.
            List<Topic> copy = new ArrayList<>(getSubscribedTopics());
            copy.stream().forEach(topic -> {
                unsubscripe(topic);
            });
            LOGGER.info("sucessfully unsubscribed from all topics");
        }
    }

    /**
     * Subscribes to a topic using QoS 0.
     * @param topic The topic for subscription.
     */
    public void subscribe(Topic topic) {
        subscribe(topic, 0);
    }

    public void subscribe(String topicName) {
        subscribe(new Topic(topicName), 0);
    }

    /**
     * Subscribes to a topic using the given QoS.
     *
     * @param topicName The topic to use for subscription.
     * @param qos       The quality of service.
     */
    public void subscribe(String topicName, int qos) {
        subscribe(new Topic(topicName), qos);
    }

    public void subscribe(Topic topic, int qos) {
        if (isBrokerConnected()) {
            // Only works while connected. Names already in the map are ignored. On MqttException
            // nothing is added and the error is only logged.
            if (!getSubscribedTopicsMap().containsKey(topic.getName())) {
                try {
                    topic.setEnabled(Boolean.TRUE);
                    getMqttClient().subscribe(topic.getName(), qos);
                    addSubscribedTopic(topic);
                    LOGGER.info(String.format("sucessfully subscribed to topic %s (QoS %s)", topic.getName(), qos));
                } catch (MqttException ex) {
                    LOGGER.error("Error subscribing to topic: " + topic, ex);
                }
            }
        }
    }

    private void addSubscribedTopic(Topic topic) {
        // The map put fires the rebuild of the received list. Every subscribed name is also
        // offered as a publish topic, so an empty name fails the precondition in
        // addRecentPublishTopic.
        getSubscribedTopicsMap().put(topic.getName(), topic);
        addRecentSubscriptionTopic(topic);
        addRecentPublishTopic(topic.getName());
        setLastSubscritionTopic(topic);
        getSubscribedTopics().add(topic);
        // This keeps the subscribed list in Topic's natural order after each addition.
        FXCollections.sort(getSubscribedTopics());
    }

    /**
     * Unsubscribes from a topic.
     *
     * @param topic Topic to be unsubscribed.
     */
    public void unsubscripe(Topic topic) {
        if (isBrokerConnected()) {
            // Without this setting, the topic keeps its messages after unsubscribing.
            if (appModel.isClearMessageBufferOnUnsubscribeEnabled()) {
                topic.getMessages().clear();
            }
            // The unsubscribe request runs in a background service. The local state below is
            // removed right away, without waiting for the broker's answer.
            new UnsubscribeService(getMqttClient(), new String[]{topic.getName()}).start();
            setLastSubscritionTopic(topic);
            getSubscribedTopicsMap().remove(topic.getName());
            getSubscribedTopics().remove(topic);
            setLastReceivedMessage(null);
            FXCollections.sort(getSubscribedTopics());
            topic.setEnabled(Boolean.FALSE);
            rebuildMessagesList();
            LOGGER.info("sucessfully unsubscribed from topic: " + topic.getName());
        }
    }

    /**
     * Publishes a message to a topic.
     *
     * @param topic   Topic name to be published.
     * @param payload Message content to be sent to the broker.
     * @param qos     QoS to be used when sending messages.
     * @param retain  boolean specifying whether the message shall be retained by the broker.
     */
    public void publish(String topic, byte[] payload, int qos, boolean retain) {
        if (isBrokerConnected()) {
            try {
                getMqttClient().publish(topic, payload, qos, retain);
                addRecentPublishTopic(topic);
                // For this log line, the payload bytes are turned into text with the platform
                // default charset.
                LOGGER.info(String.format("sucessfully published message %s to topic %s (QoS %s, Retained: %s)", new String(payload), topic, qos, retain));
            } catch (MqttException ex) {
                LOGGER.error("Error publishing to topic: " + topic, ex);
            }
        }
    }
}
