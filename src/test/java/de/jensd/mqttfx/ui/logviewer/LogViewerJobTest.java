/*
 * Sets up logging as the program does at start, then connects to a broker and waits until the
 * connector's log line shows in the Log tab's console. It then fires the button next to the
 * console and expects the console to be empty. The finally block undoes the logging setup for
 * later tests.
 */
package de.jensd.mqttfx.ui.logviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.Logging;
import de.jensd.mqttfx.ui.MainWindow;

import java.io.PrintStream;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

/**
 * Job 10: the Log tab shows the program's log lines, with logging set up as at the program's start.
 */
class LogViewerJobTest {

    @Test
    void logLinesAppearAndClear() throws Exception {
        // System.out and System.err are saved so the finally block can restore them, whatever
        // initLogging did to them.
        PrintStream out = System.out;
        PrintStream err = System.err;
        App app = App.start();
        Logging.get().initLogging();
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(app, broker.port)) {
            Parent root = Fx.call(() -> window.stage.getScene().getRoot());
            // The console is found by its style class, console.
            TextArea console = Fx.call(() -> (TextArea) root.lookup(".console"));
            window.connect();
            Fx.await("the program's log line", () -> console.getText().contains("INFO --- BrokerConnectorController      : onConnect"));
            // lookup on the console's parent takes the first node with the button style class
            // there, and that button must clear the console.
            Fx.run(() -> ((Button) console.getParent().lookup(".button")).fire());
            assertEquals("", Fx.call(console::getText));
        } finally {
            System.setOut(out);
            System.setErr(err);
            Configurator.reconfigure(); // drops the appenders added above, for the tests after this one
        }
    }
}
