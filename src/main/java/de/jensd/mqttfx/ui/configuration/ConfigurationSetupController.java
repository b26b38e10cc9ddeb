/*
 * Controls the setup view shown for a configuration problem. initialize fills the labels from the
 * resource bundle and the injected ConfigurationManager, and switches to a not-found message when
 * the config file does not exist. The user then picks an option. ok writes a default configuration
 * to that file when "create new" is chosen, then ends the application. The config file link opens
 * the file in the desktop's default application.
 */
package de.jensd.mqttfx.ui.configuration;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.mqttfx.configuration.ConfigurationManager;
import de.jensd.mqttfx.configuration.JAXBConfigurationHandler;
import de.jensd.shichimifx.dialog.Dialogs;

import java.awt.Desktop;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

public class ConfigurationSetupController extends VBox {

    @FXML
    private ResourceBundle resources;

    @FXML
    private RadioButton createNewRadioButton;

    @FXML
    private ToggleGroup optionsGroup;

    @SuppressWarnings("unused")
    @FXML
    private RadioButton closeRadioButton;

    @FXML
    private Button okButton;

    @FXML
    private Hyperlink configFileLink;

    @FXML
    private Label iconLabel;

    @FXML
    private Label titleLabel;

    @FXML
    private Label messageLabel;

    @Inject
    private ConfigurationManager configurationManager;

    @FXML
    public void initialize() {
        GlyphsFactory gf = FontAwesomeIconFactory.get();
        gf.setIcon(iconLabel, FontAwesomeIcon.FROWN_ALT, "4em");
        // OK stays disabled until the first change of selection in the options group; the listener
        // never disables it again.
        okButton.setDisable(true);
        optionsGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            okButton.setDisable(false);
        });

        // Reading configurationManager here requires it to be injected by the time FXML calls
        // initialize.
        configFileLink.setText(configurationManager.getConfigFile().getAbsolutePath());

        // With no file on disk, the title, message and a larger warning icon replace the defaults,
        // and the link is hidden because openConfigFile would do nothing for a missing file.
        if (!configurationManager.getConfigFile().exists()) {
            titleLabel.setText(resources.getString("configurationissues.title.configurationNotFound"));
            messageLabel.setText(resources.getString("configurationissues.msg.configurationNotFound"));
            gf.setIcon(iconLabel, FontAwesomeIcon.EXCLAMATION_TRIANGLE, "6em");
            configFileLink.setVisible(false);
        }
    }

    @FXML
    public void ok() {
        // Only the create-new choice writes a file; any other selection, such as closeRadioButton,
        // goes straight to exit.
        if (optionsGroup.getSelectedToggle().equals(createNewRadioButton)) {
            createNewConfiguration();
        }
        closeAndExit();
    }

    @FXML
    public void createNewConfiguration() {
        // Saves the manager's default configuration through JAXB to the same path that
        // configFileLink displays.
        new JAXBConfigurationHandler().save(configurationManager.createDefaultConfiguration(), configurationManager.getConfigFile());
    }

    @FXML
    public void openConfigFile() {
        // Opens the file with the system's default application only if it exists; errors are shown
        // in a dialog. The desktop is called off the FX thread: on it, the call can block the GTK
        // loop that JavaFX runs on, and the whole program with it.
        if (configurationManager.getConfigFile().exists()) {
            CompletableFuture.runAsync(() -> {
                try {
                    Desktop.getDesktop().open(configurationManager.getConfigFile());
                } catch (IOException | UnsupportedOperationException ex) {
                    Dialogs.showException(ex);
                }
            });
        }
    }

    @FXML
    public void closeAndExit() {
        // Ends the JavaFX application; ok calls this after any choice, including after a new
        // configuration has been written.
        Platform.exit();
    }

}
