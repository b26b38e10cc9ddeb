package de.jensd.mqttfx.ui.importprofiles;

import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.exchange.AppDataExchangeUtil;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.Stages;
import de.jensd.mqttfx.ui.cells.ConnectionProfileComboBoxCell;
import de.jensd.mqttfx.util.IOUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the connection profiles import assistant. Lists the profiles found in the chosen
 * file; Import adds them all to the application's connection profiles, saves the configuration
 * and closes the window.
 */
public class ImportProfilesAssistantController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportProfilesAssistantController.class.getName());

    @FXML
    private ResourceBundle resources;
    @FXML
    private VBox rootPane;
    @FXML
    private TextField importFileTextField;
    @FXML
    private ListView<ConnectionProfile> connectionProfilesListView;
    @FXML
    private Label messageLabel;
    @FXML
    private Button importButton;
    @Inject
    private MqttFXAppModel appModel;
    @Inject
    private AppDataExchangeUtil appDataExchangeUtil;
    // Stages creates this view, and so this controller, while it is being injected itself; a
    // Provider defers the lookup to the first use, when Stages is complete.
    @Inject
    private Provider<Stages> stages;

    @FXML
    public void initialize() {
        connectionProfilesListView.setCellFactory(listView -> new ConnectionProfileComboBoxCell());
        // Import is enabled only while profiles are listed; every reset and every failed or empty
        // load leaves it disabled.
        importButton.disableProperty().bind(Bindings.isEmpty(connectionProfilesListView.getItems()));
        // Starts with an empty form, so Import is disabled until a file is loaded.
        reset();
    }

    @FXML
    public void onSelectFile() {
        Optional<File> selectedFile = IOUtil.selectOpenLocation(resources.getString("importassistant.profiles.filechooser.title"),
                rootPane.getScene().getWindow(),
                IOUtil.existingDirectoryOrHome(appModel.getLastChoosenDirectory()));
        if (selectedFile.isPresent()) {
            appModel.setLastChoosenDirectory(selectedFile.get().getParent());
            load(selectedFile.get().toPath());
        }
    }

    /**
     * Reads the file and lists its profiles. A read or parse failure is shown in the window.
     */
    public void load(Path importFile) {
        // Cleared first so that a failed load never leaves profiles of an earlier file listed for
        // import.
        reset();
        importFileTextField.setText(importFile.toString());
        List<ConnectionProfile> profiles;
        try {
            profiles = appDataExchangeUtil.loadConnectionProfile(importFile).getConnectionProfileExchange().getConnectionProfiles();
        } catch (Exception ex) {
            LOGGER.error("load(): cannot read " + importFile, ex);
            messageLabel.setText(resources.getString("importassistant.message.ReadError") + " " + ex.getMessage());
            // The list stays empty after the reset, so Import remains disabled for an unreadable
            // file.
            return;
        }
        // A readable file without profiles gets a message; the empty list keeps Import disabled.
        if (profiles.isEmpty()) {
            messageLabel.setText(resources.getString("importassistant.profiles.message.NoProfiles"));
        }
        connectionProfilesListView.getItems().setAll(profiles);
    }

    @FXML
    public void onImport() {
        // Added one by one: one addAll of several profiles reaches the sorted profiles combo as a
        // change with several ranges, after which the combo selects another profile.
        connectionProfilesListView.getItems().forEach(appModel.getConnectionProfiles()::add);
        // Saved only after all profiles are added, so the stored configuration holds the whole
        // import.
        appModel.saveConfiguration();
        // Reset before hiding so a reopened window starts without the previous file and list.
        reset();
        stages.get().hideImportProfilesAssistant();
    }

    @FXML
    public void onCancel() {
        // Nothing is added; the form is cleared so a reopened window starts empty.
        reset();
        stages.get().hideImportProfilesAssistant();
    }

    private void reset() {
        importFileTextField.setText("");
        connectionProfilesListView.getItems().clear();
        messageLabel.setText("");
    }
}
