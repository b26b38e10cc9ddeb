/*
 * A VBox that loads its layout from messagetile.fxml, acting as both root and controller, and
 * shows one received message. setMessage fills the topic, payload, sequence number, QoS and date
 * labels. It takes a title from the payload's first line or first 35 characters. Expanded state is
 * stored per message id in the shared ConfigurationTransferManager, so a tile given a message
 * restores that message's state. Clicking the header toggles it, and the payload font size comes
 * from the UI configuration or shrinks with the line count.
 */
package de.jensd.mqttfx.ui.cells.message;

import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.configuration.ConfigurationTransferManager;
import de.jensd.mqttfx.configuration.UIConfiguration;
import de.jensd.mqttfx.entities.Message;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class MessageTile extends VBox {

    private static final Logger LOGGER = Logger.getLogger(MessageTile.class.getName());

    @FXML
    private TextField topicLabel;
    @FXML
    private Label wildcardTopicLabel;
    @FXML
    private TextArea payloadLabel;
    @FXML
    private Label sequenceNumberLabel;
    @FXML
    private Label receivedDateLabel;
    @FXML
    private Label qosLabel;
    @FXML
    private Hyperlink copyMessageToClipboardButton;
    @FXML
    private TitledPane messageTitledPane;
    @FXML
    private Parent colorIndicator;
    @FXML
    private HBox titleHeaderBox;

    /**
     * Taken from the shared ConfigurationTransferManager in init; read on each setMessage for font
     * settings.
     */
    private UIConfiguration uiConfiguration;
    private ConfigurationTransferManager configurationTransferManager;
    private Tooltip receivedDateLabelTooltip;
    /**
     * Null until setMessage is called; the expansion listener and clipboard copy check for it.
     */
    private Message message;

    public MessageTile() {
        super();
        init();
    }

    private void init() {
        // With root and controller set to this, load injects the @FXML fields. init dereferences
        // them afterwards, so loading must come first.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("messagetile.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.setResources(AppResources.RESOURCE_BUNDLE);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        qosLabel.setVisible(true);

        configurationTransferManager = ConfigurationTransferManager.get();
        uiConfiguration = configurationTransferManager.getUiConfiguration();
        copyMessageToClipboardButton.setOnAction((ActionEvent event) -> onCopyMessageToClipboard());
        // Records expand/collapse by message id. It also fires when setMessage applies the stored
        // state, which only writes the same state back.
        messageTitledPane.expandedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (message != null) {
                if (newValue) {
                    configurationTransferManager.addExpandedMessage(message.getId());
                } else {
                    configurationTransferManager.removeExpandedMessage(message.getId());
                }
            }
        });
        // Clicking the header toggles expansion only for collapsible tiles, which are multi-line
        // payloads or single lines over 40 characters.
        titleHeaderBox.setOnMouseClicked((MouseEvent event) -> {
            if (messageTitledPane.isCollapsible()) {
                messageTitledPane.setExpanded(!messageTitledPane.isExpanded());
            }
        });

        receivedDateLabelTooltip = new Tooltip();
        receivedDateLabel.setTooltip(receivedDateLabelTooltip);
    }

    public void setMessage(Message message) {
        this.message = message;
        wildcardTopicLabel.setText("");
        payloadLabel.setText("");
        sequenceNumberLabel.setText("");
        qosLabel.setText("");

        // obtain payload string for title
        if (message.getPayloadAsString().contains("\n") || message.getPayloadAsString().contains("\r") || message.getPayloadAsString().contains("\r\n")) {
            String[] lines = message.getPayloadAsString().split("\n");
            // A payload made only of newlines, such as "\n\n", splits into an empty array, so the
            // title keeps its previous text.
            if (lines.length > 0) {
                String title = lines[0].replaceAll("\r\n|\r|\n", "") + "...";
                messageTitledPane.setText(title);
            }
            messageTitledPane.setCollapsible(true);
        } else {
            // A 50-character line is shown as its first 35 characters plus "...". A line of 40
            // characters or fewer is shown whole and cannot be collapsed.
            if (message.getPayloadAsString().length() > 40) {
                String title = message.getPayloadAsString().substring(0, 35) + "...";
                messageTitledPane.setText(title);
                messageTitledPane.setCollapsible(true);
            } else {
                messageTitledPane.setCollapsible(false);
                messageTitledPane.setText(message.getPayloadAsString());
            }
        }
        // Restores this message's stored expansion state, collapsed if none is stored.
        messageTitledPane.setExpanded(configurationTransferManager.isMessageExpanded(message.getId()));

        // The dynamic size, when enabled, replaces the configured one entirely.
        double size = uiConfiguration.getMessageBodyFontSize();
        if (uiConfiguration.isDynamicMessageBodyFontSize()) {
            size = getDynamicSize(message.getPayloadAsString());
        }
        topicLabel.setText(message.getTopic().getName());
        if (message.hasWildcardTopic()) {
            wildcardTopicLabel.setText(message.getWildcardTopic().getName());
        }
        // The size is applied in em units, relative to the inherited font size.
        payloadLabel.setStyle("-fx-font-size:" + size + "em;");
        payloadLabel.setText(message.getPayloadAsString());
        sequenceNumberLabel.setText(String.valueOf(message.getSequenceNo()));
        qosLabel.setText(String.format("QoS %d", message.getQos()));
        receivedDateLabelTooltip.setText(message.getReceivedDateTimeFormatted() + " - QoS " + String.valueOf(message.getQos()));
        receivedDateLabel.setText(message.getReceivedDateTimeFormatted());

        // Defines looked-up CSS colors on the indicator and on the tile itself. Styles on these
        // nodes and their children that refer to these names take the message's color.
        colorIndicator.setStyle(String.format("-INDICATOR-COLOR: %s", message.getColor()));
        setStyle(String.format("-MESSAGE-COLOR: %s", message.getColor()));
    }

    /**
     * Starts at 1.0 em and subtracts 0.01 per line, with a floor of 0.6. Five lines give 0.95 em;
     * 40 lines give 0.6, and 50 lines would give 0.5, raised to 0.6.
     */
    private double getDynamicSize(String payload) {
        String[] lines = payload.split("\r\n|\r|\n");
        double emSize = 1.0 - lines.length * 0.01;
        emSize = emSize < 0.6 ? 0.6 : emSize;
        return emSize;
    }

    /**
     * events handling
     */
    public void onCopyMessageToClipboard() {
        // Copies only the payload text, not the topic or metadata.
        if (message != null) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(message.getPayloadAsString());
            clipboard.setContent(content);
        }
    }

}
