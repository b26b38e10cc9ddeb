/*
 * Shows one subscribed topic as a tile laid out by topictile.fxml, with the tile acting as both
 * root and controller. setTopic binds a Topic and fills the labels, colour picker and mute toggle
 * from it. After that, the toggle and picker write their changes back into that Topic. Unsubscribe
 * goes through the client model, and the dump action writes each stored message to its own file in
 * a directory the user picks.
 */
package de.jensd.mqttfx.ui.cells.topic;

import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.util.MessagesDumpUtil;
import de.jensd.shichimifx.utils.AnimationDude;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class TopicTile extends VBox {

    private final static Logger LOGGER = Logger.getLogger(TopicTile.class.getName());
    @FXML
    private ResourceBundle resources;
    @FXML
    private Parent colorIndicator;
    @FXML
    private Label topicNameLabel;
    @FXML
    private ColorPicker topicColorPicker;
    @FXML
    private HBox colorPickerBox;
    @FXML
    private Label messagesCountLabel;
    @FXML
    private ToggleButton muteTopicToggle;

    private Topic topic;
    private final MqttFXAppModel mqttFXAppModel;
    private final MqttFXClientModel mqttFXClientModel;
    private MessagesDumpUtil messagesDumpUtil;

    public TopicTile(MqttFXAppModel mqttFXAppModel, MqttFXClientModel mqttFXClientModel) {
        this.mqttFXAppModel = mqttFXAppModel;
        this.mqttFXClientModel = mqttFXClientModel;
        init();
    }

    private void init() {
        // Root and controller must be set before load(), which injects the @FXML fields the
        // listeners below use; an IOException is only logged, not rethrown.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("topictile.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        fxmlLoader.setResources(AppResources.RESOURCE_BUNDLE);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        this.messagesDumpUtil = new MessagesDumpUtil();
        // Selecting the mute toggle disables the topic and dims the tile; the colour picker stores
        // each new colour in the topic as a #RRGGBB string.
        muteTopicToggle.selectedProperty().addListener((observable, oldValue, newValue) -> setTopicEnabled(!newValue));
        topicColorPicker.valueProperty().addListener((observable, oldValue, newValue) -> topic.setColor(toRGBCode(newValue)));
        AnimationDude.addInOutFadeTransition(Duration.millis(200), colorPickerBox, this);
    }

    @FXML
    public void onUnsubscribe() {
        mqttFXClientModel.unsubscripe(topic);
    }

    /**
     * Enabled topics show at full opacity, muted ones at 0.2.
     */
    private void setTopicEnabled(boolean value) {
        topic.setEnabled(value);
        if (value) {
            this.setOpacity(1.0);
        } else {
            this.setOpacity(0.2);
        }
    }

    public void setTopic(Topic topic) {
        // The topic is assigned first because the setValue and setSelected calls below fire the
        // listeners from init, which write into this.topic.
        this.topic = topic;
        setTopicEnabled(topic.isEnabled());
        colorIndicator.setStyle(getColorStyleForTopic(topic));
        topicColorPicker.setValue(Color.web(topic.getColor()));
        topicNameLabel.setText(topic.getName());
        muteTopicToggle.setSelected(!topic.isEnabled());
        messagesCountLabel.setText(String.valueOf(topic.getMessages().getTroughput()));
    }

    private String getColorStyleForTopic(Topic topic) {
        // For colour #FF7F00 this yields "-INDICATOR-COLOR: #FF7F00", a CSS looked-up colour set
        // on the indicator node.
        return String.format("-INDICATOR-COLOR: %s", topic.getColor());
    }

    /**
     * Scales each channel from 0..1 to 0..255 and truncates, so Color(1.0, 0.5, 0.0) gives 255,
     * 127, 0 and the string #FF7F00; opacity is dropped.
     */
    private String toRGBCode(Color color) {
        return String.format("#%02X%02X%02X", (int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255));
    }

    @FXML
    public void onDumpMessages() {
        LOGGER.log(Level.INFO, "onDumpMessages(): attempt to dump messages for topic: {0}", topic.getName());

        // The dialog title comes from the bundle injected by the FXML loader; the returned
        // directory receives every file of this dump.
        File dumpDirectory = messagesDumpUtil.showDirectoryDialog(mqttFXAppModel, resources.getString("message.details.filechooser.title.SavePayload"), getScene().getWindow());
        // Files are written from a copy, so the loop runs over the messages present at this point
        // rather than over the live list.
        List<Message> copyOfMessagesList = new ArrayList<>(topic.getMessages());
        copyOfMessagesList.forEach(m -> {
            // One file per message, named after its received time with spaces replaced by
            // underscores, and its sequence number, so messages of the same millisecond keep
            // their own files.
            String fileName = String.format("%s/%s_%d.bin", dumpDirectory.getAbsolutePath(), m.getReceivedDateTimeFormatted().replace(' ', '_'), m.getSequenceNo());
            LOGGER.info("EXPORTING: " + fileName);
            messagesDumpUtil.saveAsRaw(m, new File(fileName));
        });
        LOGGER.info("onDumpMessages(): finished. " + copyOfMessagesList.size() + "messages payload dumped.");
    }

}
