/*
 * Publishes one topic from the publish view with QoS 0, 1 and 2, and checks each delivery through
 * a subscriber. It then publishes a retained message, and a subscriber that joins later must
 * receive a copy of it flagged as retained. Last, it clears the topic history and checks that the
 * topic list and the configuration file no longer hold the topics used.
 */
package de.jensd.mqttfx.ui.publish;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.ui.MainWindow;
import de.jensd.mqttfx.ui.Subscriber;

import java.nio.file.Files;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

class PublishTest {

    @Test
    void publishesWithEachQosAndRetainAndKeepsTheTopicUntilTheHistoryIsCleared() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port);
                Subscriber subscriber = new Subscriber(broker, "pub/#")) {
            window.connect();
            Parent view = window.publish();
            // The button id and payload are fresh locals so the FX lambda can capture them. For
            // qos 1 they are `qos1Button` and `hello 1`, and the expected line is `pub/a 1 false
            // hello 1`.
            for (int qos = 0; qos <= 2; qos++) {
                String button = "qos" + qos + "Button";
                String payload = "hello " + qos;
                Fx.run(() -> {
                    ((ComboBox<?>) node(view, "publishTopicChoiceBox")).getEditor().setText("pub/a");
                    ((TextArea) node(view, "publishMessageArea")).setText(payload);
                    ((ToggleButton) node(view, button)).setSelected(true);
                });
                click(view, "publishButton");
                assertEquals("pub/a " + qos + " false " + payload, subscriber.next());
            }
            // Only the topic changes; the payload `hello 2` and QoS 2 carry over from the last
            // loop pass, as the next assertion expects.
            Fx.run(() -> ((ComboBox<?>) node(view, "publishTopicChoiceBox")).getEditor().setText("pub/kept"));
            click(view, "publishRetainedToggle");
            click(view, "publishButton");
            // The live subscriber sees the retain flag as false. The subscriber below connects
            // afterwards and gets the broker's stored copy with the flag true.
            assertEquals("pub/kept 2 false hello 2", subscriber.next());
            try (Subscriber late = new Subscriber(broker, "pub/kept")) {
                assertEquals("pub/kept 2 true hello 2", late.next());
            }

            ComboBox<?> topics = Fx.call(() -> node(view, "publishTopicChoiceBox"));
            // Both topics used are in the topic history before it is cleared.
            assertTrue(Fx.call(() -> topics.getItems().contains("pub/a") && topics.getItems().contains("pub/kept")));
            MainWindow.dialog(() -> MainWindow.item(view, "publish.menuitem.ClearTopicsHistory").fire(), MainWindow::ok);
            assertTrue(Fx.call(() -> topics.getItems().isEmpty()));
            // Clearing the history also rewrites the configuration file.
            assertFalse(Files.readString(window.app.configFile()).contains("pub/a"));
        }
    }
}
