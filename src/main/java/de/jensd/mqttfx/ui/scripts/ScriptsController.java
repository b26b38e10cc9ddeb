/*
 * Controls the scripting panel: it builds the output console, binds buttons and indicators to the
 * broker connection and to one background Service, and runs the selected ScriptAction. The
 * FX-thread handler execute() stores the action in the service and restarts it. The worker task
 * loads the script through ScriptLoader with four named bindings and runs it. The service's
 * callbacks then report the outcome in feedbackLabel and the console. initialize() relies on the
 * FXML and @Inject fields being filled first. Losing or closing the broker connection clears the
 * console, and any change in the disconnect service's running state cancels the script.
 */
package de.jensd.mqttfx.ui.scripts;

import de.jensd.fx.glyphs.GlyphsFactory;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.utils.FontAwesomeIconFactory;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.scripts.MqttManager;
import de.jensd.mqttfx.scripts.Script;
import de.jensd.mqttfx.scripts.ScriptAction;
import de.jensd.mqttfx.scripts.ScriptLoader;
import de.jensd.mqttfx.ui.cells.ScriptCell;
import de.jensd.mqttfx.ui.controls.OutputConsole;
import de.jensd.mqttfx.util.LogUtils;
import de.jensd.shichimifx.dialog.Dialogs;
import de.jensd.shichimifx.utils.Desktop;
import de.jensd.shichimifx.utils.Shell;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptsController extends VBox {

    private static final Logger LOGGER = LoggerFactory.getLogger("ScriptsController");
    /**
     * Created in initialize() rather than in FXML, then added to consolePane; consoleHandler
     * writes into it.
     */
    private OutputConsole logMessageArea;

    @FXML
    private ComboBox<ScriptAction> scriptChoiceBox;
    @FXML
    private VBox scriptsBox;
    @FXML
    private Button executeScriptButton;
    @FXML
    private Button editScriptButton;
    @FXML
    private Button clearConsoleButton;
    @FXML
    private ProgressIndicator scriptRunningIndicator;
    @FXML
    private Label feedbackLabel;
    @FXML
    private Button cancelScriptExecutionButton;
    @FXML
    private ResourceBundle resources;

    @FXML
    private StackPane consolePane;

    @Inject
    private MqttFXClientModel clientModel;

    @Inject
    private MqttFXAppModel appModel;
    @Inject
    private MqttManager mqttManager;

    @Inject
    private ScriptLoader scriptLoader;

    /**
     * Handed to scripts under the name "output", and also used by failed() to print errors into
     * the same console.
     */
    private ConsoleOutputHandler consoleHandler;

    /**
     * A single instance is reused; each run goes through restart().
     */
    private ScriptExecutionService scriptExecutionService;

    @FXML
    public void initialize() {

        logMessageArea = new OutputConsole(MqttFXAppModel.SCRIPTING_CONSOLE_MAX_CHARS);
        logMessageArea.setEditable(true);
        consolePane.getChildren().add(logMessageArea);

        // Either a lost connection or a plain disconnect clears the console, so output from one
        // session never carries into the next.
        clientModel.brokerConnectionLostProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                clearConsole();
            }
        });
        clientModel.brokerConnectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                clearConsole();
            }
        });
        // The whole scripts area is unusable until a broker is connected.
        scriptsBox.disableProperty().bind(clientModel.brokerConnectedProperty().not());
        logMessageArea.clear();
        @SuppressWarnings("static-access") GlyphsFactory gf = FontAwesomeIconFactory.get();
        gf.setIcon(clearConsoleButton, FontAwesomeIcon.TRASH_ALT, "2em", ContentDisplay.TOP);
        // The trash button only appears once the console holds some text.
        clearConsoleButton.visibleProperty().bind(logMessageArea.textProperty().isEmpty().not());

        scriptExecutionService = new ScriptExecutionService();

        // Console Pane
        logMessageArea.visibleProperty().bind(clientModel.brokerConnectedProperty());

        //Scripts
        scriptChoiceBox.setItems(clientModel.getScriptActions());
        scriptChoiceBox.setButtonCell(new ScriptCell());

        // The factory must return a new cell on each call, because one cell cannot be shared among
        // list rows.
        scriptChoiceBox.setCellFactory(param -> new ScriptCell());

        // Any change to the script list, such as a reload, resets the selection to the first
        // entry.
        clientModel.getScriptActions().addListener(
            (InvalidationListener) observable -> scriptChoiceBox.getSelectionModel().selectFirst());
        // Also true when nothing is selected, which keeps execute() and edit() from working on a
        // null action.
        BooleanBinding scriptRunningOrNoneSelected =
            scriptExecutionService.runningProperty().or(scriptChoiceBox.getSelectionModel().selectedItemProperty().isNull());
        executeScriptButton.disableProperty().bind(scriptRunningOrNoneSelected);
        editScriptButton.disableProperty().bind(scriptRunningOrNoneSelected);
        // While a run is active, the cancel button and the spinner are shown and a different
        // script cannot be picked.
        cancelScriptExecutionButton.visibleProperty().bind(scriptExecutionService.runningProperty());
        scriptChoiceBox.disableProperty().bind(scriptExecutionService.runningProperty());
        scriptRunningIndicator.visibleProperty().bind(scriptExecutionService.runningProperty());

        // Messages set with updateMessage in the task, the start and end texts, appear in the
        // feedback label.
        scriptExecutionService.messageProperty().addListener((observable, oldValue, newValue) -> feedbackLabel.setText(newValue));
        // Fires when the disconnect service starts and again when it stops, so a running script is
        // cancelled before the connection goes away.
        clientModel.getBrokerDisconnectService().runningProperty().addListener(observable -> cancelExecution());

        // Created last, because logMessageArea must already exist.
        consoleHandler = new ConsoleOutputHandler(logMessageArea);
    }

    @FXML
    public void clearConsole() {
        LOGGER.info("Clear console.");
        feedbackLabel.setText("");
        logMessageArea.clear();
    }

    @FXML
    public void execute() {
        LOGGER.info("Executing script: " + scriptChoiceBox.getSelectionModel().getSelectedItem());
        // The console is cleared first, so it shows only this run's output.
        clearConsole();
        // The action must be set before restart(), since call() reads the field on the worker
        // thread. restart() also works when the previous run has already finished, where start()
        // would throw.
        scriptExecutionService.setScriptAction(scriptChoiceBox.getSelectionModel().getSelectedItem());
        scriptExecutionService.restart();
    }

    @FXML
    void cancelExecution() {
        LOGGER.info("Cancel script excution.");
        // On success the service moves to CANCELLED, and cancelled() then clears the feedback
        // label.
        scriptExecutionService.cancel();
    }

    @FXML
    public void edit() {
        LOGGER.info("Edit script.");
        ScriptAction action = scriptChoiceBox.getSelectionModel().getSelectedItem();
        Path script = action.getScriptPath();
        // A null path does nothing at all, and nothing is logged.
        if (script != null) {
            if (script.toFile().exists()) {
                if (appModel.isUseCustomScriptEditor()) {
                    try {
                        LOGGER.info(String.format("Attempt to edit: %s with custom editor command: %s", script.toFile(), appModel.getCustomScriptEditorCommand()));
                        // The configured editor command and the file's absolute path are combined
                        // into one command line and launched through Shell.
                        Shell.execute(Shell.prepareOpenFileLine(appModel.getCustomScriptEditorCommand(), script.toFile().getAbsolutePath()));
                    }
                    catch (IOException ex) {
                        LOGGER.error("File doesn't exist", ex.getMessage());
                        // Launch failures are shown to the user in a dialog, not just logged.
                        Dialogs.showException(ex);
                    }
                }
                else {
                    LOGGER.info("Attempt to edit with default editor: " + script.toFile());
                    Desktop.edit(script.toFile().getAbsolutePath());
                }
            }
            else {
                // A missing file is only logged; the user sees no dialog.
                LOGGER.error("File doesn't exist: " + script.toFile());
            }
        }
    }

    /**
     * An inner class, so its task and callbacks can reach the controller's fields. Service runs
     * succeeded(), failed() and cancelled() on the FX thread.
     */
    private class ScriptExecutionService extends Service<ScriptAction> {

        /**
         * Written on the FX thread by setScriptAction and read on the worker thread in call().
         */
        private ScriptAction scriptAction;

        public void setScriptAction(ScriptAction scriptAction) {
            this.scriptAction = scriptAction;
        }

        @Override
        protected void succeeded() {
            feedbackLabel.setText("");
        }

        @Override
        protected void failed() {
            String message = "Error: " + getException().getMessage();
            // With a cause, the "Error: " prefix is dropped. For example, message "load failed"
            // with an IOException cause "no such file" becomes "load failed", a line break, then "
            // IOException: no such file".
            if (getException().getCause() != null) {
                message = String.format("%s%n %s: %s", getException().getMessage(),
                    getException().getCause().getClass().getSimpleName(),
                    getException().getCause().getMessage());
            }
            // The full stack trace goes only to the log, a short message goes to the console, and
            // the label shows a generic localized error.
            LOGGER.error(LogUtils.stacktrace2String(getException()));
            consoleHandler.print(message);
            feedbackLabel.setText(resources.getString("scripts.message.ErrorExecutingScript"));
        }

        @Override
        protected void cancelled() {
            feedbackLabel.setText("");
        }

        @Override
        protected Task<ScriptAction> createTask() {
            return new Task<ScriptAction>() {

                @Override
                protected ScriptAction call() throws Exception {
                    // Checks the preconditions on the worker thread, because the connection may
                    // drop after the button was pressed; the exception ends up in failed().
                    if (scriptAction == null || !clientModel.isBrokerConnected()) {
                        throw new IllegalStateException(resources.getString("scripts.message.ErrorExecutingScript"));
                    }
                    updateMessage(resources.getString("scripts.message.ExecutingScriptStart"));

                    // These keys are the variable names the script sees.
                    Map<String, Object> bindings = new HashMap<>();
                    bindings.put("logger", LOGGER);
                    bindings.put("mqttManager", mqttManager);
                    bindings.put("action", scriptAction);
                    bindings.put("output", consoleHandler);

                    // The load call is made again on every run, with the path from the current
                    // action.
                    Script script = scriptLoader.load(scriptAction.getScriptPath(), bindings);
                    ScriptAction result = script.execute(scriptAction);
                    updateMessage(resources.getString("scripts.message.ExecutingScriptEnd"));

                    return result;
                }
            };
        }
    }
}
