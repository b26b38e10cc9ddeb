/*
 * Drives the subscribe pane by tying a topic combo box, QoS toggles, subscribe and unsubscribe
 * buttons and option menu items to the injected client and app models. initialize registers
 * listeners so that button enablement follows the topic against the subscribed-topics map, menu
 * items follow whether the topic and message lists are empty, and the layout follows the profile
 * type. The subscribe and unsubscribe actions read the combo box and the selected QoS toggle's
 * user data, call the client model, then recheck the buttons. The three clear actions ask for
 * confirmation before clearing model history and saving configuration. Received messages raise
 * desktop notifications when enabled, and the nested cell and converter show topics by name and
 * map typed names back to recent topics.
 */
package de.jensd.mqttfx.ui.subscribe;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.OS;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.services.SubscribeAllRecentTopicsService;
import de.jensd.mqttfx.ui.theme.ThemeManager;
import de.jensd.mqttfx.util.JavaFXUtil;
import de.jensd.shichimifx.utils.SimpleInputConstraints;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeController extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger("SubscribeController");

    @FXML
    private ResourceBundle resources;
    @FXML
    private ComboBox<Topic> subscribeTopicComboBox;
    @FXML
    private Button subscribeButton;
    @FXML
    private Button unsubscribeButton;
    @FXML
    private MenuButton optionsButton;
    @FXML
    private VBox subscriptionBox;
    @FXML
    private CheckMenuItem notificationsEnabledCheckMenuItem;
    @FXML
    private ToggleButton autoscrollToggle;
    @FXML
    private MenuItem clearTopicsMenuItem;
    @FXML
    private MenuItem clearMessagesMenuItem;
    @FXML
    private MenuItem clearNotSubscribedTopicsMenuItem;
    @FXML
    private ToggleButton qos0Button;
    @FXML
    private ToggleButton qos1Button;
    @FXML
    private ToggleButton qos2Button;
    @FXML
    private ToggleGroup qosToggleGroup;
    @FXML
    private Label gciotTopicPrefixLabel;
    @FXML
    private HBox buttonsHBox;
    @FXML
    private HBox qosButtonsHBox;
    /**
     * Both models must be injected before initialize runs, because nearly every listener
     * registered there reads them.
     */
    @Inject
    private MqttFXAppModel mqttFXappModel;
    @Inject
    private MqttFXClientModel mqttFXclientModel;

    /**
     * Runs once the FXML fields are set: it registers listeners on the models and controls, then
     * calls checkButtonStates once so the buttons match the starting editor text.
     */
    @FXML
    public void initialize() {

        // Adapt the layout to the selected profile type
        mqttFXappModel.profileTypeProperty().addListener((observable, oldValue, newValue) -> {
            // Removing the prefix label and the QoS 2 button first lets each branch add back only
            // what it needs without adding a child twice; for GOOGLE_CLOUD_IOT the QoS 2 button
            // stays out, leaving only 0 and 1.
            buttonsHBox.getChildren().remove(gciotTopicPrefixLabel);
            qosButtonsHBox.getChildren().remove(qos2Button);
            switch (newValue) {
                case GOOGLE_CLOUD_IOT:
                    // Index 0 makes the prefix label the first child of the buttons row, and the
                    // combo box gets a width of 150 instead of the broker profile's 350.
                    buttonsHBox.getChildren().add(0, gciotTopicPrefixLabel);
                    subscribeTopicComboBox.setPrefWidth(150);
                    break;
                case MQTT_BROKER:
                    // A plain broker profile has no topic prefix, so the label is blanked.
                    gciotTopicPrefixLabel.setText("");
                    qosButtonsHBox.getChildren().add(qos2Button);
                    subscribeTopicComboBox.setPrefWidth(350);
                    break;
            }
        });
        mqttFXclientModel.connectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            // The label is reloaded from the Google Cloud IoT options on every profile change,
            // whatever the profile type.
            gciotTopicPrefixLabel.setText(mqttFXclientModel.getGoogleCloudIotOptions().topicPrefix());
        });

        // onSubscribe and onSubscribeToAllRecent cast the selected toggle's user data to Integer,
        // so each QoS button needs its level stored here.
        JavaFXUtil.get().addAlwaysOneSelectedSupport(qosToggleGroup);
        qos0Button.setUserData(0);
        qos1Button.setUserData(1);
        qos2Button.setUserData(2);

        GlyphsFactory gf = FontAwesomeIconFactory.get();
        gf.setIcon(optionsButton, FontAwesomeIcon.GEARS, "0.8em");
        optionsButton.setText("");

        // The combo box shows the model's own recent-topics list, so changes to that list appear
        // in the drop-down and fire the item listener registered further down.
        subscribeTopicComboBox.setItems(mqttFXclientModel.getRecentSubscribedTopics());
        subscribeTopicComboBox.setCellFactory(listView -> new TopicListCell());
        subscribeTopicComboBox.setConverter(new TopicComboBoxConverter());
        //Auswableemdes Item als subsvcribe Topic
        subscribeTopicComboBox.getSelectionModel().selectFirst();

        // The whole subscription area is disabled while no broker is connected.
        subscriptionBox.disableProperty().bind(mqttFXclientModel.brokerConnectedProperty().not());
        // Button states are recomputed when the client instance or the set of subscribed topics
        // changes.
        mqttFXclientModel.mqttClientProperty().addListener(observable -> checkButtonStates());
        mqttFXclientModel.getSubscribedTopics().addListener((InvalidationListener) observable -> checkButtonStates());

        // Set the starting state here, because the listener on the next line only reacts to later
        // changes.
        clearMessagesMenuItem.setDisable(mqttFXclientModel.getReceivedMessages().isEmpty());
        mqttFXclientModel.getReceivedMessages().addListener((InvalidationListener) observable -> clearMessagesMenuItem.setDisable(mqttFXclientModel.getReceivedMessages().isEmpty()));

        clearTopicsMenuItem.setDisable(mqttFXclientModel.getRecentSubscribedTopics().isEmpty());
        // A change in the recent topics affects both the clear-topics item and the
        // clear-not-subscribed item, so both are refreshed.
        mqttFXclientModel.getRecentSubscribedTopics().addListener((InvalidationListener) observable -> {
            clearTopicsMenuItem.setDisable(mqttFXclientModel.getRecentSubscribedTopics().isEmpty());
            updateClearNotSubscribedTopicsMenuItem();
        });
        mqttFXclientModel.getSubscribedTopics().addListener((InvalidationListener) observable -> updateClearNotSubscribedTopicsMenuItem());
        // Computes the starting state before any list change has fired.
        updateClearNotSubscribedTopicsMenuItem();

        // These three listeners keep the selection in step with the model: the model's last
        // selected topic drives the selection, every value change is stored as the last
        // subscription topic, and any edit to the item list selects that stored topic again.
        mqttFXclientModel.lastSelectedTopicProperty().addListener((observable, oldValue, newValue) -> {
            subscribeTopicComboBox.getSelectionModel().select(newValue);
        });
        subscribeTopicComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            mqttFXclientModel.setLastSubscritionTopic(subscribeTopicComboBox.getValue());
        });
        subscribeTopicComboBox.getItems().addListener((ListChangeListener<Topic>) c -> {
            subscribeTopicComboBox.getSelectionModel().select(mqttFXclientModel.getLastSubscritionTopic());

        });

        // Compares the raw editor text with the subscribed-topics keys; for example, typing "a/b"
        // while "a/b" is subscribed disables Subscribe and enables Unsubscribe, and empty text
        // disables both.
        subscribeTopicComboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            boolean isTopicAlreadySubscribed = mqttFXclientModel.getSubscribedTopicsMap().containsKey(newValue);
            boolean isTopicComboBoxEmpty = newValue == null || newValue.isEmpty();
            subscribeButton.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
            unsubscribeButton.setDisable(isTopicComboBoxEmpty || !isTopicAlreadySubscribed);
        });
        // Same rule as the text listener, but applied to the chosen Topic's name; a null value
        // counts as empty, so both buttons end up disabled.
        subscribeTopicComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            boolean isTopicAlreadySubscribed = false;
            if (subscribeTopicComboBox.getValue() != null){
                isTopicAlreadySubscribed = mqttFXclientModel.getSubscribedTopicsMap().containsKey(subscribeTopicComboBox.getValue().getName());
            }
            boolean isTopicComboBoxEmpty = newValue == null || newValue.getName().isEmpty();
            subscribeButton.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
            unsubscribeButton.setDisable(isTopicComboBoxEmpty || ! isTopicAlreadySubscribed);
        });

        subscribeTopicComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> checkButtonStates());
        clearTopicsMenuItem.setDisable(subscribeTopicComboBox.getItems().isEmpty());

        // The filter sees keys before the combo box does. KeyEvent.ANY refreshes the buttons on
        // press, release and typed events, and pressing ENTER subscribes.
        subscribeTopicComboBox.addEventFilter(KeyEvent.ANY, event -> {

            checkButtonStates();

            // Only the press of ENTER subscribes, so the release and typed events that the filter
            // also sees do not subscribe a second time.
            if (event.getEventType() == KeyEvent.KEY_PRESSED && event.getCode().equals(KeyCode.ENTER)) {
                onSubscribe();

            }
        });
        // Notifications are shown only while the model's notifications flag is on, and that flag
        // is tied to the menu check item further down.
        mqttFXclientModel.lastReceivedMessageProperty().addListener((observable, oldValue, newValue) -> {
            if (mqttFXclientModel.isNotificationsEnabled()) {
                showNotification(newValue);
            }
        });

        // Keeps the editor text from starting with blanks.
        SimpleInputConstraints.noLeadingBlanks(subscribeTopicComboBox.getEditor());
        // Bidirectional bindings mean the menu item and the toggle both show and change the
        // model's settings.
        notificationsEnabledCheckMenuItem.selectedProperty().bindBidirectional(mqttFXclientModel.notificationsEnabledProperty());
        autoscrollToggle.selectedProperty().bindBidirectional(mqttFXclientModel.messagesViewAutoscrollProperty());

        checkButtonStates();

    }

    // Enabled only while some recent topic is not subscribed.
    private void updateClearNotSubscribedTopicsMenuItem() {
        // allMatch on an empty stream is true, so with no recent topics the item is disabled; it
        // is enabled as soon as one recent topic name is missing from the subscribed map.
        clearNotSubscribedTopicsMenuItem.setDisable(mqttFXclientModel.getRecentSubscribedTopics().stream()
                .allMatch(topic -> mqttFXclientModel.getSubscribedTopicsMap().containsKey(topic.getName())));
    }

    /**
     * Works from the editor text, not the combo value. With text "a/b" and "a/b" subscribed,
     * Subscribe and all three QoS buttons are disabled and Unsubscribe is enabled; with empty text
     * all five are disabled.
     */
    private void checkButtonStates() {

        boolean isTopicAlreadySubscribed = mqttFXclientModel.getSubscribedTopicsMap().containsKey(subscribeTopicComboBox.editorProperty().get().getText());
        boolean isTopicComboBoxEmpty = subscribeTopicComboBox.editorProperty().get().getText().isEmpty();

        subscribeButton.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
        unsubscribeButton.setDisable(isTopicComboBoxEmpty || !isTopicAlreadySubscribed);

        qos0Button.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
        qos1Button.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
        qos2Button.setDisable(isTopicComboBoxEmpty || isTopicAlreadySubscribed);
    }

    @FXML
    public void onSubscribe() {
        LOGGER.info("onSubscribe");
        // Does nothing while disconnected.
        if (mqttFXclientModel.isBrokerConnected()) {
            subscribeTopicComboBox.getEditor().cancelEdit();
            Topic topic = subscribeTopicComboBox.getValue();
            int qos = (Integer) qosToggleGroup.getSelectedToggle().getUserData();
            String name = subscribeTopicComboBox.getEditor().getText();
            // For Google Cloud IoT the profile's topic prefix goes in front of the typed text;
            // with prefix "p/" and text "t" the name is "p/t", and the current topic is renamed to
            // it so the check below keeps it.
            switch (mqttFXclientModel.getConnectionProfile().getProfileType()) {
                case GOOGLE_CLOUD_IOT:
                    name = mqttFXclientModel.getConnectionProfile().getGoogleCloudIotOptions().topicPrefix() + name;
                    if (topic != null) {
                        topic.setName(name);
                    }
                    break;
            }
            // A new topic with the model's next color is made when nothing is selected or the
            // typed name differs from the selected topic; for example, value "a" with text "b" on
            // a broker profile yields a new Topic "b".
            if (topic == null || !name.equals(topic.getName())) {
                topic = new Topic(name);
                topic.setColor(mqttFXclientModel.getNextColor());
            }
            // System topics are dropped without subscribing when the app setting forbids them, and
            // the buttons are not rechecked in that case.
            if (topic.isSysTopic() && !mqttFXappModel.isSysTopicsSubscritionsEnabled()) {
                return;
            }
            mqttFXclientModel.subscribe(topic, qos);

            checkButtonStates();
            // Selecting the subscribed topic makes the combo box show the instance that was handed
            // to the model.
            subscribeTopicComboBox.getSelectionModel().select(topic);
        }
    }

    /**
     * Reads the QoS level like onSubscribe, but leaves the subscribing to a
     * SubscribeAllRecentTopicsService started here.
     */
    @FXML
    public void onSubscribeToAllRecent(){
        LOGGER.info("onSubscribeToAllRecent");
        int qos = (Integer) qosToggleGroup.getSelectedToggle().getUserData();
        new SubscribeAllRecentTopicsService(mqttFXclientModel, qos).start();
    }

    @FXML
    public void onUnsubscribeAllTopics(){
        LOGGER.info("onUnsubscribeAllTopics");
        mqttFXclientModel.unsubscribeAllTopics();
    }

    /**
     * Unlike onSubscribe, this uses the selected item rather than the editor text, and it does not
     * check the connection state.
     */
    @FXML
    public void onUnsubscribe() {
        LOGGER.info("onUnsubscribe");
        Topic topic = subscribeTopicComboBox.getSelectionModel().getSelectedItem();
        mqttFXclientModel.unsubscripe(topic);
        checkButtonStates();
    }

    /**
     * After confirmation, clears only the recent topics that are not subscribed and saves the
     * configuration; any other answer leaves everything unchanged.
     */
    @FXML
    public void onClearUnsubscribedTopicsHistory() {
        LOGGER.info("onClearUnsubscribedTopicsHistory");
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.setHeaderText("");
        alert.setContentText(resources.getString("subscribe.message.ClearNotSubscribedTopicsHistory"));
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            mqttFXclientModel.clearProfileNotSubscripedTopicsHistory();
            mqttFXappModel.saveConfiguration();
        }
    }

    /**
     * After confirmation, empties the editor first, then clears the profile's whole topic history
     * and saves the configuration.
     */
    @FXML
    public void onClearTopicsHistory() {
        LOGGER.info("onClearTopicsHistory");
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.setHeaderText("");
        alert.setContentText(resources.getString("connectoptions.editor.message.ClearSubscriptionHistory"));
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            subscribeTopicComboBox.getEditor().clear();
            mqttFXclientModel.clearProfileSubscriptionTopicsHistory();
            mqttFXappModel.saveConfiguration();
        }
    }

    /**
     * After confirmation, clears the received messages and saves the configuration; the listener
     * on the messages list then disables the clear-messages item again.
     */
    @FXML
    public void onClearMessagesHistory() {
        LOGGER.info("onClearMessagesHistory");
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.setHeaderText("");
        alert.setContentText(resources.getString("settings.editor.dialog.confirm.ClearMessagesHistory"));
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            mqttFXclientModel.clearMessagesHistory();
            mqttFXappModel.saveConfiguration();
        }
    }

    /**
     * A null message is ignored; the popup shows the topic name as title and the payload as text,
     * top right on macOS and at the right baseline elsewhere, and runLater places it on the JavaFX
     * application thread whatever thread fired the listener.
     */
    private void showNotification(Message receivedMessage) {
        if (receivedMessage != null) {
            Pos position = OS.isMac() ? Pos.TOP_RIGHT : Pos.BASELINE_RIGHT;
            Platform.runLater(() -> Notifications.create().title(receivedMessage.getTopic().getName()).text(receivedMessage.getPayloadAsString()).position(position).showInformation());
        }
    }

    /**
     * List cells are reused, so an empty or null item clears both text and graphic to stop an
     * earlier topic's name from showing.
     */
    public class TopicListCell extends ListCell<Topic> {

        public TopicListCell() {
            super();
        }

        @Override
        public void updateItem(Topic topic, boolean empty) {
            super.updateItem(topic, empty);
            if (!empty && topic != null) {
                setText(topic.getName());
                setGraphic(null);
            } else {
                setGraphic(null);
                setText(null);
            }
        }

    }

    /**
     * toString turns null into null and a topic into its name. fromString returns the recent topic
     * stored under that name, or else builds a new Topic with the model's next color; for example,
     * "x" with no recent entry gives a fresh Topic "x".
     */
    public class TopicComboBoxConverter extends StringConverter<Topic> {

        @Override
        public String toString(Topic topic) {
            if (topic == null){
                return null;
            } else {
                return topic.getName();
            }
        }

        @Override
        public Topic fromString(String name) {
            if (mqttFXclientModel.getRecentSubscribedTopicsMap().containsKey(name)) {
                return mqttFXclientModel.getRecentSubscribedTopicsMap().get(name);
            } else {
                Topic topic = new Topic(name);
                topic.setColor(mqttFXclientModel.getNextColor());
                return topic;
            }
        }
    }
}
