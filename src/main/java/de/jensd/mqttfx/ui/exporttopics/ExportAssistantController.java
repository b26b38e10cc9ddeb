package de.jensd.mqttfx.ui.exporttopics;

import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.exchange.AppDataExchangeUtil;
import de.jensd.mqttfx.exchange.TopicsExchangeResult;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the topics export assistant. Writes the chosen parts of the current connection
 * profile (publish topics, subscribe topics, predefined messages) to a file and shows the file
 * actually written, which is a timestamped one when the file exists and overwrite is off.
 */
public class ExportAssistantController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportAssistantController.class.getName());

    @FXML
    private ResourceBundle resources;
    @FXML
    private VBox rootPane;
    @FXML
    private Label profileNameLabel;
    @FXML
    private CheckBox publishTopicsCheckBox;
    @FXML
    private CheckBox subscribeTopicsCheckBox;
    @FXML
    private CheckBox clipboardMessagesCheckBox;
    @FXML
    private CheckBox overwriteCheckBox;
    @FXML
    private Label messageLabel;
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

    @FXML
    public void initialize() {
        // Re-evaluated whenever the client model's profile changes; without a profile the label is
        // empty instead of failing on null.
        profileNameLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            ConnectionProfile profile = clientModel.getConnectionProfile();
            return profile == null ? "" : profile.getProfileName();
        }, clientModel.connectionProfileProperty()));
    }

    @FXML
    public void onExport() {
        // Cancelling the chooser gives an empty Optional; then nothing is written and the
        // remembered directory stays.
        Optional<File> selectedFile = IOUtil.selectSaveLocation(resources.getString("exportassistant.filechooser.title.SelectExportFile"),
                rootPane.getScene().getWindow(),
                IOUtil.existingDirectoryOrHome(appModel.getLastChoosenDirectory()));
        if (selectedFile.isPresent()) {
            // The chosen file's folder is remembered and offered as the start directory next time.
            appModel.setLastChoosenDirectory(selectedFile.get().getParent());
            export(selectedFile.get().toPath());
        }
    }

    /**
     * Writes the file and shows its name, or the failure, in the window.
     */
    public void export(Path exportFile) {
        try {
            // Each check box decides independently whether its part of the profile goes into the
            // file.
            TopicsExchangeResult result = appDataExchangeUtil.save(clientModel,
                    publishTopicsCheckBox.isSelected(),
                    subscribeTopicsCheckBox.isSelected(),
                    clipboardMessagesCheckBox.isSelected(),
                    exportFile,
                    overwriteCheckBox.isSelected());
            // The result's file is shown rather than exportFile, since it can differ when the file
            // exists and overwrite is off.
            messageLabel.setText(resources.getString("exportassistant.message.Exported") + " " + result.getExchangeFile().getAbsolutePath());
        } catch (Exception ex) {
            LOGGER.error("export(): cannot write " + exportFile, ex);
            messageLabel.setText(resources.getString("exportassistant.message.WriteError") + " " + ex.getMessage());
        }
    }

    @FXML
    public void onClose() {
        // Cleared so the next opening of the window does not show the previous result.
        messageLabel.setText("");
        stages.get().hideExportAssistant();
    }
}
