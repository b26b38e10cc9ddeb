/*
 * Each test gets a fresh broker, a connected main window subscribed to `garden/#`, and a separate
 * client that only publishes. The received-messages view is shown in its own 900 by 500 stage. Its
 * controller's file helper, and later a topic tile's, is replaced by reflection with `Chooser`, so
 * the save and dump handlers write to paths the test sets in `chooser.answer`. The `publish`
 * helper returns only after the window has counted one more received message, so assertions that
 * follow see that message.
 */
package de.jensd.mqttfx.ui.receive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.MainWindow;
import de.jensd.mqttfx.ui.cells.topic.TopicTile;
import de.jensd.mqttfx.util.MessagesDumpUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6: working with received messages, in the main window and in a second received-messages
 * view of the same program whose file choosers answer with a path given here.
 */
class ReceivedMessagesJobTest {

    /**
     * Saved text files end with the platform line separator, so the expected contents are built
     * with it.
     */
    private static final String NL = System.lineSeparator();

    private Broker broker;
    private MainWindow window;
    private MqttClient publisher;
    private Stage stage;
    private Parent view;
    private ReceivedMessagesController controller;
    /**
     * One `Chooser` is shared by the controller and the topic tile. Its `answer` is set before
     * each save or dump.
     */
    private final Chooser chooser = new Chooser();

    @BeforeEach
    void start() throws Exception {
        broker = Broker.start();
        window = MainWindow.start(broker.port);
        window.connect();
        // A client of its own, with id `publisher`, sends the test messages, so the window's
        // client only receives.
        publisher = new MqttClient("tcp://127.0.0.1:" + broker.port, "publisher", new MemoryPersistence());
        publisher.connect();
        ReceivedMessages received = Fx.call(() -> window.app.get(ReceivedMessages.class));
        view = received.getView();
        // The controller is kept so the save handlers can be called directly and its file helper
        // swapped on the next line.
        controller = (ReceivedMessagesController) received.getController();
        set(controller, "messagesDumpUtil", chooser);
        stage = Fx.call(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(view, 900, 500));
            s.show();
            return s;
        });
        // The subscription is made after the view is shown, so every message the tests publish
        // lands in this view.
        Fx.run(() -> window.client.subscribe("garden/#"));
    }

    @AfterEach
    void stop() throws Exception {
        // Teardown runs in reverse order of setup, and the broker is closed last because the
        // others are its clients.
        publisher.disconnect();
        Fx.run(stage::hide);
        window.close();
        broker.close();
    }

    @Test
    void readDecodeSaveAndDumpMessages(@TempDir Path dir) throws Exception {
        publish("garden/pump", "{\"on\":true}");
        // Selecting row 0 fills the detail fields read below.
        ListView<Message> messages = Fx.call(() -> node("receivedMessagesDetailsListView"));
        Fx.run(() -> messages.getSelectionModel().select(0));
        assertEquals("garden/pump", Fx.call(() -> this.<TextField>node("messageTopicLabel").getText()));
        LocalDateTime received = Fx.call(() -> messages.getItems().get(0).getReceivedTime());
        // The date label shows the message's own receive time as day-month-year, two spaces, then
        // hours, minutes, seconds and milliseconds.
        assertEquals(String.format("%1$td-%1$tm-%1$tY  %1$tH:%1$tM:%1$tS.%1$tL", received),
                Fx.call(() -> this.<Label>node("messageReceivedDateLabel").getText()));
        // The decoder chosen in the combo box is stored in the connection profile as the last
        // selected one, and the text area shows the payload decoded by it.
        PayloadDecoder decoder = Fx.call(() -> this.<ComboBox<PayloadDecoder>>node("payloadConverterComboBox").getValue());
        assertEquals(decoder.getId(), window.client.getConnectionProfile().getLastSelectedPayloadDecoderId());
        assertEquals(decoder.decode("{\"on\":true}".getBytes()), Fx.call(() -> this.<TextArea>node("selectedMessageTextArea").getText()));

        // The five handlers each write to their own file, `saved0` to `saved4`, because the answer
        // is set just before each call.
        Runnable[] saves = {controller::onSaveAsRaw, controller::onSaveAsText, controller::onSaveAsJSON,
            controller::onSaveAsBase64, controller::onSaveAsHex};
        for (int i = 0; i < saves.length; i++) {
            chooser.answer = dir.resolve("saved" + i).toFile();
            Fx.run(saves[i]);
        }
        // A raw save holds the exact bytes with no line end; every other format adds one. The JSON
        // save is pretty-printed with two-space indents.
        assertArrayEquals("{\"on\":true}".getBytes(), Files.readAllBytes(dir.resolve("saved0")));
        assertEquals("{\"on\":true}" + NL, Files.readString(dir.resolve("saved1")));
        assertEquals("{" + NL + "  \"on\" : true" + NL + "}" + NL, Files.readString(dir.resolve("saved2")));
        assertEquals("eyJvbiI6dHJ1ZX0=" + NL, Files.readString(dir.resolve("saved3")));
        assertEquals("7B 22 6F 6E 22 3A 74 72 75 65 7D" + NL, Files.readString(dir.resolve("saved4")));

        publish("garden/pump", "off");
        // two messages received within the same millisecond
        Fx.run(() -> window.client.getSubscribedTopicsMap().get("garden/#").getMessages().forEach(m -> m.setReceivedTime(received)));
        Path dump = Files.createDirectory(dir.resolve("dump"));
        chooser.answer = dump.toFile();
        // The tile for the subscribed topic is the mute toggle's grandparent, and its own file
        // helper is swapped in the same way.
        TopicTile tile = Fx.call(() -> (TopicTile) node("muteTopicToggle").getParent().getParent());
        set(tile, "messagesDumpUtil", chooser);
        Fx.run(tile::onDumpMessages);
        try (Stream<Path> files = Files.list(dump)) {
            // The file names are not checked, and sorting the contents makes the result
            // independent of listing order.
            assertEquals("[off, {\"on\":true}]", files.map(this::read).sorted().toList().toString());
        }
    }

    @Test
    void muteColourNotificationsAndAutoscroll() throws Exception {
        Parent subscribe = window.subscribe();
        // Popups already open are counted first, so only one opened by these messages can end the
        // await.
        long popupsBefore = Fx.call(ReceivedMessagesJobTest::popups);
        Fx.run(() -> ((CheckMenuItem) MainWindow.item(subscribe, "subscribe.menuitem.NotificationsEnabled")).setSelected(true));
        // Fifteen messages, m1 to m15, each awaited before the next is sent.
        for (int i = 1; i <= 15; i++) {
            publish("garden/meter", "m" + i);
        }
        Fx.await("a notification", () -> popups() > popupsBefore);
        // autoscroll (on at start): the newest message is shown and its row is in view
        assertEquals("m15", Fx.call(() -> this.<TextArea>node("selectedMessageTextArea").getText()));
        ListView<Message> messages = Fx.call(() -> node("receivedMessagesDetailsListView"));
        // Index 14 is the fifteenth row, since rows count from zero.
        Fx.await("newest row in view", () -> ((VirtualFlow<?>) messages.lookup(".virtual-flow")).getLastVisibleCell().getIndex() == 14);
        // without autoscroll the message picked stays
        MainWindow.click(subscribe, "autoscrollToggle");
        // Row 0 is selected by hand, so with autoscroll off the detail stays `m1` after `m16`
        // arrives.
        Fx.run(() -> messages.getSelectionModel().select(0));
        publish("garden/meter", "m16");
        assertEquals("m1", Fx.call(() -> this.<TextArea>node("selectedMessageTextArea").getText()));

        Fx.run(() -> this.<ColorPicker>node("topicColorPicker").setValue(Color.RED));
        // The chosen colour is stored on the subscribed topic as a hex string.
        assertEquals("#FF0000", window.client.getSubscribedTopicsMap().get("garden/#").getColor());

        Fx.run(() -> this.<ToggleButton>node("muteTopicToggle").fire());
        Fx.await("muted messages hidden", () -> messages.getItems().isEmpty());
        // Published straight through the publisher, and awaited through the collected topics
        // rather than the helper's received count.
        publisher.publish("garden/muted", "muted".getBytes(), 0, false);
        Fx.await("the muted message arrived", () -> window.client.getCollectedTopics().contains("garden/muted"));
        Fx.run(() -> this.<ToggleButton>node("muteTopicToggle").fire());
        // After unmuting, the list holds 16 rows, m1 to m16, and the topic also holds 16 messages.
        // The message that arrived while muted is therefore in neither.
        Fx.await("messages shown again", () -> messages.getItems().size() == 16);
        assertEquals(16, window.client.getSubscribedTopicsMap().get("garden/#").getMessages().size());
    }

    private void publish(String topic, String payload) throws Exception {
        // The count is read before publishing, so the await ends once this message, sent with QoS
        // 0 and not retained, has been received.
        int count = Fx.call(() -> window.client.getReceivedMessages().size());
        publisher.publish(topic, payload.getBytes(), 0, false);
        Fx.await("message " + payload, () -> window.client.getReceivedMessages().size() > count);
    }

    /**
     * The caller's expected type decides the cast, so a wrong type fails at the call site.
     */
    private <T extends Node> T node(String id) {
        return MainWindow.node(view, id);
    }

    /**
     * Wraps the checked `IOException` so the method can be used inside a stream `map`.
     */
    private String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Counts every open window that is a `Popup`, not only notifications.
     */
    private static long popups() {
        return Window.getWindows().stream().filter(w -> w instanceof Popup).count();
    }

    /**
     * `getDeclaredField` searches only the exact runtime class, so the field must be declared
     * there and not in a superclass, or `NoSuchFieldException` is thrown.
     */
    static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Stands in for the native file and directory choosers only. */
    static class Chooser extends MessagesDumpUtil {
        /**
         * The same answer serves both dialogs and stays null until a test sets it.
         */
        File answer;

        @Override
        public File showSaveFileDialog(MqttFXAppModel model, String title, Window owner) {
            return answer;
        }

        @Override
        public File showDirectoryDialog(MqttFXAppModel model, String title, Window owner) {
            return answer;
        }
    }
}
