/*
 * Three retained topics are stored on the broker before the window connects, so the topics
 * collector can find them. The test then runs the collector until its list shows them sorted, and
 * checks that every list change ran on the FX thread and that the profile's client id is
 * unchanged. After stopping the collector, it subscribes to one topic by double-click and to two
 * more through the context menu. Last, it copies the list to the clipboard and clears it from the
 * options menu.
 */
package de.jensd.mqttfx.ui.receive;

import static de.jensd.mqttfx.ui.MainWindow.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.ui.MainWindow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

/**
 * Job 7: the topics collector of the Messages tab.
 */
class TopicsCollectorJobTest {

    @Test
    void collectTopicsSubscribeCopyAndClear() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port)) {
            MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + broker.port, "publisher", new MemoryPersistence());
            publisher.connect();
            for (String topic : List.of("b/2", "a/1", "/c")) {
                // Retained messages stay on the broker, and the sorted result differs from this
                // publish order, so it shows the list is sorted.
                publisher.publish(topic, topic.getBytes(), 0, true);
            }
            publisher.disconnect();
            window.connect();
            // The profile's client id is read before the collector runs, for the comparison after
            // it.
            String clientId = window.client.getConnectionProfile().getConnectionOptions().getClientId();
            Parent view = window.received();
            ListView<String> collected = Fx.call(() -> node(view, "collectedTopicsListView"));
            // Change events may come from any thread, so the recording list is a
            // `CopyOnWriteArrayList`. Each entry records whether that change ran on the FX thread.
            List<Boolean> changedOnTheFxThread = new CopyOnWriteArrayList<>();
            Fx.run(() -> collected.getItems().addListener((ListChangeListener<String>) change ->
                    changedOnTheFxThread.add(Platform.isFxApplicationThread())));

            MainWindow.click(view, "startTopicsCollectorServiceButton");
            Fx.await("the broker's topics", () -> collected.getItems().equals(List.of("/c", "a/1", "b/2")));
            assertFalse(changedOnTheFxThread.contains(false));
            // the collector's own client ID does not end up in the user's profile
            assertEquals(clientId, window.client.getConnectionProfile().getConnectionOptions().getClientId());
            MainWindow.click(view, "stopTopicsCollectorServiceButton");
            // The start button becoming enabled again is the sign that the collector has stopped.
            Fx.await("stopped", () -> !MainWindow.<Node>node(view, "startTopicsCollectorServiceButton").isDisabled());

            Fx.run(() -> {
                collected.getSelectionModel().select("a/1");
                // A synthetic click with click count 2 and the primary button held acts as a
                // double-click on the selected `a/1`.
                collected.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                        false, false, false, false, true, false, false, true, false, false, null));
            });
            assertTrue(window.client.getSubscribedTopicsMap().containsKey("a/1"));
            Fx.run(() -> {
                collected.getSelectionModel().clearSelection();
                // Indices 0 and 2 are `/c` and `b/2`. Context-menu item 1 subscribes to both,
                // which together with `a/1` gives all three topics.
                collected.getSelectionModel().selectIndices(0, 2);
                collected.getContextMenu().getItems().get(1).fire();
            });
            assertEquals(List.of("/c", "a/1", "b/2"), window.client.getSubscribedTopicsMap().keySet().stream().sorted().toList());

            MenuButton options = Fx.call(() -> node(view, "collectedTopicsMenuButton"));
            // Options item 0 copies the topics joined by newlines; item 2 clears the list and
            // resets the counter label to 0.
            Fx.run(() -> options.getItems().get(0).fire());
            assertEquals("/c\na/1\nb/2", Fx.call(() -> Clipboard.getSystemClipboard().getString()));
            Fx.run(() -> options.getItems().get(2).fire());
            assertTrue(Fx.call(() -> collected.getItems().isEmpty()));
            assertEquals("Topics Collector (0)", Fx.call(() -> ((Label) node(view, "collectedTopicsCounterLabel")).getText()));
        }
    }
}
