/*
 * Drives a JavaFX pane that shows received MQTT messages, the subscribed topics and the topics
 * gathered by a background collector service. initialize wires the injected client model to the
 * lists, labels and decoder combo box with listeners and bindings, so most later updates happen
 * through those listeners rather than direct calls. One details property holds the message being
 * inspected; list selection, new arrivals and disconnects write it, and its listener redraws the
 * details area, decoded by the combo box's chosen decoder. Menu handlers copy or subscribe
 * collected topics, start or stop the collector, and save the inspected message through a file
 * dialog. Three inner cell classes render topics, collected topic names and message rows.
 */
package de.jensd.mqttfx.ui.receive;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXAddOnRegistry;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.services.TopicsCollectorService;
import de.jensd.mqttfx.ui.cells.topic.TopicTile;
import de.jensd.mqttfx.util.MessagesDumpUtil;
import de.jensd.mqttfx.util.PayloadConverterUtil;

import java.io.File;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceivedMessagesController extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceivedMessagesController.class.getName());

    @FXML
    private ResourceBundle resources;
    @FXML
    private VBox rootPane;
    @FXML
    private ListView<Topic> subscribedTopicsListView;
    @FXML
    private ListView<String> collectedTopicsListView;

    @FXML
    private ListView<Message> receivedMessagesDetailsListView;
    @FXML
    private TextArea selectedMessageTextArea;

    @FXML
    private TextField messageTopicLabel;
    @FXML
    private Label messageWildcardTopicLabel;
    @FXML
    private Label messageSequenceNumberLabel;
    @FXML
    private Label messageReceivedDateLabel;
    @FXML
    private Label collectedTopicsCounterLabel;
    @FXML
    private Label messageQoSLabel;
    @FXML
    private Label messageDubLabel;
    @FXML
    private Label messageRetainedLabel;
    @FXML
    private VBox messageDetailsBox;
    @FXML
    private Parent colorIndicator;
    @FXML
    private ComboBox<PayloadDecoder> payloadConverterComboBox;
    @FXML
    private MenuButton collectedTopicsMenuButton;
    @FXML
    private ProgressBar topicsCollectorServiceIndicator;
    @FXML
    private Button startTopicsCollectorServiceButton;
    @FXML
    private Button stopTopicsCollectorServiceButton;
    @FXML
    private MenuItem copyAllTopicsToClipboardMenuItem;
    @FXML
    private MenuItem copySelectedTopicsToClipboardMenuItem;
    @FXML
    private MenuItem clearCollectedTopicsMenuItem;
    @FXML
    private MenuItem copySelectedTopicsToClipboardContextMenuItem;
    @FXML
    private MenuItem subscribeSelectedTopicsToClipboardContextMenuItem;

    /**
     * Injected before the FXML loader calls initialize, which reads all three models right away.
     */
    @Inject
    private MqttFXClientModel mqttFXClientModel;
    @Inject
    private MqttFXAppModel mqttFXAppModel;
    @Inject
    private MqttFXAddOnRegistry addOnRegistry;

    private MessagesDumpUtil messagesDumpUtil;
    /**
     * Created lazily by detailsMessageProperty(), so it exists even if accessed before initialize;
     * null value means no message is being inspected.
     */
    private ObjectProperty<Message> detailsMessageProperty;
    /**
     * Created fresh in initialize; its collected-topics list is the source for the collected list
     * view, the counter label and the menu states.
     */
    private TopicsCollectorService topicsCollectorService;

    @FXML
    public void initialize() {
        topicsCollectorService = new TopicsCollectorService();
        // Status messages from the collector service are only logged, not shown in the pane.
        topicsCollectorService.messageProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                LOGGER.info(newValue);
            }
        });
        // While the service runs, the progress bar is visible and Start is disabled; when it
        // stops, Stop is disabled instead, so only one of the two buttons is active at a time.
        topicsCollectorServiceIndicator.visibleProperty().bind(topicsCollectorService.runningProperty());
        startTopicsCollectorServiceButton.disableProperty().bind(topicsCollectorService.runningProperty());
        stopTopicsCollectorServiceButton.disableProperty().bind(topicsCollectorService.runningProperty().not());
        topicsCollectorServiceIndicator.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

        collectedTopicsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The view shows a naturally ordered sorted copy, so its indices and selection refer to
        // the sorted order, not to the order in which topics were collected.
        collectedTopicsListView.setItems(topicsCollectorService.getCollectedTopics().sorted());
        collectedTopicsListView.setCellFactory(listView -> new CollectedTopicCell());
        collectedTopicsListView.setOnMouseClicked(event -> {
            // A double click subscribes only while connected, and only the one item the selection
            // model reports as selected, even in multiple-selection mode.
            if (event.getClickCount() == 2 && mqttFXClientModel.isBrokerConnected()) {
                String topicName = collectedTopicsListView.getSelectionModel().getSelectedItem();
                mqttFXClientModel.subscribe(topicName);
            }
        });

        final GlyphsFactory gf = FontAwesomeIconFactory.get();
        gf.setIcon(collectedTopicsMenuButton, FontAwesomeIcon.GEARS, "0.8em");
        collectedTopicsMenuButton.setText("");
        // Listens on the service's source list rather than the sorted view, so adds, removals and
        // clear all refresh the menu states and the counter.
        topicsCollectorService.getCollectedTopics().addListener((ListChangeListener.Change<? extends String> change) -> {
            updateMenuItemsStates();
            updateCollectedTopicsCounterLabel();
        });
        collectedTopicsListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends String> change) -> {
            updateMenuItemsStates();
        });

        // Keeps the combo box in step when the model's decoder changes elsewhere; re-selecting the
        // already selected item fires no change, so this listener and the one below do not loop.
        mqttFXClientModel.lastSelectedPayloadDecoderProperty().addListener((observable, oldValue, newValue) -> {
            payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
        });

        // Items must be set before the initial select, which can only pick an item that is in the
        // list. The selection listener is added afterwards, so the initial pick neither redraws
        // the text nor writes back to the model.
        payloadConverterComboBox.setItems(addOnRegistry.getPayloadConverters());
        payloadConverterComboBox.getSelectionModel().select(mqttFXClientModel.getLastSelectedPayloadDecoder());
        payloadConverterComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            updateMessageTextArea();
            mqttFXClientModel.setLastSelectedPayloadDecoder(newValue);
        });

        // Shared by all five save handlers and by selectFileToSave for the file dialog.
        messagesDumpUtil = new MessagesDumpUtil();

        subscribedTopicsListView.setItems(mqttFXClientModel.getSubscribedTopics());
        subscribedTopicsListView.setCellFactory(listView -> new TopicListCell());

        // only messages of enabled topics are shown
        FilteredList<Message> filteredMessages = new FilteredList<>(mqttFXClientModel.getReceivedMessages(), item -> true);
        filteredMessages.setPredicate(message -> message.isTopicEnabled());

        receivedMessagesDetailsListView.setItems(filteredMessages);
        receivedMessagesDetailsListView.setCellFactory(listView -> new MessageListSmallCellNew());

        receivedMessagesDetailsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> setDetailsMessage(newValue));
        subscribedTopicsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> mqttFXClientModel.setLastSelectedTopic(newValue));
        // Every change to the inspected message, from any source, passes through this one listener
        // to redraw the details.
        detailsMessageProperty().addListener((observable, oldValue, newValue) -> updateMessageDetailsView());
        // With no message set, the details box stays disabled, so its controls cannot act on an
        // empty view.
        messageDetailsBox.disableProperty().bind(detailsMessageProperty().isNull());

        // When the broker disconnects, the details are cleared. Subscribing depends on the
        // connection, so the menu items follow it.
        mqttFXClientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                setDetailsMessage(null);
            }
            updateMenuItemsStates();
        });

        mqttFXClientModel.messagesViewAutoscrollProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // Uses the size of the full received list, not the filtered items shown; with 25
                // messages this scrolls to index 15, ten rows before the end.
                receivedMessagesDetailsListView.scrollTo(mqttFXClientModel.getReceivedMessages().size() - 10);
            } else {
                // The item count is an index just past the end, so the list lands on its last row,
                // the newest message.
                receivedMessagesDetailsListView.scrollTo(receivedMessagesDetailsListView.getItems().size());
            }
        });
        // Only in autoscroll mode does each new message also become the inspected one and pull the
        // list to its end; otherwise the current selection is left alone.
        mqttFXClientModel.lastReceivedMessageProperty().addListener((observable, oldValue, newValue) -> {
            if (mqttFXClientModel.isMessagesViewAutoscroll()) {
                setDetailsMessage(newValue);
                receivedMessagesDetailsListView.scrollTo(receivedMessagesDetailsListView.getItems().size());
            }
        });

        updateMenuItemsStates();
        updateMessageDetailsView();
        updateCollectedTopicsCounterLabel();
    }

    /**
     * Clear and Copy All depend on the collected list being non-empty; the two copy-selected items
     * depend on a selection in the collected list view.
     */
    private void updateMenuItemsStates() {
        clearCollectedTopicsMenuItem.setDisable(topicsCollectorService.getCollectedTopics().isEmpty());
        copyAllTopicsToClipboardMenuItem.setDisable(topicsCollectorService.getCollectedTopics().isEmpty());
        copySelectedTopicsToClipboardMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty());
        copySelectedTopicsToClipboardContextMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty());
        // Subscribing needs both a selection and a broker connection. This method runs on a change
        // to the topics, the selection or the connection.
        subscribeSelectedTopicsToClipboardContextMenuItem.setDisable(collectedTopicsListView.getSelectionModel().getSelectedItems().isEmpty() || !mqttFXClientModel.isBrokerConnected());
    }

    /**
     * The collected list may change off the FX thread, so the label is updated directly on that
     * thread and otherwise queued with runLater. A count of 12 gives the bundle text followed by "
     * (12)".
     */
    private void updateCollectedTopicsCounterLabel() {
        if (Platform.isFxApplicationThread()) {
            collectedTopicsCounterLabel.setText(String.format("%s (%d)", resources.getString("receive.label.TopicsCollector"), topicsCollectorService.getCollectedTopics().size()));
        } else {
            Platform.runLater(() -> {
                collectedTopicsCounterLabel.setText(String.format("%s (%d)", resources.getString("receive.label.TopicsCollector"), topicsCollectorService.getCollectedTopics().size()));
            });
        }
    }

    /**
     * Lazy creation lets callers use the property before initialize runs, and both getter and
     * setter go through here, so the field is never read while null.
     */
    public ObjectProperty<Message> detailsMessageProperty() {
        if (detailsMessageProperty == null) {
            detailsMessageProperty = new SimpleObjectProperty<>();
        }
        return detailsMessageProperty;
    }

    /**
     * Wraps a null value as empty so callers test presence instead of checking for null.
     */
    public Optional<Message> getDetailsMessage() {
        return Optional.ofNullable(detailsMessageProperty().get());
    }

    /**
     * Setting the same message again fires no change, so the details view is only redrawn when the
     * inspected message actually changes.
     */
    public void setDetailsMessage(Message detailsMessage) {
        this.detailsMessageProperty().set(detailsMessage);
    }

    /**
     * Fills each detail control from the inspected message and delegates the payload text to
     * updateMessageTextArea; with no message, texts are blanked and the colour indicator is set to
     * white.
     */
    private void updateMessageDetailsView() {
        if (getDetailsMessage().isPresent()) {
            final Message message = getDetailsMessage().get();
            messageTopicLabel.setText(message.getTopic().getName());
            // Without a wildcard match the label is blanked, so text from a previously shown
            // message does not linger.
            if (message.hasWildcardTopic()) {
                messageWildcardTopicLabel.setText(message.getWildcardTopic().getName());
            } else {
                messageWildcardTopicLabel.setText("");
            }
            messageSequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
            messageReceivedDateLabel.setText(message.getReceivedDateTimeFormatted());
            messageDubLabel.setVisible(message.isDuplicate());
            messageRetainedLabel.setVisible(message.isRetained());
            messageQoSLabel.setText(String.format("QoS %d", message.getQos()));
            // Passes the message colour to the stylesheet as a looked-up colour variable, which
            // the CSS presumably uses to paint the indicator.
            colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s;", message.getColor()));
            updateMessageTextArea();
        } else {
            messageTopicLabel.setText("");
            messageWildcardTopicLabel.setText("");
            messageSequenceNumberLabel.setText("");
            messageReceivedDateLabel.setText("");
            messageQoSLabel.setText("");
            selectedMessageTextArea.setText("");
            colorIndicator.setStyle("-INDICATOR-COLOR: #FFFFFF");
        }
    }

    /**
     * Does nothing when no message is inspected. With a decoder chosen in the combo box, the raw
     * payload goes through it; otherwise PayloadConverterUtil renders the whole message as a
     * string.
     */
    private void updateMessageTextArea() {
        if (getDetailsMessage().isPresent()) {
            if (getPayloadDecoder().isPresent()) {
                selectedMessageTextArea.setText(getPayloadDecoder().get().decode(getDetailsMessage().get().getPayload()));
            } else {
                selectedMessageTextArea.setText(PayloadConverterUtil.getPayloadAsString(getDetailsMessage().get()));
            }
        }
    }

    @FXML
    public void onStartTopicsCollectorService() {
        // The collector uses the client model's current connection profile, set before restart so
        // the new run sees it; restart cancels any run in progress and starts again.
        topicsCollectorService.setConnectionProfile(mqttFXClientModel.getConnectionProfile());
        topicsCollectorService.restart();
    }

    @FXML
    public void onCancelTopicsCollectorService() {
        // After cancelling, the topics gathered so far replace the client model's collected list
        // in full through setAll.
        topicsCollectorService.cancel();
        mqttFXClientModel.getCollectedTopics().setAll(topicsCollectorService.getCollectedTopics());
    }

    @FXML
    public void onSubscribeAllSelectedTopics() {
        LOGGER.info("onSubscribeAllSelectedTopics()");
        collectedTopicsListView.getSelectionModel().getSelectedItems().forEach(topic -> mqttFXClientModel.subscribe(topic));
    }

    @FXML
    public void onCopyAllTopicsToClipboard() {
        LOGGER.info("onCopyAllTopicsToClipboard()");
        // Sorted by String.compareTo and joined with newlines and no trailing newline, so "b/x"
        // and "a/y" become "a/y\na/y" reordered as "a/y" then "b/x" on two lines.
        String topics = topicsCollectorService.getCollectedTopics().stream().sorted((t1, t2) -> t1.compareTo(t2)).collect(Collectors.joining("\n"));
        putOnClipboard(topics);
    }

    @FXML
    public void onCopySelectedTopicsToClipboard() {
        LOGGER.info("onCopySelectedTopicToClipboard()");
        // Same format as copying all topics, but limited to the rows selected in the collected
        // list view.
        String topics = collectedTopicsListView.getSelectionModel().getSelectedItems().stream().sorted((t1, t2) -> t1.compareTo(t2)).collect(Collectors.joining("\n"));
        putOnClipboard(topics);
    }

    @FXML
    public void onClearCollectedTopicsList() {
        LOGGER.info("onClearCollectedTopicsList()");
        // Clearing the source list fires its listener, which disables the clear and copy items and
        // resets the counter to 0.
        topicsCollectorService.getCollectedTopics().clear();
    }

    /**
     * Replaces whatever is on the system clipboard with a single plain-text entry.
     */
    private void putOnClipboard(String clipboardContent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardContent);
        clipboard.setContent(content);
    }

    @FXML
    public void onDecodePayloadAsString() {
        updateMessageDetailsView();
    }

    @FXML
    public void onDecodePayloadAsJSON() {
        updateMessageDetailsView();
    }

    @FXML
    public void onDecodePayloadAsHex() {
        updateMessageDetailsView();
    }

    @FXML
    public void onDecodePayloadAsBase64() {
        updateMessageDetailsView();
    }

    @FXML
    public void onSaveAsRaw() {
        LOGGER.info("onSaveAsRaw()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            messagesDumpUtil.saveAsRaw(getDetailsMessage().get(), selectedFile.get());
        }
    }

    @FXML
    public void onSaveAsText() {
        LOGGER.info("onSaveAsText()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            messagesDumpUtil.saveAsText(getDetailsMessage().get(), selectedFile.get());
        }
    }


    @FXML
    public void onSaveAsJSON() {
        LOGGER.info("onSaveAsJSON()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            messagesDumpUtil.saveAsJSON(getDetailsMessage().get(), selectedFile.get());
        }
    }

    @FXML
    public void onSaveAsBase64() {
        LOGGER.info("onSaveAsBase64()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            messagesDumpUtil.saveAsBase64(getDetailsMessage().get(), selectedFile.get());
        }
    }

    @FXML
    public void onSaveAsHex() {
        LOGGER.info("onSaveAsHex()");
        Optional<File> selectedFile = selectFileToSave();
        if (selectedFile.isPresent() && getDetailsMessage().isPresent()) {
            messagesDumpUtil.saveAsHex(getDetailsMessage().get(), selectedFile.get());
        }
    }

    /**
     * The dialog is parented to this pane's window, so the pane must be in a shown scene; a null
     * result, such as a cancelled dialog, becomes an empty Optional.
     */
    private Optional<File> selectFileToSave() {
        return Optional.ofNullable(messagesDumpUtil.showSaveFileDialog(mqttFXAppModel, resources.getString("message.details.filechooser.title.SavePayload"), rootPane.getScene().getWindow()));
    }

    /**
     * An empty result makes updateMessageTextArea fall back to the plain string rendering.
     */
    private Optional<PayloadDecoder> getPayloadDecoder() {
        return Optional.ofNullable(payloadConverterComboBox.getSelectionModel().getSelectedItem());
    }


    private enum Decoder {
        PLAIN_TEXT, JSON_FORMATTED, HEX, BASE64
    }

    /**
     * Each cell builds one TopicTile when created and reuses it for every topic the recycled cell
     * shows; padding is removed so the tile fills the row.
     */
    public class TopicListCell extends ListCell<Topic> {
        private final TopicTile topicTile;

        public TopicListCell() {
            topicTile = new TopicTile(mqttFXAppModel, mqttFXClientModel);
            setStyle(" -fx-padding: 0;");
        }

        @Override
        public void updateItem(Topic topic, boolean empty) {
            super.updateItem(topic, empty);
            // Empty or null rows drop the graphic, so a recycled cell never shows the tile of an
            // earlier topic.
            if (!empty && topic != null) {
                topicTile.setTopic(topic);
                setGraphic(topicTile);
                setText(null);
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

    /**
     * Shows a collected topic name in a styled label instead of the cell's own text.
     */
    public class CollectedTopicCell extends ListCell<String> {
        private final Label topicLabel = new Label();

        public CollectedTopicCell() {
            topicLabel.getStyleClass().setAll("collected-topic-textfield");
            setStyle(" -fx-padding: 3 1 1 3;");
        }

        @Override
        public void updateItem(String topicName, boolean empty) {
            super.updateItem(topicName, empty);
            if (!empty && topicName != null) {
                // Cells may be updated while the list changes off the FX thread, so label and
                // graphic changes are queued with runLater there.
                if (Platform.isFxApplicationThread()) {
                    topicLabel.setText(topicName);
                    setGraphic(topicLabel);
                } else {
                    Platform.runLater(() -> {
                        topicLabel.setText(topicName);
                        setGraphic(topicLabel);
                    });
                }
            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }

    /**
     * Builds its node tree once per cell in init and only refreshes label texts and styles in
     * setMessage, so scrolling reuses nodes instead of creating new ones.
     */
    public class MessageListSmallCellNew extends ListCell<Message> {
        private Label topicLabel;
        private Label wildcardTopicLabel;
        private Label receivedTimeLabel;
        private Label sequenceNumberLabel;
        private Label retainedLabel;
        private Label dublicateLabel;
        private Label qosLabel;
        private HBox colorIndicator;
        private HBox mainBox;

        public MessageListSmallCellNew() {
            getStyleClass().add("message-cell");
            init();
        }

        /**
         * Layout is a fixed five-pixel colour strip, then a content row whose topic column grows
         * and whose sequence-and-badges column keeps its preferred width on the right.
         */
        private void init() {
            colorIndicator = new HBox();
            colorIndicator.getStyleClass().setAll("color-indicator");
            colorIndicator.setPrefWidth(5.0);
            colorIndicator.setMinWidth(5.0);
            colorIndicator.setMaxWidth(5.0);
            topicLabel = new Label();
            topicLabel.getStyleClass().setAll("message-topic-label");
            wildcardTopicLabel = new Label();
            wildcardTopicLabel.getStyleClass().setAll("message-topic-wildcard-label");
            retainedLabel = new Label("Retained");
            retainedLabel.getStyleClass().setAll("badge-retained-label");
            retainedLabel.setVisible(false);
            dublicateLabel = new Label("DUP");
            dublicateLabel.getStyleClass().setAll("badge-dub-label");
            dublicateLabel.setVisible(false);
            qosLabel = new Label();
            qosLabel.getStyleClass().setAll("badge-value-label-light");
            sequenceNumberLabel = new Label();
            sequenceNumberLabel.getStyleClass().setAll("badge-value-label-light");
            receivedTimeLabel = new Label();
            receivedTimeLabel.getStyleClass().setAll("badge-value-label-light");
            receivedTimeLabel.setPrefWidth(140.0);


            VBox topicBox = new VBox(topicLabel, wildcardTopicLabel);
            topicBox.setAlignment(Pos.TOP_LEFT);
            topicBox.setSpacing(4.0);
            HBox.setHgrow(topicBox, Priority.ALWAYS);
            HBox badgesBox = new HBox(dublicateLabel, retainedLabel, qosLabel);
            badgesBox.setAlignment(Pos.CENTER_RIGHT);
            badgesBox.setSpacing(4.0);
            HBox.setHgrow(badgesBox, Priority.ALWAYS);
            VBox sequenceAndBadgesBox = new VBox(sequenceNumberLabel, badgesBox);
            sequenceAndBadgesBox.setSpacing(4.0);
            sequenceAndBadgesBox.setAlignment(Pos.TOP_RIGHT);
            HBox.setHgrow(sequenceAndBadgesBox, Priority.NEVER);

            HBox contentBox = new HBox(topicBox, sequenceAndBadgesBox);
            contentBox.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));
            HBox.setHgrow(contentBox, Priority.ALWAYS);

            mainBox = new HBox(colorIndicator, contentBox);
        }

        /**
         * Each field is set on every call because cells are recycled; the wildcard label is
         * blanked first so a message without a wildcard match does not keep the previous one's
         * text.
         */
        public void setMessage(Message message) {
            topicLabel.setText(message.getTopic().getName());
            retainedLabel.setVisible(message.isRetained());
            dublicateLabel.setVisible(message.isDuplicate());
            qosLabel.setText(String.format("QoS %d", message.getQos()));
            wildcardTopicLabel.setText("");
            if (message.hasWildcardTopic()) {
                wildcardTopicLabel.setText(message.getWildcardTopic().getName());
            }
            receivedTimeLabel.setText(message.getReceivedTimeFormatted());
            sequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
            colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s", message.getColor()));
            // The message colour is set both on the strip and on the whole cell as separate CSS
            // variables, so the stylesheet can tint either one.
            setStyle(String.format("-MESSAGE-COLOR: %s", message.getColor()));
        }

        @Override
        public void updateItem(Message message, boolean empty) {
            super.updateItem(message, empty);
            // Empty or null rows clear the graphic and text, so a recycled cell past the end of
            // the list shows nothing.
            if (!empty && message != null) {
                setMessage(message);
                setGraphic(mainBox);
                setText(null);
            } else {
                setGraphic(null);
                setText(null);
            }
        }

    }


}
