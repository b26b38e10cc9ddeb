/*
 * Starts a broker and the main window, connects, and switches the Broker Status subscription on
 * and then off again. While it is on, the version, message count and last-update labels must fill
 * from the $SYS values. Once it is off, they must be emptied and stay empty.
 */
package de.jensd.mqttfx.ui.brokerstatus;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.ui.MainWindow;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/**
 * Job 9: the Broker Status tab fed by mosquitto's $SYS topics (published every second here).
 */
class BrokerStatusJobTest {

    @Test
    void subscribingFillsTheLabelsAndUnsubscribingStops() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port)) {
            window.connect();
            Parent tab = Fx.call(() -> window.stage.getScene().getRoot());
            Label version = Fx.call(() -> MainWindow.node(tab, "versionLabel"));
            Label received = Fx.call(() -> MainWindow.node(tab, "messagesReceivedLabel"));
            Node lastUpdate = Fx.call(() -> MainWindow.node(tab, "lastUpdateTimeBox"));

            click(tab, "subscriptionToggleButton");
            // All three conditions are checked together on each poll; the count must be digits
            // only, for example "42".
            Fx.await("the broker's values", () -> version.getText().startsWith("mosquitto version")
                    && received.getText().matches("\\d+") && lastUpdate.isVisible());
            assertFalse(Fx.call(() -> MainWindow.<Label>node(tab, "lastUpdateLabel").getText()).isEmpty());

            // Waiting for the toggle to be enabled keeps the second click from landing while it is
            // still disabled.
            Fx.await("the toggle free", () -> !MainWindow.<Node>node(tab, "subscriptionToggleButton").isDisabled());
            click(tab, "subscriptionToggleButton");
            Fx.await("the values cleared", () -> version.getText().isEmpty() && !lastUpdate.isVisible());
            // the broker publishes $SYS every second; none may arrive any more
            Thread.sleep(1500);
            // After 1.5 seconds, at least one more $SYS message would have come if the
            // subscription were still active, and it would have refilled the count label.
            assertEquals("", Fx.call(received::getText));
        }
    }
}
