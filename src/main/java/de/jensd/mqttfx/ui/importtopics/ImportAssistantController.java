/*
 * Drives the topics import window in two steps. onSelectFile lets the user choose a file, and load
 * reads it into topicsExchange, shows a count per kind and enables Import only when the file has
 * content. onImport converts each entry through AppDataExchangeUtil, adds it to the client model
 * and saves the configuration. reset clears the held content and every field and disables Import;
 * it runs at initialize, at the start of each load and before Import or Cancel hide the window.
 */
package de.jensd.mqttfx.ui.importtopics;

import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.exchange.AppDataExchangeUtil;
import de.jensd.mqttfx.exchange.TopicsExchange;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.ui.Stages;
import de.jensd.mqttfx.util.IOUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the topics import assistant. A chosen file is loaded and its content counted;
 * Import adds the topics and predefined messages to the current connection profile of the client
 * model, saves the configuration and closes the window.
 */
public class ImportAssistantController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportAssistantController.class.getName());

    @FXML
    private ResourceBundle resources;
    @FXML
    private VBox rootPane;
    @FXML
    private Label profileNameLabel;
    @FXML
    private TextField importFileTextField;
    @FXML
    private Label publishTopicsCountLabel;
    @FXML
    private Label subscribeTopicsCountLabel;
    @FXML
    private Label clipboardMessagesCountLabel;
    @FXML
    private Label messageLabel;
    @FXML
    private Button importButton;
    @Inject
    private MqttFXAppModel appModel;
    @Inject
    private MqttFXClientModel clientModel;
    @Inject
    private AppDataExchangeUtil appDataExchangeUtil;
    // Stages creates this view, and so this controller, while it is being injected itself; a
    // Provider defers the lookup to the first use, when Stages is complete.
    @Inject
    private Provider<Stages> stages;

    /**
     * Content of the last file read; null after reset or a failed read. onImport dereferences it,
     * so Import must stay disabled until load has stored content.
     */
    private TopicsExchange topicsExchange;

    @FXML
    public void initialize() {
        // Recomputed whenever the client model's connection profile changes; with no profile the
        // label is empty.
        profileNameLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            ConnectionProfile profile = clientModel.getConnectionProfile();
            return profile == null ? "" : profile.getProfileName();
        }, clientModel.connectionProfileProperty()));
        // Starts with empty fields and Import disabled until a file with content is loaded.
        reset();
    }

    @FXML
    public void onSelectFile() {
        Optional<File> selectedFile = IOUtil.selectOpenLocation(resources.getString("importassistant.filechooser.title.SelectImportFile"),
                rootPane.getScene().getWindow(),
                IOUtil.existingDirectoryOrHome(appModel.getLastChoosenDirectory()));
        if (selectedFile.isPresent()) {
            // Remembers the folder so the next file chooser opens there.
            appModel.setLastChoosenDirectory(selectedFile.get().getParent());
            load(selectedFile.get().toPath());
        }
    }

    /**
     * Reads the file and shows what it holds. A read or parse failure is shown in the window.
     */
    public void load(Path importFile) {
        // Clearing first means a failed read shows no counts or content left from an earlier file.
        reset();
        importFileTextField.setText(importFile.toString());
        try {
            topicsExchange = appDataExchangeUtil.load(importFile).getTopicsExchange();
        } catch (Exception ex) {
            LOGGER.error("load(): cannot read " + importFile, ex);
            messageLabel.setText(resources.getString("importassistant.message.ReadError") + " " + ex.getMessage());
            // Import stays disabled here, as reset left it.
            return;
        }
        // Shows each count as plain text, e.g. a file with 3 publish topics shows "3".
        publishTopicsCountLabel.setText(String.valueOf(topicsExchange.publishTopicsCount()));
        subscribeTopicsCountLabel.setText(String.valueOf(topicsExchange.subscribeTopicsCount()));
        clipboardMessagesCountLabel.setText(String.valueOf(topicsExchange.clipboardMessagesCount()));
        if (topicsExchange.hasNoContent()) {
            messageLabel.setText(resources.getString("importassistant.message.NoContent"));
        }
        // Import is enabled only when at least one kind has content.
        importButton.setDisable(topicsExchange.hasNoContent());
    }

    @FXML
    public void onImport() {
        // Each exchange entry is converted to the client model's type before it is added:
        // subscribe topics, then publish topics, then predefined messages.
        topicsExchange.getSubscribeTopics().forEach(t -> clientModel.addRecentSubscriptionTopic(appDataExchangeUtil.subscribeTopicToTopic(t)));
        topicsExchange.getPublishTopics().forEach(t -> clientModel.addRecentPublishTopic(appDataExchangeUtil.publishTopicToTopic(t)));
        topicsExchange.getClipboardMessages().forEach(m -> clientModel.addPreDefinedMessage(appDataExchangeUtil.clipboardMessageToMessage(m)));
        appModel.saveConfiguration();
        // Clearing before hiding drops the imported content, so reopening the window shows an
        // empty form.
        reset();
        stages.get().hideImportAssistant();
    }

    @FXML
    public void onCancel() {
        reset();
        stages.get().hideImportAssistant();
    }

    private void reset() {
        // Dropping the content means onImport cannot reuse a previous file's data.
        topicsExchange = null;
        importFileTextField.setText("");
        publishTopicsCountLabel.setText("");
        subscribeTopicsCountLabel.setText("");
        clipboardMessagesCountLabel.setText("");
        messageLabel.setText("");
        importButton.setDisable(true);
    }
}
