package de.jensd.mqttfx.ui.exportprofiles;

import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.entities.ConnectionProfileNameComparator;
import de.jensd.mqttfx.exchange.AppDataExchangeUtil;
import de.jensd.mqttfx.exchange.ConnectionProfilesExchangeResult;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.Stages;
import de.jensd.mqttfx.ui.cells.ConnectionProfileComboBoxCell;
import de.jensd.mqttfx.util.IOUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.VBox;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the connection profiles export assistant. Writes the profiles selected in the
 * list to a file and shows the file actually written, which is a timestamped one when the file
 * exists and overwrite is off.
 */
public class ExportProfilesAssistantController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportProfilesAssistantController.class.getName());

    @FXML
    private ResourceBundle resources;
    @FXML
    private VBox rootPane;
    @FXML
    private ListView<ConnectionProfile> connectionProfilesListView;
    @FXML
    private CheckBox overwriteCheckBox;
    @FXML
    private Label messageLabel;
    @FXML
    private Button exportButton;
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
        // The SortedList wraps the application's profile list, so the list view follows profiles
        // added or removed later, ordered by name.
        connectionProfilesListView.setItems(new SortedList<>(appModel.getConnectionProfiles(), new ConnectionProfileNameComparator()));
        connectionProfilesListView.setCellFactory(listView -> new ConnectionProfileComboBoxCell());
        connectionProfilesListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Export stays disabled until at least one profile is selected, so the button never
        // exports an empty selection.
        exportButton.disableProperty().bind(Bindings.isEmpty(connectionProfilesListView.getSelectionModel().getSelectedItems()));
    }

    @FXML
    public void onExport() {
        // Cancelling the chooser gives an empty Optional; then nothing is written and the
        // remembered directory stays.
        Optional<File> selectedFile = IOUtil.selectSaveLocation(resources.getString("exportassistant.profiles.filechooser.title"),
                rootPane.getScene().getWindow(),
                IOUtil.existingDirectoryOrHome(appModel.getLastChoosenDirectory()));
        if (selectedFile.isPresent()) {
            // The chosen file's folder is remembered and offered as the start directory next time.
            appModel.setLastChoosenDirectory(selectedFile.get().getParent());
            export(selectedFile.get().toPath());
        }
    }

    /**
     * Writes the selected profiles and shows the file name, or the failure, in the window.
     */
    public void export(Path exportFile) {
        try {
            ConnectionProfilesExchangeResult result = appDataExchangeUtil.saveConnectionProfile(
                    new ArrayList<>(connectionProfilesListView.getSelectionModel().getSelectedItems()),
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
        stages.get().hideExportProfilesAssistant();
    }
}
