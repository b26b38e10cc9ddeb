/*
 * Drives the publish pane: it is a VBox whose FXML controls are wired in initialize to the
 * injected client model, sharing its recent-topics list, stored-messages list and broker-connected
 * flag. The pane has a topic combo box, QoS and retained toggles and a payload area, and a side
 * list of stored "clipboard" messages. onPublish reads the editor state, prefixes the topic for
 * Google Cloud IoT profiles and hands a UTF-8 payload to the model. Each clipboard cell loads its
 * message into the editor through setMessage and can publish, rename, delete, save edits into, or
 * reorder the stored messages by drag and drop. The injected fields must be set before the FXML
 * loader calls initialize, because it dereferences them at once.
 */
package de.jensd.mqttfx.ui.publish;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.mqttfx.configuration.ConfigurationManager;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.ui.theme.ThemeManager;
import de.jensd.mqttfx.util.JavaFXUtil;
import de.jensd.shichimifx.utils.AnimationDude;
import de.jensd.shichimifx.utils.SimpleInputConstraints;
import de.jensd.shichimifx.utils.SplitPaneDividerSlider;

import java.nio.charset.Charset;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishController extends VBox {

    private final static Logger LOGGER = LoggerFactory.getLogger("PublishController");

    @FXML
    private ResourceBundle resources;

    @FXML
    private ToggleButton publishRetainedToggle;

    @FXML
    private ComboBox<String> publishTopicChoiceBox;

    @FXML
    private VBox publishBox;

    @FXML
    private TextArea publishMessageArea;

    @FXML
    private Button publishButton;

    @FXML
    private ToggleButton messagesClipboardPaneToggleButton;

    @FXML
    private SplitPane centerSplitPane;

    @FXML
    private ListView<Message> messagesClipboardListView;

    @FXML
    private MenuButton optionsButton;

    @FXML
    private MenuItem clearTopicsMenuItem;

    @FXML
    private MenuItem clearMessagesClipboardMenuItem;

    @FXML
    private ToggleButton qos0Button;

    @FXML
    private ToggleButton qos1Button;

    @FXML
    private ToggleButton qos2Button;

    /**
     * Each toggle's user data is its QoS level (0, 1, 2), set in initialize and read back by
     * onPublish and onSaveClipboardMessageChanges; setMessage indexes the group's toggles by QoS,
     * so their order in the group must match those levels.
     */
    @FXML
    private ToggleGroup qosToggleGroup;

    /**
     * Holds the Google Cloud IoT topic prefix and is placed in the layout only while the profile
     * type is GOOGLE_CLOUD_IOT.
     */
    @FXML
    private Label gciotTopicPrefixLabel;

    @FXML
    private HBox buttonsHBox;

    @FXML
    private HBox qosButtonsHBox;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    private ConfigurationManager configurationManager;

    /**
     * Shared icon factory, also used by the clipboard cells.
     */
    private GlyphsFactory gf = FontAwesomeIconFactory.get();

    /**
     * Wires every control to the models and restores the clipboard pane visibility from the UI
     * configuration.
     */
    @FXML
    public void initialize() {

        // Fires only on a change of profile type, not for the value present when initialize runs.
        mqttFXAppModel.profileTypeProperty().addListener((observable, oldValue, newValue) -> {

            // JavaFX rejects adding a node that is already a child, so each switch first removes
            // all the profile-specific nodes and then re-adds only those the new type needs.
            buttonsHBox.getChildren().remove(publishRetainedToggle);
            buttonsHBox.getChildren().remove(gciotTopicPrefixLabel);
            qosButtonsHBox.getChildren().remove(qos2Button);

            switch (newValue) {

                case GOOGLE_CLOUD_IOT: {
                    // Index 1 places the prefix label second in the button row; at least one child
                    // must remain after the removals above.
                    buttonsHBox.getChildren().add(1, gciotTopicPrefixLabel);
                    publishTopicChoiceBox.setPrefWidth(150);
                }
                break;

                case MQTT_BROKER: {
                    // Index 5 needs at least five remaining children in buttonsHBox, otherwise add
                    // throws IndexOutOfBoundsException.
                    buttonsHBox.getChildren().add(5, publishRetainedToggle);
                    qosButtonsHBox.getChildren().add(qos2Button);
                    // Clears any prefix text left from a Google Cloud IoT profile.
                    gciotTopicPrefixLabel.setText("");
                    publishTopicChoiceBox.setPrefWidth(350);
                }
                break;
            }

        });

        mqttFXClientModel.connectionProfileProperty().addListener((observable, oldValue, newValue) -> {
            // Reads the prefix from the model rather than from newValue, so it reflects whatever
            // profile the model now holds.
            gciotTopicPrefixLabel.setText(mqttFXClientModel.getGoogleCloudIotOptions().topicPrefix());
        });


        JavaFXUtil.get().addAlwaysOneSelectedSupport(qosToggleGroup);

        // These integers are the QoS values passed to publish and stored in clipboard messages.
        qos0Button.setUserData(0);
        qos1Button.setUserData(1);
        qos2Button.setUserData(2);

        gf.setIcon(optionsButton, FontAwesomeIcon.GEARS, "0.8em");
        optionsButton.setText("");
        // Sets the initial state before the listener below exists, from the same list the listener
        // reads.
        clearTopicsMenuItem.setDisable(mqttFXClientModel.getRecentPublishTopics().isEmpty());
        // The InvalidationListener cast picks that overload, so the menu item state is recomputed
        // on any change to the list.
        mqttFXClientModel.getRecentPublishTopics().addListener((InvalidationListener) observable -> clearTopicsMenuItem.setDisable(mqttFXClientModel.getRecentPublishTopics().isEmpty()));
        mqttFXClientModel.getPreDefinedMessages().addListener((InvalidationListener) observable -> clearMessagesClipboardMenuItem.setDisable(mqttFXClientModel.getPreDefinedMessages().isEmpty()));

        // The list view shares the model's list, so adds, removes and drag reorders made through
        // the model appear at once.
        messagesClipboardListView.setItems(mqttFXClientModel.getPreDefinedMessages());
        messagesClipboardListView.setCellFactory(listView -> new MessageClipboardCell());

        messagesClipboardPaneToggleButton.setText("");
        gf.setIcon(messagesClipboardPaneToggleButton, FontAwesomeIcon.ANGLE_DOUBLE_RIGHT, "1.2em");
        SplitPaneDividerSlider leftSplitPaneDividerSlider = new SplitPaneDividerSlider(centerSplitPane, 0, SplitPaneDividerSlider.Direction.LEFT);
        // Each toggle persists the new visibility to the UI configuration, slides the pane and
        // flips the arrow icon.
        messagesClipboardPaneToggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            configurationManager.getUiConfiguration().setPreDefinedMessagesPaneVisible(newValue);
            leftSplitPaneDividerSlider.setAimContentVisible(newValue);
            if (newValue) {
                gf.setIcon(messagesClipboardPaneToggleButton, FontAwesomeIcon.ANGLE_DOUBLE_LEFT, "1.2em");
            } else {
                gf.setIcon(messagesClipboardPaneToggleButton, FontAwesomeIcon.ANGLE_DOUBLE_RIGHT, "1.2em");
            }
        });
        // setSelected only fires the listener when the value differs from the current false, so
        // the slider is also set explicitly below to cover the hidden case.
        messagesClipboardPaneToggleButton.setSelected(configurationManager.getUiConfiguration().isPreDefinedMessagesPaneVisible());
        leftSplitPaneDividerSlider.setAimContentVisible(configurationManager.getUiConfiguration().isPreDefinedMessagesPaneVisible());


        // While no broker is connected the whole publish box is disabled and the payload area
        // hidden.
        publishBox.disableProperty().bind(mqttFXClientModel.brokerConnectedProperty().not());
        publishMessageArea.visibleProperty().bind(mqttFXClientModel.brokerConnectedProperty());



        // Publish is enabled only while the editor text is non-empty, matching the length check in
        // onPublish.
        publishButton.disableProperty().bind(
                publishTopicChoiceBox.editorProperty().get().textProperty().isEmpty());

        // The combo box shares the model's recent topics list.
        publishTopicChoiceBox.setItems(mqttFXClientModel.getRecentPublishTopics());

        // When the topic list changes, the last published topic is selected again, so the current
        // choice survives list updates.
        publishTopicChoiceBox.getItems().addListener((ListChangeListener<String>) c -> {

            publishTopicChoiceBox.getSelectionModel().select(mqttFXClientModel.getLastPublishTopic());

        });


        // The topic editor refuses leading blanks.
        SimpleInputConstraints.noLeadingBlanks(publishTopicChoiceBox.getEditor());

        // Every value change is stored as the model's last publish topic, which the list listener
        // above re-selects.
        publishTopicChoiceBox.valueProperty().addListener((observable, oldValue, newValue) -> {

            mqttFXClientModel.setLastPublishTopic(publishTopicChoiceBox.getValue());
        });

        // Starts on the first recent topic; with an empty list nothing is selected.
        publishTopicChoiceBox.getSelectionModel().selectFirst();



    }


    /**
     * Asks for a name and stores the current topic and payload as a new clipboard message; a
     * cancelled dialog adds nothing.
     */
    @FXML
    public void onMessageToClipboard() {

        TextInputDialog dialog = new TextInputDialog("");
        dialog.setTitle("");
        dialog.setHeaderText(resources.getString("publish.predefined.NewNameTitle"));
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        dialog.setContentText("");
        Optional<String> newName = dialog.showAndWait();
        if (newName.isPresent()) {
            Message message = new Message();
            // The random id is what drag and drop puts on the dragboard to find the message again.
            message.setId(UUID.randomUUID().toString());
            message.setName(newName.get());
            final Topic topic = new Topic(publishTopicChoiceBox.getValue());
            message.setTopic(topic);
            message.setPayload(publishMessageArea.getText().getBytes(Charset.forName("UTF-8")));
            mqttFXClientModel.addPreDefinedMessage(message);
        }
    }

    /**
     * Overwrites the selected clipboard message with the current topic, payload, QoS and retained
     * flag; it is reached from a cell's save button, which is visible only on the selected cell,
     * so a selection exists on that path.
     */
    @FXML
    public void onSaveClipboardMessageChanges() {

        final Topic topic = new Topic(publishTopicChoiceBox.getValue());
        Message selectedClipBoardMessage = messagesClipboardListView.getSelectionModel().getSelectedItem();
        selectedClipBoardMessage.setTopic(topic);
        selectedClipBoardMessage.setPayload(publishMessageArea.getText().getBytes(Charset.forName("UTF-8")));
        selectedClipBoardMessage.setQos((Integer) qosToggleGroup.getSelectedToggle().getUserData());
        selectedClipBoardMessage.setRetained(publishRetainedToggle.isSelected());
    }

    @FXML
    public void onPublish() {

        LOGGER.info("publish");

        // Uses the editor text rather than the combo box value, so a typed but uncommitted topic
        // is published too.
        String topic = publishTopicChoiceBox.getEditor().getText();

        switch (mqttFXClientModel.getConnectionProfile().getProfileType()) {

            case GOOGLE_CLOUD_IOT: {
                // Prepends the profile's prefix, e.g. prefix "p/" and typed "t" give topic "p/t".
                topic = mqttFXClientModel.getConnectionProfile().getGoogleCloudIotOptions().topicPrefix() + topic;
            }
            break;

            default: // do nothing
        }

        // An empty topic is not published; with a non-empty prefix the length is never zero.
        if (topic.length() > 0) {
            int qos = (int) qosToggleGroup.getSelectedToggle().getUserData();
            boolean retained = publishRetainedToggle.isSelected();
            // UTF-8, as clipboard messages are stored.
            byte[] payload =  publishMessageArea.getText().getBytes(Charset.forName("UTF-8"));
            mqttFXClientModel.publish(topic, payload, qos, retained);
        }
    }

    /**
     * Clears the current profile's publish topic history and saves the configuration, only after
     * the user confirms with OK.
     */
    @FXML
    public void onClearTopicsHistory() {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.setHeaderText("");
        alert.setContentText(resources.getString("publish.message.ClearHistory"));

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            mqttFXClientModel.clearProfilePublishTopicsHistory();
            mqttFXAppModel.saveConfiguration();
        }
    }

    /**
     * Same confirmation flow as the topic history, but empties the stored messages.
     */
    @FXML
    public void onClearMessagesClipboard() {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        alert.setHeaderText("");
        alert.setContentText(resources.getString("publish.message.ClearMessagesClipboard"));

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            mqttFXClientModel.clearMessagesClipboard();
            mqttFXAppModel.saveConfiguration();
        }
    }

    /**
     * Loads a stored message into the editor controls; the cell's publish button and mouse press
     * both go through here.
     */
    private void setMessage(Message message) {
        publishTopicChoiceBox.getSelectionModel().select(message.getTopic().getName());
        // The QoS value is used as the toggle index, so 0, 1 and 2 select qos0Button, qos1Button
        // and qos2Button.
        qosToggleGroup.getToggles().get(message.getQos()).setSelected(true);
        publishRetainedToggle.setSelected(message.isRetained());
        publishMessageArea.setText(message.getPayloadAsString());
    }

    /**
     * Cells are reused across rows: the node tree is built once in the constructor, and updateItem
     * attaches it to non-empty rows or removes it from empty ones.
     */
    private class MessageClipboardCell extends ListCell<Message> {

        private final Button publishButton;
        private final Button deleteButton;
        private final Button editButton;
        private final Button saveButton;
        private final Label infoLabel;
        private final HBox controlBox;
        private final HBox buttonBox;
        private final HBox hintBox;
        private final VBox graphics;
        private final StackPane buttonStackPane;
        public MessageClipboardCell() {
            super();
            // The initial label is replaced by the message name in updateItem.
            publishButton = new Button(resources.getString("publish.button.Publish"));
            controlBox = new HBox(publishButton);
            controlBox.setAlignment(Pos.CENTER_LEFT);
            infoLabel = new Label(resources.getString("publish.predefined.label.DndToReOrder"));
            infoLabel.getStyleClass().add("key-label-small");
            deleteButton = new Button();
            editButton = new Button();
            saveButton = new Button();
            buttonBox = new HBox(saveButton, editButton, deleteButton);
            buttonBox.setAlignment(Pos.CENTER_RIGHT);
            hintBox = new HBox(infoLabel);
            hintBox.setAlignment(Pos.CENTER_LEFT);
            // The hint and the edit buttons overlap in one stack pane, and the fade transition in
            // init switches between them.
            buttonStackPane = new StackPane(hintBox, buttonBox);
            graphics = new VBox(controlBox, buttonStackPane);
            init();
        }

        private void init() {
            getStyleClass().add("mqttfx-tile");
            setStyle(" -fx-padding: 0;");
            gf.setIcon(deleteButton, FontAwesomeIcon.TRASH);
            gf.setIcon(editButton, FontAwesomeIcon.EDIT);
            gf.setIcon(saveButton, FontAwesomeIcon.SAVE);
            deleteButton.getStyleClass().add("navigation-button");
            editButton.getStyleClass().add("navigation-button");
            saveButton.getStyleClass().add("navigation-button");
            AnimationDude.addInOutFadeTransition(Duration.millis(200), hintBox, buttonStackPane);
            buttonBox.setAlignment(Pos.CENTER_RIGHT);
            graphics.setAlignment(Pos.CENTER_LEFT);
            graphics.setPadding(new Insets(8, 4, 4, 4));
            // Save shows only on the selected cell, so onSaveClipboardMessageChanges writes into
            // this cell's message.
            saveButton.visibleProperty().bind(selectedProperty());
            // Selects this row, copies the message into the editor, then publishes from the
            // editor, so what is sent is exactly what the editor now shows.
            publishButton.setOnAction(event -> {
                getListView().getSelectionModel().select(getIndex());
                setMessage(getItem());
                onPublish();
            });
            // Renaming changes only the message name; topic and payload stay untouched.
            editButton.setOnAction(event -> {
                TextInputDialog dialog = new TextInputDialog(getItem().getName());
                dialog.setTitle("");
                dialog.setHeaderText(resources.getString("publish.predefined.EditNameTitle"));
                dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                Optional<String> newName = dialog.showAndWait();
                if (newName.isPresent()) {
                    getItem().setName(newName.get());
                }
            });
            // Removes the message from the model's list, which the list view shares, only on OK.
            deleteButton.setOnAction(event -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setHeaderText(getItem().getName());
                alert.setContentText(resources.getString("publish.predefined.message.delete"));
                alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());

                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    mqttFXClientModel.removePreDefinedMessage(getItem());
                }
            });
            // Writes the editor state into this selected message only after the user confirms.
            saveButton.setOnAction(event -> {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setHeaderText(getItem().getName());
                alert.setContentText(resources.getString("publish.predefined.message.save"));
                alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());

                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    onSaveClipboardMessageChanges();
                }
            });
            setContentDisplay(ContentDisplay.RIGHT);
            editButton.setTooltip(new Tooltip(resources.getString("publish.predefined.tooltip.button.edit")));
            deleteButton.setTooltip(new Tooltip(resources.getString("publish.predefined.tooltip.button.delete")));
            saveButton.setTooltip(new Tooltip(resources.getString("publish.predefined.tooltip.button.save")));
            publishButton.setTooltip(new Tooltip(resources.getString("publish.predefined.tooltip.button.publish")));

            // Pressing a cell loads its message into the editor.
            setOnMousePressed(event -> {
                // empty cells carry no message
                if (getItem() != null) {
                    setMessage(getItem());
                }
            });

            // single message drag and drop to reorder
            setOnDragDetected(event -> {
                if (getItem() == null) {
                    return;
                }

                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                // Only the message id travels on the dragboard; the drop handler looks the message
                // up by it.
                content.put(DataFormat.PLAIN_TEXT, getItem().getId());
                dragboard.setContent(content);

                event.consume();
            });

            setOnDragOver(event -> {

                // Accepts only a move from a different clipboard cell carrying a string, so a cell
                // cannot be dropped onto itself.
                if (event.getGestureSource() instanceof MessageClipboardCell && event.getGestureSource() != this && event.getDragboard().hasString()) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }

                event.consume();
            });

            setOnDragEntered(event -> {

                if (event.getGestureSource() != this && event.getDragboard().hasString()) {
                    // Dims the target cell while a drag hovers over it; the exit handler restores
                    // full opacity.
                    setOpacity(0.3);
                }
            });

            setOnDragExited(event -> {

                if (event.getGestureSource() != this && event.getDragboard().hasString()) {
                    setOpacity(1);
                }
            });

            // Moves the dragged message to the target's index. With [A,B,C], dropping A on C gives
            // index 2, removal leaves [B,C], insertion gives [B,C,A]. Dropping C on A gives index
            // 0, removal leaves [A,B], insertion gives [C,A,B].
            setOnDragDropped(event -> {

                if (getItem() == null) {
                    return;
                }

                Dragboard db = event.getDragboard();
                boolean success = false;

                if (db.hasString()) {

                    ObservableList<Message> items = getListView().getItems();
                    // Ids must be unique, since the first message with the dragged id is taken.
                    final Message draggedMessage = items.stream().filter(m -> m.getId().equals(db.getString())).findFirst().get();
                    final int dropIndex = items.indexOf(getItem());
                    mqttFXClientModel.removePreDefinedMessage(draggedMessage);
                    mqttFXClientModel.addPreDefinedMessage(dropIndex, draggedMessage);
                    success = true;
                }
                event.setDropCompleted(success);

                event.consume();
            });

            // Runs on the drag source and saves the configuration whether or not the drop
            // succeeded.
            setOnDragDone(event -> {
                mqttFXAppModel.saveConfiguration();
                event.consume();
            });


        }

        @Override
        protected void updateItem(Message message, boolean empty) {
            super.updateItem(message, empty);
            if (!empty) {
                // The name is shown on the publish button, and the cell text stays null so only
                // the graphic is drawn.
                publishButton.setText(message.getName());
                setText(null);
                setGraphic(graphics);
            } else {
                setText(null);
                setGraphic(null);
            }
        }

    }

}
