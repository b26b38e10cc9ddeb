/*
 * UI tests for the Scripts tab. The first drives the demo script end to end against a local
 * broker, while a second MQTT client records each payload that reaches the fountain topic. Its
 * steps must run in order: a full run, clearing the console, a run cancelled after its first
 * publish, then editing through a custom editor command once the script has stopped. The second
 * test runs a script with no connection and reads the error it shows. Both read the console
 * through the console helper at the end of the class.
 */
package de.jensd.mqttfx.ui.scripts;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.scripts.ScriptAction;
import de.jensd.mqttfx.ui.MainWindow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 8: the Scripts tab with the demo script.
 */
class ScriptsJobTest {

    @Test
    void runCancelClearAndEditTheDemoScript(@TempDir Path dir) throws Exception {
        App app = App.start();
        // the scripts folder goes into the data folder, which the log file has made at a real start
        Files.createDirectories(app.home.resolve("MQTT-FX"));
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(app, broker.port)) {
            // Collects the payloads the script publishes, in arrival order; poll with a timeout
            // blocks until one arrives or the time runs out.
            BlockingQueue<String> fountain = new LinkedBlockingQueue<>();
            MqttClient other = new MqttClient("tcp://127.0.0.1:" + broker.port, "other", new MemoryPersistence());
            other.connect();
            other.subscribe("home/garden/fountain", (topic, message) -> fountain.add(new String(message.getPayload())));
            window.connect();
            Parent tab = Fx.call(() -> window.stage.getScene().getRoot());
            // The choice box's current value is taken as the demo script, and its name is checked
            // before anything runs.
            ScriptAction demo = Fx.call(() -> MainWindow.<ComboBox<ScriptAction>>node(tab, "scriptChoiceBox").getValue());
            assertEquals("Switch Fountain Test", demo.getName());
            TextArea console = console(tab);

            click(tab, "executeScriptButton");
            // The script publishes ON and then OFF, so two polls in a row check both the payloads
            // and their order, each waiting up to 10 seconds.
            assertEquals("ON", fountain.poll(10, TimeUnit.SECONDS));
            assertEquals("OFF", fountain.poll(10, TimeUnit.SECONDS));
            // Waiting for the last console line makes sure the run has ended before the console is
            // cleared.
            Fx.await("the script's output", () -> console.getText().endsWith("Fountain test finished.\n"));
            click(tab, "clearConsoleButton");
            assertEquals("", Fx.call(console::getText));

            click(tab, "executeScriptButton");
            // Cancelling only once the first publish is logged makes the cancel land while the
            // script is still running.
            Fx.await("the first publish", () -> console.getText().contains("Publishing 'ON'"));
            click(tab, "cancelScriptExecutionButton");
            // Cancelling interrupts the running script, and the console shows an
            // InterruptedException.
            Fx.await("the script stopped", () -> console.getText().contains("InterruptedException"));
            assertEquals("ON", fountain.poll(10, TimeUnit.SECONDS));
            // Only ON arrives; no OFF within 1.5 seconds shows that the script stopped before its
            // second publish.
            assertNull(fountain.poll(1500, TimeUnit.MILLISECONDS));
            other.disconnect();

            Path edited = dir.resolve("edited.js");
            MqttFXAppModel settings = window.appModel;
            Fx.run(() -> {
                settings.setUseCustomScriptEditorProperty(true);
                // The assertions below expect %f to become the script's path, so this command
                // copies the script to edited.js.
                settings.setCustomScriptEditorCommand("cp %f " + edited);
            });
            // The edit button is disabled while a script runs, so the test waits until it is
            // enabled again.
            Fx.await("the script is not running", () -> !MainWindow.<Node>node(tab, "editScriptButton").isDisabled());
            click(tab, "editScriptButton");
            // Equal file sizes mean the copy has finished, and only then are the contents
            // compared.
            Fx.await("the editor command ran", () -> edited.toFile().length() == demo.getScriptPath().toFile().length());
            assertEquals(Files.readString(demo.getScriptPath()), Files.readString(edited));
        }
    }

    @Test
    void runningWithoutAConnectionShowsTheError() throws Exception {
        try (App app = App.start()) {
            // The configuration is loaded before the Scripts component is fetched, all on the FX
            // thread.
            Scripts scripts = Fx.call(() -> {
                app.get(MqttFXAppModel.class).loadConfiguration();
                return app.get(Scripts.class);
            });
            // Calls execute on the controller directly; the window never connected, so the script
            // cannot run.
            Fx.run(((ScriptsController) scripts.getController())::execute);
            TextArea console = console(scripts.getView());
            // The console must hold exactly one line: the error prefix, the message and a newline.
            Fx.await("the error", () -> console.getText().equals("Error: Error executing script.\n"));
            assertEquals("Error executing script.", Fx.call(() -> MainWindow.<Label>node(scripts.getView(), "feedbackLabel").getText()));
        }
    }

    /**
     * The console text area is taken as the first child of the console pane.
     */
    private static TextArea console(Parent view) throws Exception {
        return Fx.call(() -> (TextArea) MainWindow.<StackPane>node(view, "consolePane").getChildren().get(0));
    }
}
