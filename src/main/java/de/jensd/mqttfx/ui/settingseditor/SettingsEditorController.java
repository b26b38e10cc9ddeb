/*
 * Backs a settings dialog whose controls are bound straight to the shared application model, so
 * each edit is written to the model as it is made. initialize wires checkboxes, radio buttons, a
 * font-size slider and numeric text fields to model properties. It keeps the theme radio buttons
 * and the model's style in step through listeners running in both directions. The button handlers
 * choose, create or open a custom CSS file, reset the font size, clear message history or close
 * the window. The injected models must be set before initialize runs, because it dereferences
 * appModel at once.
 */
package de.jensd.mqttfx.ui.settingseditor;

import de.jensd.mqttfx.configuration.AppInfo;
import de.jensd.mqttfx.configuration.OS;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.ui.theme.Style;
import de.jensd.mqttfx.ui.theme.ThemeManager;
import de.jensd.mqttfx.util.IOUtil;
import de.jensd.mqttfx.util.JavaFXUtil;
import de.jensd.shichimifx.dialog.Dialogs;
import de.jensd.shichimifx.utils.Desktop;
import de.jensd.shichimifx.utils.Shell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsEditorController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsEditorController.class.getName());

    @FXML
    private ResourceBundle resources;
    @FXML
    private VBox rootPane;
    @FXML
    private TitledPane dynamicMessageFontSizeTitledPane;
    @FXML
    private Label fixedMessageFontSizePreviewLabel;
    @FXML
    private Slider fixedMessageFontSizeSlider;
    @FXML
    private RadioButton dynamicMessageFontSizeRadioButton;
    @FXML
    private RadioButton fixedMessageFontSizeRadioButton;
    @FXML
    private RadioButton useDefaultEditorRadioButton;
    @FXML
    private RadioButton useCustomScriptEditorRadioButton;
    @FXML
    private TitledPane fixedMessageFontSizeTitledPane;
    @FXML
    private TitledPane customScriptEditorTitledPane;
    @FXML
    private TextField customScriptEditorCommandTextField;
    @FXML
    private CheckBox detachedTabsAlwaysOnTopCheckBox;
    @FXML
    private CheckBox checkForUpdateOnAppCheckBox;
    @FXML
    private CheckBox sysTopicsSubscriptionsEnabledCheckBox;
    @FXML
    private CheckBox clearMessageBufferOnDisconnectCheckBox;
    @FXML
    private CheckBox clearMessageBufferOnUnsubscribeCheckBox;
    @FXML
    private TextField loggingConsoleMaxCharsTextField;
    @FXML
    private TextField scriptingConsoleMaxCharsTextField;
    @FXML
    private TextField receivedMessagesBufferSizeTextField;
    @FXML
    private TextField topicMessagesBufferSizeTextField;
    @FXML
    private TitledPane lightThemeTitledPane;
    @FXML
    private TitledPane darkThemeTitledPane;
    @FXML
    private TitledPane customThemeTitledPane;
    @FXML
    private RadioButton lightThemeRadioButton;
    @FXML
    private RadioButton darkThemeRadioButton;
    @FXML
    private RadioButton customThemeRadioButton;
    @FXML
    private ToggleGroup themeSelectionGroup;
    @FXML
    private TextField customStyleCssFileTextField;
    @FXML
    private Button editCustomCssButton;
    /**
     * Holds every setting this dialog edits; it must be injected before the FXML loader calls
     * initialize.
     */
    @Inject
    private MqttFXAppModel appModel;
    /**
     * Used by onClearMessagesHistory and nowhere else in this controller.
     */
    @Inject
    private MqttFXClientModel clientModel;

    @FXML
    public void initialize() {

        detachedTabsAlwaysOnTopCheckBox.selectedProperty().bindBidirectional(appModel.detachedTabsAlwaysOnTopProperty());

        // Pairs each option's titled pane with the radio button that selects that option.
        JavaFXUtil.get().expandWhileSelected(dynamicMessageFontSizeTitledPane, dynamicMessageFontSizeRadioButton);
        JavaFXUtil.get().expandWhileSelected(fixedMessageFontSizeTitledPane, fixedMessageFontSizeRadioButton);
        JavaFXUtil.get().expandWhileSelected(customScriptEditorTitledPane, useCustomScriptEditorRadioButton);

        // The model keeps a single flag for dynamic versus fixed size. So only the dynamic button
        // is bound, and the fixed button is set once to the opposite value so that one of the pair
        // starts selected.
        dynamicMessageFontSizeRadioButton.selectedProperty().bindBidirectional(appModel.dynamicMessageBodyFontSizeProperty());
        fixedMessageFontSizeRadioButton.setSelected(!appModel.isDynamicMessageBodyFontSize());
        fixedMessageFontSizeSlider.valueProperty().bindBidirectional(appModel.messageBodyFontSizeProperty());

        useCustomScriptEditorRadioButton.selectedProperty().bindBidirectional(appModel.useCustomScriptEditorProperty());
        // Same single-flag pattern as the font-size pair: custom editor is bound and default
        // editor starts as its negation.
        useDefaultEditorRadioButton.setSelected(!appModel.isUseCustomScriptEditor());
        customScriptEditorCommandTextField.textProperty().bindBidirectional(appModel.customScriptEditorCommandProperty());

        // Pushes the model's font size back into the slider whenever the model value changes.
        appModel.messageBodyFontSizeProperty().addListener((observable, oldValue, newValue)
                -> fixedMessageFontSizeSlider.setValue(appModel.getMessageBodyFontSize()));

        // Scales the preview text relative to its inherited font size; a slider value of 1.5
        // yields the style "-fx-font-size:1.5em;".
        fixedMessageFontSizeSlider.valueProperty().addListener((observable, oldValue, newValue)
                -> fixedMessageFontSizePreviewLabel.setStyle("-fx-font-size:" + newValue.doubleValue() + "em;"));

        checkForUpdateOnAppCheckBox.selectedProperty().bindBidirectional(appModel.checkForUpdatesOnAppStartProperty());

        sysTopicsSubscriptionsEnabledCheckBox.selectedProperty().bindBidirectional(appModel.sysTopicsSubscritionsEnabledProperty());

        clearMessageBufferOnDisconnectCheckBox.selectedProperty().bindBidirectional(appModel.clearMessageBufferOnDisconnectProperty());
        clearMessageBufferOnUnsubscribeCheckBox.selectedProperty().bindBidirectional(appModel.clearMessageBufferOnUnsubscribeProperty());

        // Pattern "#" prints whole numbers without grouping or decimals, so 10000 shows as
        // "10000". parseIntegerOnly stops parsing at the decimal point, so typing "250.7" stores
        // 250.
        NumberFormat format = new DecimalFormat("#");
        format.setParseIntegerOnly(true);
        StringConverter<Number> converter = new NumberStringConverter(format);
        // One converter serves all four numeric fields, so they share the same integer formatting
        // and parsing.
        loggingConsoleMaxCharsTextField.textProperty().bindBidirectional(appModel.loggingConsoleMaxCharsProperty(), converter);
        scriptingConsoleMaxCharsTextField.textProperty().bindBidirectional(appModel.scriptingConsoleMaxCharsProperty(), converter);
        receivedMessagesBufferSizeTextField.textProperty().bindBidirectional(appModel.receivedMessagesBufferSizeProperty(), converter);
        topicMessagesBufferSizeTextField.textProperty().bindBidirectional(appModel.topicMessagesBufferSizeProperty(), converter);

        JavaFXUtil.get().expandWhileSelected(lightThemeTitledPane, lightThemeRadioButton);
        JavaFXUtil.get().expandWhileSelected(darkThemeTitledPane, darkThemeRadioButton);
        JavaFXUtil.get().expandWhileSelected(customThemeTitledPane, customThemeRadioButton);

        JavaFXUtil.get().expandWhileSelected(lightThemeTitledPane, lightThemeRadioButton);
        JavaFXUtil.get().expandWhileSelected(darkThemeTitledPane, darkThemeRadioButton);
        JavaFXUtil.get().expandWhileSelected(customThemeTitledPane, customThemeRadioButton);

        // Each theme button carries its Style as user data. That lets one shared listener read the
        // chosen style from the group's selected toggle without checking which button fired.
        customThemeRadioButton.setUserData(Style.CUSTOM);
        lightThemeRadioButton.setUserData(Style.LIGHT);
        darkThemeRadioButton.setUserData(Style.DARK);

        // Runs on every selected-state change of any of the three theme buttons and writes the
        // group's currently selected style into the model.
        ChangeListener<Boolean> themeSelectionChangeListener = (observable, oldValue, newValue)
                -> appModel.setStyle((Style) themeSelectionGroup.getSelectedToggle().getUserData());
        lightThemeRadioButton.selectedProperty().addListener(themeSelectionChangeListener);
        darkThemeRadioButton.selectedProperty().addListener(themeSelectionChangeListener);
        customThemeRadioButton.selectedProperty().addListener(themeSelectionChangeListener);

        // Model-to-button direction: later style changes made elsewhere move the selection. The
        // direct call that follows sets the initial button, because a change listener does not
        // fire for the value already present.
        appModel.styleProperty().addListener((observable, oldValue, newValue)
                -> handleSelectedStyle());
        handleSelectedStyle();

        customStyleCssFileTextField.textProperty().bindBidirectional(appModel.customStyleCssFileProperty());
        // The edit button stays disabled while the CSS path is empty. Since the text is bound to
        // the model, choosing a file through onSelectCustomCssFilePath enables it.
        editCustomCssButton.disableProperty().bind(customStyleCssFileTextField.textProperty().isEmpty());
    }

    /**
     * Maps the model's style onto the matching radio button; any style other than LIGHT, DARK or
     * CUSTOM falls back to the light button.
     */
    private void handleSelectedStyle() {
        switch (appModel.getStyle()) {
            case LIGHT:
                themeSelectionGroup.selectToggle(lightThemeRadioButton);
                break;
            case DARK:
                themeSelectionGroup.selectToggle(darkThemeRadioButton);
                break;
            case CUSTOM:
                themeSelectionGroup.selectToggle(customThemeRadioButton);
                break;
            default:
                themeSelectionGroup.selectToggle(lightThemeRadioButton);
        }
    }

    @FXML
    public void onSelectCustomCssFilePath() {
        LOGGER.info("onSelectCustomCssFilePath(): Attempt to select customCssFilePath.");
        // Starts the chooser in the last directory used and falls back to the user's home if that
        // path is gone. With NOFOLLOW_LINKS, a symbolic link counts as present even when its
        // target is missing.
        Path initialPath = Paths.get(appModel.getLastChoosenDirectory());
        if (Files.notExists(initialPath, LinkOption.NOFOLLOW_LINKS)) {
            initialPath = Paths.get(System.getProperty("user.home"));
        }
        Optional<File> selectedFile
                = IOUtil.selectOpenLocation(resources.getString("importassistant.profiles.filechooser.title"),
                        rootPane.getScene().getWindow(),
                        initialPath);
        if (selectedFile.isPresent()) {
            String absolutePath = selectedFile.get().getAbsolutePath();
            // Cuts at the last separator to get the parent directory, so "/home/u/styles/my.css"
            // gives "/home/u/styles" for the next chooser. The full path goes to the model, and
            // through the binding it fills the text field.
            String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
            appModel.setLastChoosenDirectory(filePath);
            appModel.setCustomStyleCssFile(absolutePath);
        } else {
            LOGGER.info("onSelectCustomCssFilePath(): cancelled."); //NOI18N
        }
    }

    @FXML
    public void onEditCustomCssTemplate() {
        LOGGER.info("onOpenCustomCssTemplate()");
        // Opens the stored CSS file in an editor. The same flag the script-editor radio buttons
        // set decides between the configured command and the desktop default editor.
        Path customCss = Paths.get(appModel.getCustomStyleCssFile());
        if (customCss != null) {
            if (customCss.toFile().exists()) {
                if (appModel.isUseCustomScriptEditor()) {
                    try {
                        LOGGER.info(String.format("Attempt to edit: %s with custom editor command: %s", customCss.toFile(), appModel.getCustomScriptEditorCommand()));
                        // Hands the configured editor command and the file's absolute path to
                        // Shell. An IOException from launching is logged and shown in an exception
                        // dialog.
                        Shell.execute(Shell.prepareOpenFileLine(appModel.getCustomScriptEditorCommand(), customCss.toFile().getAbsolutePath()));
                    } catch (IOException ex) {
                        LOGGER.error("File doesn't exist", ex.getMessage());
                        Dialogs.showException(ex);
                    }
                } else {
                    LOGGER.info("Attempt to edit with default editor: " + customCss.toFile());
                    Desktop.edit(customCss.toFile().getAbsolutePath());
                }
            } else {
                // A missing file is only logged; the user sees no dialog in this case.
                LOGGER.error("File doesn't exist: " + customCss.toFile());
            }
        }
    }

    @FXML
    public void onCreateCustomCssTemplate() {
        LOGGER.info("onCreateCustomCssTemplate()");
        // The template goes into a "styles" folder under the application's working directory
        // inside the OS local app-data path.
        String targetDir = Paths.get(OS.getSystemLocalAppDataPath(), AppInfo.APPLICATION_WORKING_DIR_NAME, "styles").toString();
        LOGGER.info("onCreateCustomCssTemplate(): creating custom css template at: " + targetDir);
        ThemeManager.get().createCustomCssResourceTemplate(targetDir);
        // The alert blocks until dismissed and shows the target directory. The custom CSS path
        // setting is not changed here.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(editCustomCssButton.getScene().getWindow());
        alert.setHeaderText(resources.getString("settings.editor.dialog.header.CustomCSSCreated"));
        alert.setContentText(targetDir);
        alert.showAndWait();
        // Points the next file chooser at the new template's folder so onSelectCustomCssFilePath
        // opens there.
        appModel.setLastChoosenDirectory(targetDir);
    }

    @FXML
    public void onDefaultMessageFontSize() {
        LOGGER.info("onDefaultMessageFontSize()");
        // Because the slider is bound to the model, 1.0 em also resets the stored font size. The
        // preview listener then applies "-fx-font-size:1.0em;".
        fixedMessageFontSizeSlider.setValue(1.0);
    }

    @FXML
    public void onOk() {
        // Every control writes to the model as it changes, so there is nothing to commit and OK
        // just closes the window like Cancel.
        onCancel();
    }

    @FXML
    public void onCancel() {
        // Hides the window without restoring earlier values; edits made in the dialog remain in
        // the model.
        rootPane.getScene().getWindow().hide();
    }

    @FXML
    public void onClearMessagesHistory() {
        // Delegates to the client model; this acts on message history at once and is not a bound
        // setting.
        clientModel.clearMessagesHistory();
    }
}
