/*
 * Drives the main window's connector bar against a real broker, a free port with no listener, and
 * a bare ServerSocket. What happened is read from the broker's mosquitto.log and from the status
 * lamp's style class. The cases cover connecting and disconnecting with the saved profile, a
 * broker stopped under a live connection, a refused connection, cancelling a connect that never
 * gets its answer, and ad hoc connects by button and by Enter. Each test opens its broker and
 * window in try-with-resources, so both are closed even when an assertion fails.
 */
package de.jensd.mqttfx.ui.connector;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.ui.MainWindow;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

class BrokerConnectorTest {

    @Test
    void connectsWithTheSavedProfileAndDisconnectsSavingTheConfiguration() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port)) {
            Parent bar = window.connector();
            window.connect();
            // The client id is read after connecting; it is the text the broker logs the client
            // under.
            String clientId = Fx.call(() -> window.client.getConnectionOptions().getClientId());
            // The whole log is read again on each poll until it names this client.
            Fx.await("broker sees the client", () -> read(broker).contains("as " + clientId));
            // The lamp's style classes used in these tests are pass, fail and indeterminded,
            // spelled as the code spells them.
            Fx.await("green lamp", () -> lamp(bar).getStyleClass().contains("pass"));
            assertTrue(Fx.call(() -> node(bar, "brokerConnectButton").isDisabled()));

            click(bar, "brokerDisconnectButton");
            Fx.await("disconnected", () -> !window.client.isBrokerConnected());
            Fx.await("grey lamp", () -> lamp(bar).getStyleClass().contains("indeterminded"));
            // Disconnecting must have written the configuration file, which holds the broker's
            // port as text.
            assertTrue(Files.readString(window.app.configFile()).contains(String.valueOf(broker.port)));
            // Both sides are checked: the client's flag above and the broker's log line here.
            Fx.await("broker sees the disconnect",
                    () -> read(broker).contains("Client " + clientId + " disconnected"));
        }
    }

    @Test
    void aStoppedBrokerShowsTheLostConnection() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port)) {
            Parent bar = window.connector();
            window.connect();
            // Only the broker is stopped; the window stays connected until the client notices the
            // loss.
            broker.close();
            Fx.await("red lamp", () -> lamp(bar).getStyleClass().contains("fail"));
            assertEquals("Connection lost.", Fx.call(() -> ((Label) node(bar, "feedbackLabel")).getText()));
            assertFalse(Fx.call(window.client::isBrokerConnected));
            // Connect must be usable again after the lost connection.
            assertFalse(Fx.call(() -> node(bar, "brokerConnectButton").isDisabled()));
        }
    }

    @Test
    void noBrokerOnThePortShowsTheFailureAndLeavesTheProgramUsable() throws Exception {
        // No broker listens on this port, so the connect attempt is refused, as the feedback check
        // below expects.
        try (MainWindow window = MainWindow.start(Broker.freePort())) {
            Parent bar = window.connector();
            click(bar, "brokerConnectButton");
            Fx.await("red lamp", () -> lamp(bar).getStyleClass().contains("fail"));
            assertTrue(Fx.call(() -> ((Label) node(bar, "feedbackLabel")).getText()).contains("refused"));
            assertFalse(Fx.call(window.client::isBrokerConnected));
            assertFalse(Fx.call(() -> node(bar, "brokerConnectButton").isDisabled()));
            // The profile choice must stay usable after the failure, as well as the Connect
            // button.
            assertFalse(Fx.call(() -> node(bar, "connectionProfileComboBox").isDisabled()));
        }
    }

    @Test
    void aConnectInProgressCanBeCancelledAndLeavesNoConnectionBehind() throws Exception {
        // a listener that answers only when the test says so keeps the connect waiting
        try (ServerSocket slow = new ServerSocket(0); MainWindow window = MainWindow.start(slow.getLocalPort())) {
            Parent bar = window.connector();
            click(bar, "brokerConnectButton");
            // accept blocks until the program opens its TCP connection.
            Socket socket = slow.accept();
            // Reading one byte shows that the client sent its first packet and is now waiting for
            // an answer the listener withholds.
            assertEquals(0x10, socket.getInputStream().read(), "CONNECT");
            click(bar, "brokerConnectCancelButton");
            // After Cancel, the bar must be idle again: Connect enabled, the lamp in its idle
            // class and no feedback text.
            Fx.await("idle again", () -> !node(bar, "brokerConnectButton").isDisabled());
            assertTrue(Fx.call(() -> lamp(bar).getStyleClass().contains("indeterminded")));
            assertEquals("", Fx.call(() -> ((Label) node(bar, "feedbackLabel")).getText()));

            // the broker's late CONNACK must not bring the cancelled connection to life
            socket.getOutputStream().write(new byte[] {0x20, 0x02, 0x00, 0x00});
            // The 10-second read timeout bounds the wait for the program to close the socket.
            socket.setSoTimeout(10_000);
            // the program closes the connection, maybe with a reset (a read timeout fails the test)
            try {
                // skip drains whatever the program still sends until the end of the stream; the
                // read after it must then see -1.
                socket.getInputStream().skip(Long.MAX_VALUE);
                assertEquals(-1, socket.getInputStream().read());
            } catch (SocketException reset) {
                // closed
            }
            // Neither the MQTT client nor the program's own flag may report a connection.
            assertFalse(Fx.call(() -> window.client.getMqttClient().isConnected() || window.client.isBrokerConnected()));
        }
    }

    @Test
    void adHocConnectsWithTheButtonAndWithEnter() throws Exception {
        // The profile points at a free port, so only the ad hoc fields can reach the broker.
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(Broker.freePort())) {
            Parent bar = window.connector();
            click(bar, "adHocConnectionToggle");
            // The toggle must show the ad hoc box before its fields are filled.
            assertTrue(Fx.call(() -> node(bar, "adHocConnectionBox").isVisible()));
            Fx.run(() -> {
                ((TextField) node(bar, "adHocBrokerAddressField")).setText("127.0.0.1");
                ((TextField) node(bar, "adHocBrokerPortField")).setText(String.valueOf(broker.port));
            });
            click(bar, "adHocConnectButton");
            Fx.await("connected", window.client::isBrokerConnected);
            String firstId = Fx.call(() -> window.client.getConnectionOptions().getClientId());
            Fx.await("broker sees the client", () -> read(broker).contains("as " + firstId));
            click(bar, "brokerDisconnectButton");
            // The test also waits for the ad hoc Connect button to be enabled again, so the Enter
            // checks below start from idle.
            Fx.await("disconnected", () -> !window.client.isBrokerConnected() && !node(bar, "adHocConnectButton").isDisabled());

            // Enter does nothing while the Connect button can't be used, here for want of a port
            Fx.run(() -> {
                ((TextField) node(bar, "adHocBrokerPortField")).setText("");
                // The KeyEvent is fired straight at the address field; with the port empty,
                // Connect cannot be used.
                Event.fireEvent(node(bar, "adHocBrokerAddressField"),
                        new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            });
            // The connect service not running shows that Enter started nothing.
            assertFalse(Fx.call(() -> window.client.getBrokerConnectService().isRunning()));
            Fx.run(() -> ((TextField) node(bar, "adHocBrokerPortField")).setText(String.valueOf(broker.port)));
            // With a port filled in again, Enter on the port field must connect.
            Fx.run(() -> Event.fireEvent(node(bar, "adHocBrokerPortField"),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
            Fx.await("connected by Enter", window.client::isBrokerConnected);
            String secondId = Fx.call(() -> window.client.getConnectionOptions().getClientId());
            // A second connect must use a different client id, so the broker logs a second client.
            assertNotEquals(firstId, secondId);
            Fx.await("broker sees the new client", () -> read(broker).contains("as " + secondId));
        }
    }

    /**
     * The first child of the indicator box is the lamp whose style classes the tests read.
     */
    private static Node lamp(Parent bar) {
        return ((Pane) node(bar, "connectionStatusIndicatorBox")).getChildren().get(0);
    }

    /**
     * Reads the whole broker log on every call; an IOException is rethrown unchecked so the method
     * can be used inside the await lambdas.
     */
    private static String read(Broker broker) {
        try {
            return Files.readString(broker.dir.resolve("mosquitto.log"));
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
    }
}
