/*
 * Shows broker statistics taken from the broker's system topics and lets the user toggle a
 * subscription to them. Flipping the toggle button sets a flag on a background Service and
 * restarts it. Its task subscribes to or unsubscribes from each topic in the model's sysTopicsMap
 * on the shared MQTT client, and its succeeded, failed and cancelled hooks update
 * BrokerStatusModel on the FX thread. Every statistic label is bound one-way to a model property,
 * so the labels follow the model's values. A broker disconnect, or the model leaving its
 * subscribed state, clears the toggle, which runs the unsubscribe path.
 */
package de.jensd.mqttfx.ui.brokerstatus;

import de.jensd.mqttfx.model.BrokerStatusModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.shichimifx.dialog.Dialogs;

import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerStatusController extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger("Broker Status Controller");
    @FXML
    private ResourceBundle resources;
    @FXML
    private ToggleButton subscriptionToggleButton;
    @FXML
    private Label timestampLabel;
    @FXML
    private Label versionLabel;
    @FXML
    private Label subscriptionsCountLabel;
    @FXML
    private Label changesetLabel;
    @FXML
    private Label uptimeLabel;
    @FXML
    private Label messagesStoredLabel;
    @FXML
    private Label messagesInflightLabel;
    @FXML
    private Label messagesSentLabel;
    @FXML
    private Label messagesReceivedLabel;
    @FXML
    private Label messagesRetainedCountLabel;
    @FXML
    private Label bytesSentLabel;
    @FXML
    private Label bytesReceivedLabel;
    @FXML
    private Label clientsExpiredLabel;
    @FXML
    private Label clientsActiveLabel;
    @FXML
    private Label clientsInactiveLabel;
    @FXML
    private Label clientsTotalLabel;
    @FXML
    private Label clientsMaximumLabel;
    @FXML
    private Label loadSocketsCountLabel;
    @FXML
    private Label loadMessagesReceivedLabel;
    @FXML
    private Label loadBytesSentLabel;
    @FXML
    private Label loadBytesReceivedLabel;
    @FXML
    private Label loadConnectionsLabel;
    @FXML
    private Label loadMessagesSentLabel;
    @FXML
    private Label loadPublishDroppedLabel;
    @FXML
    private Label loadPublishSentLabel;
    @FXML
    private Label loadPublishReceivedLabel;
    @FXML
    private Label lastUpdateLabel;
    @FXML
    private HBox lastUpdateTimeBox;
    @FXML
    private HBox brokerStatusDataBox;
    @FXML
    private ProgressIndicator sysTopicSubscriptionProgressIndicator;
    @FXML
    private ComboBox<BrokerStatusModel.Broker> brokerComboBox;
    @Inject
    private MqttFXClientModel clientModel;
    @Inject
    private BrokerStatusModel brokerStatusModel;
    /**
     * Created in initialize before bindProperties, because several bindings there use its
     * runningProperty.
     */
    private SysTopicSubscribeService sysTopicSubscribeService;

    @FXML
    public void initialize() {
        brokerComboBox.setItems(brokerStatusModel.getSupportedBrokersList());
        // selectFirst does nothing on an empty list. This runs before the value listener in
        // bindProperties is attached, so that listener never passes the first choice to setBroker.
        brokerComboBox.getSelectionModel().selectFirst();
        // The listener fires only on an actual change, so setting the toggle to its current state
        // does nothing. The button text switches to the bundle string for the action the next
        // click will perform.
        subscriptionToggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (subscriptionToggleButton.isSelected()) {
                subscriptionToggleButton.setText(resources.getString("broker.status.button.Unsubscribe"));
                subscribeSysTopics();
            } else {
                subscriptionToggleButton.setText(resources.getString("broker.status.button.Subscribe"));
                unSubscribeSysTopics();
            }
        });

        // Must run before bindProperties, which would otherwise dereference a null service.
        sysTopicSubscribeService = new SysTopicSubscribeService();
        bindProperties();
    }

    @FXML
    public void subscribeSysTopics() {
        // The flag must be set before restart, because the task and succeeded both read it.
        // restart cancels any running task first, which fires cancelled() and resets the model.
        sysTopicSubscribeService.setSubscribe(true);
        sysTopicSubscribeService.restart();
    }

    @FXML
    public void unSubscribeSysTopics() {
        sysTopicSubscribeService.setSubscribe(false);
        sysTopicSubscribeService.restart();
    }

    private void bindProperties() {
        versionLabel.textProperty().bind(brokerStatusModel.versionProperty());
        uptimeLabel.textProperty().bind(brokerStatusModel.uptimeProperty());
        timestampLabel.textProperty().bind(brokerStatusModel.timestampProperty());
        subscriptionsCountLabel.textProperty().bind(brokerStatusModel.subscriptionsCountProperty());
        changesetLabel.textProperty().bind(brokerStatusModel.changesetProperty());
        messagesStoredLabel.textProperty().bind(brokerStatusModel.messagesStoredProperty());
        messagesInflightLabel.textProperty().bind(brokerStatusModel.messagesInflightProperty());
        messagesSentLabel.textProperty().bind(brokerStatusModel.messagesSentProperty());
        messagesReceivedLabel.textProperty().bind(brokerStatusModel.messagesReceivedProperty());
        messagesRetainedCountLabel.textProperty().bind(brokerStatusModel.messagesRetainedProperty());
        bytesSentLabel.textProperty().bind(brokerStatusModel.bytesSentProperty());
        bytesReceivedLabel.textProperty().bind(brokerStatusModel.bytesReceivedProperty());
        clientsExpiredLabel.textProperty().bind(brokerStatusModel.clientsExpiredProperty());
        clientsActiveLabel.textProperty().bind(brokerStatusModel.clientsActiveProperty());
        clientsInactiveLabel.textProperty().bind(brokerStatusModel.clientsInactiveProperty());
        clientsTotalLabel.textProperty().bind(brokerStatusModel.clientsTotalProperty());
        clientsMaximumLabel.textProperty().bind(brokerStatusModel.clientsMaximumProperty());
        loadSocketsCountLabel.textProperty().bind(brokerStatusModel.loadSocketsCountProperty());
        loadMessagesReceivedLabel.textProperty().bind(brokerStatusModel.loadMessagesReceivedProperty());
        loadBytesSentLabel.textProperty().bind(brokerStatusModel.loadBytesSentProperty());
        loadBytesReceivedLabel.textProperty().bind(brokerStatusModel.loadBytesReceivedProperty());
        loadConnectionsLabel.textProperty().bind(brokerStatusModel.loadConnectionsProperty());
        loadMessagesSentLabel.textProperty().bind(brokerStatusModel.loadMessagesSentProperty());
        loadPublishDroppedLabel.textProperty().bind(brokerStatusModel.loadPublishDroppedProperty());
        loadPublishSentLabel.textProperty().bind(brokerStatusModel.loadPublishSentProperty());
        loadPublishReceivedLabel.textProperty().bind(brokerStatusModel.loadPublishReceivedProperty());
        // The quotes make 'at' literal, so the text reads day.month.year, then "at" and the
        // 24-hour time. The bidirectional binding would parse label text back through the same
        // format.
        lastUpdateLabel.textProperty().bindBidirectional(brokerStatusModel.lastUpdateTimeProperty(), DateTimeFormatter.ofPattern("dd.MM.yyyy 'at' HH:mm:ss").toFormat());
        // The timestamp box shows, and the data box is enabled, only while the model reports it is
        // subscribed.
        lastUpdateTimeBox.visibleProperty().bind(brokerStatusModel.brokerStatusSubscribedProperty());
        brokerStatusDataBox.disableProperty().bind(brokerStatusModel.brokerStatusSubscribedProperty().not());
        // The toggle is enabled only while connected and while no subscribe or unsubscribe run is
        // in progress. This prevents two runs from overlapping.
        subscriptionToggleButton.disableProperty().bind(clientModel.brokerConnectedProperty().not().or(sysTopicSubscribeService.runningProperty()));
        sysTopicSubscriptionProgressIndicator.visibleProperty().bind(sysTopicSubscribeService.runningProperty());
        // Broker choice is locked while subscribed or disconnected, so it can only change between
        // subscriptions.
        brokerComboBox.disableProperty().bind(brokerStatusModel.brokerStatusSubscribedProperty().or(clientModel.brokerConnectedProperty().not()));

        // On disconnect, a selected toggle is cleared, and its listener starts an unsubscribe run.
        // That run skips every topic because the client is no longer connected, then succeeds and
        // resets the model.
        clientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!clientModel.isBrokerConnected()) {
                subscriptionToggleButton.setSelected(false);
            }
        });
        // If the toggle is already unselected, setSelected(false) changes nothing and no
        // unsubscribe run starts.
        brokerStatusModel.brokerStatusSubscribedProperty().addListener((observable, oldValue, newValue) -> {
            if (!brokerStatusModel.isBrokerStatusSubscribed()) {
                subscriptionToggleButton.setSelected(false);
            }
        });
        // This is an InvalidationListener; getValue revalidates the property, so later
        // invalidations keep firing.
        brokerComboBox.valueProperty().addListener(observable -> brokerStatusModel.setBroker(brokerComboBox.getValue()));
    }

    // Subscribes to or unsubscribes from the broker's system topics in the background
    private class SysTopicSubscribeService extends Service<Void> {

        /**
         * This is a plain field set on the FX thread before each restart. It is read by the task
         * on a worker thread and by succeeded.
         */
        private boolean subscribe = false;

        public void setSubscribe(boolean subscribe) {
            this.subscribe = subscribe;
        }

        @Override
        protected void succeeded() {
            // Service hooks run on the FX thread. A completed subscribe marks the model
            // subscribed, and a completed unsubscribe clears all its values.
            if (subscribe) {
                brokerStatusModel.setBrokerStatusSubscribed(subscribe);
            } else {
                brokerStatusModel.reset();
            }
        }

        @Override
        protected void failed() {
            // Any exception from subscribe or unsubscribe lands here. Both models are reset and
            // the exception is shown in a dialog.
            clientModel.reset();
            brokerStatusModel.reset();
            LOGGER.error(getException().getMessage());
            Dialogs.showException(getException());
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            LOGGER.info("cancelled.");
            brokerStatusModel.reset();
        }

        @Override
        protected Task<Void> createTask() {
            return new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // With a null client the loop is skipped, yet the task still succeeds, so
                    // succeeded runs as usual.
                    MqttClient client = clientModel.getMqttClient();
                    if (client != null) {
                        for (String sysTopic : brokerStatusModel.getSysTopicsMap().values()) {
                            // Connection is checked before each topic, so a disconnect midway
                            // skips the remaining topics instead of throwing.
                            if (clientModel.isBrokerConnected()) {
                                if (subscribe) {
                                    // Paho's single-argument subscribe uses QoS 1 and blocks until
                                    // the broker acknowledges the subscription.
                                    client.subscribe(sysTopic);
                                    LOGGER.info("subscribed to topic " + sysTopic);
                                } else {
                                    client.unsubscribe(sysTopic);
                                    LOGGER.info("unsubscribed from topic " + sysTopic);
                                }
                            }
                        }
                    }
                    // A Task<Void> has no value to return, so null is the only possible result.
                    return null;
                }

            };
        }

    }
}
