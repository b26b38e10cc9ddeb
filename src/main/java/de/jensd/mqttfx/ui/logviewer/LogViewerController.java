/*
 * Controller for the log view: initialize builds an output console, adds it to the FXML-injected
 * rootPane and hooks the standard streams into it, and onClearConsole later empties that same
 * console.
 */
package de.jensd.mqttfx.ui.logviewer;

import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.controls.OutputConsole;
import de.jensd.shichimifx.utils.ConsoleDude;

import javafx.fxml.FXML;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class LogViewerController extends VBox {
  private OutputConsole outputConsole;

  @FXML
  private VBox rootPane;

  public void initialize() {
    // The console's capacity comes from the app model constant, and the console stretches to fill
    // rootPane's spare height.
    outputConsole = new OutputConsole(MqttFXAppModel.LOGGING_CONSOLE_MAX_CHARS);
    outputConsole.getStyleClass().add("console");
    VBox.setVgrow(outputConsole, Priority.ALWAYS);
    rootPane.getChildren().add(outputConsole);
    // redirect System.out and System.err into the console
    ConsoleDude.hookStdStreams(outputConsole);
  }

  @FXML
  public void onClearConsole() {
    outputConsole.clear();
  }

}
