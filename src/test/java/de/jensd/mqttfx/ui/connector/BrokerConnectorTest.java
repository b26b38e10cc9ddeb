package de.jensd.mqttfx.ui.connector;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.ui.MainWindow;

import java.net.ServerSocket;
import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

class BrokerConnectorTest {

    @Test
    void connectsWithTheSavedProfileAndDisconnectsSavingTheConfiguration() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port)) {
            Parent bar = window.connector();
            window.connect();
            String clientId = Fx.call(() -> window.client.getConnectionOptions().getClientId());
            assertTrue(read(broker).contains("as " + clientId));
            Fx.await("green lamp", () -> lamp(bar).getStyleClass().contains("pass"));
            assertTrue(Fx.call(() -> node(bar, "brokerConnectButton").isDisabled()));

            click(bar, "brokerDisconnectButton");
            Fx.await("disconnected", () -> !window.client.isBrokerConnected());
            Fx.await("grey lamp", () -> lamp(bar).getStyleClass().contains("indeterminded"));
                        assertTrue(Files.readString(window.app.configFile()).contains(String.valueOf(broker.port)));
            Fx.await("broker sees the disconnect",
                    () -> read(broker).contains("Client " + clientId + " disconnected"));
        }
    }

    @Test
    void aStoppedBrokerShowsTheLostConnection() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port)) {
            Parent bar = window.connector();
            window.connect();
            broker.close();
            Fx.await("red lamp", () -> lamp(bar).getStyleClass().contains("fail"));
            assertEquals("Connection lost.", Fx.call(() -> ((Label) node(bar, "feedbackLabel")).getText()));
            assertFalse(Fx.call(window.client::isBrokerConnected));
            assertFalse(Fx.call(() -> node(bar, "brokerConnectButton").isDisabled()));
        }
    }

    @Test
    void noBrokerOnThePortShowsTheFailureAndLeavesTheProgramUsable() throws Exception {
        try (MainWindow window = MainWindow.start(Broker.freePort())) {
            Parent bar = window.connector();
            click(bar, "brokerConnectButton");
            Fx.await("red lamp", () -> lamp(bar).getStyleClass().contains("fail"));
            assertTrue(Fx.call(() -> ((Label) node(bar, "feedbackLabel")).getText()).contains("refused"));
            assertFalse(Fx.call(window.client::isBrokerConnected));
            assertFalse(Fx.call(() -> node(bar, "brokerConnectButton").isDisabled()));
            assertFalse(Fx.call(() -> node(bar, "connectionProfileComboBox").isDisabled()));
        }
    }

    @Test
    void aConnectInProgressCanBeCancelled() throws Exception {
        // a listener that never answers keeps the connect waiting
        try (ServerSocket silent = new ServerSocket(0); MainWindow window = MainWindow.start(silent.getLocalPort())) {
            Parent bar = window.connector();
            click(bar, "brokerConnectButton");
            Fx.await("cancel offered", () -> node(bar, "brokerConnectCancelButton").isVisible());
            click(bar, "brokerConnectCancelButton");
            Fx.await("idle again", () -> !node(bar, "brokerConnectButton").isDisabled());
            assertTrue(Fx.call(() -> lamp(bar).getStyleClass().contains("indeterminded")));
            assertEquals("", Fx.call(() -> ((Label) node(bar, "feedbackLabel")).getText()));
            assertFalse(Fx.call(window.client::isBrokerConnected));
        }
    }

    private static Node lamp(Parent bar) {
        return ((Pane) node(bar, "connectionStatusIndicatorBox")).getChildren().get(0);
    }

    private static String read(Broker broker) {
        try {
            return Files.readString(broker.dir.resolve("mosquitto.log"));
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
    }
}
