/*
 * Drives one application through the whole life of predefined messages in the publish view, then
 * starts a second application from a copy of the first one's configuration file to check what was
 * written to disk. In the first run the test adds a message from the form, publishes it, renames
 * it, overwrites it with new form values, deletes a default message and reorders the list by a
 * real mouse drag. A subscriber on the same broker turns each publish into a line of topic, QoS,
 * retained flag and payload, as the assertions show. The helpers touch JavaFX nodes only inside
 * `Fx.run` or `Fx.call`, and they find list cells by message name and cell buttons by their
 * localized tooltip.
 */
package de.jensd.mqttfx.ui.publish;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.dialog;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static de.jensd.mqttfx.ui.MainWindow.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.ui.MainWindow;
import de.jensd.mqttfx.ui.Subscriber;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

class PredefinedMessagesTest {

    @Test
    void messagesAreSavedPublishedRenamedChangedDeletedAndKeptOverARestart() throws Exception {
        // The first application is started outside the try blocks, so its configuration file can
        // still be read after its window closes and then copied for the second start.
        App first = App.start();
        // The `pre/#` filter matches every topic the test publishes, so each `subscriber.next()`
        // returns one of those publishes.
        try (Broker broker = Broker.start(); Subscriber subscriber = new Subscriber(broker, "pre/#")) {
            try (MainWindow window = MainWindow.start(first, broker.port)) {
                window.connect();
                Parent view = window.publish();
                // the default configuration starts with two messages and the pane hidden
                assertEquals(List.of("Switch Fountain ON", "Switch Fountain OFF"), names(window));
                // Shows the clipboard pane; after the restart its toggle is expected to be
                // selected, so this state is saved.
                click(view, "messagesClipboardPaneToggleButton");

                form(view, "pre/a", "one");
                // The add button opens a name dialog; the callback types the name and confirms it.
                // The new cell appears later, hence the await.
                dialog(() -> button(view, "publish.button.AddToClipboard").fire(), pane -> type(pane, "first"));
                Fx.await("a cell for the new message", () -> cell(view, "first") != null);

                // The form now holds other values, so the expected `pre/a 0 false one` proves that
                // publishing from the cell uses the stored topic and payload, not the form's.
                form(view, "pre/other", "not this");
                Fx.run(() -> cellButton(view, "first", "publish.predefined.tooltip.button.publish").fire());
                assertEquals("pre/a 0 false one", subscriber.next());

                dialog(() -> cellButton(view, "first", "publish.predefined.tooltip.button.edit").fire(), pane -> type(pane, "renamed"));
                Fx.await("the cell shows the new name", () -> cell(view, "renamed") != null);

                // The save button stores the current form, including QoS 1, under the existing
                // name. The next publish therefore reports `pre/b 1 false two`.
                form(view, "pre/b", "two");
                Fx.run(() -> ((ToggleButton) node(view, "qos1Button")).setSelected(true));
                dialog(() -> cellButton(view, "renamed", "publish.predefined.tooltip.button.save").fire(), MainWindow::ok);
                Fx.run(() -> cellButton(view, "renamed", "publish.predefined.tooltip.button.publish").fire());
                assertEquals("pre/b 1 false two", subscriber.next());

                dialog(() -> cellButton(view, "Switch Fountain OFF", "publish.predefined.tooltip.button.delete").fire(), MainWindow::ok);
                assertEquals(List.of("Switch Fountain ON", "renamed"), names(window));
                // The cells are looked up on the FX thread; the drag itself runs from the test
                // thread.
                drag(window, Fx.call(() -> cell(view, "renamed")), Fx.call(() -> cell(view, "Switch Fountain ON")));
                assertEquals(List.of("renamed", "Switch Fountain ON"), names(window));
                // Disconnecting is where the configuration is written, so the await must finish
                // before the copy below.
                click(window.connector(), "brokerDisconnectButton");
                Fx.await("saved on disconnect", () -> !window.client.isBrokerConnected());
            }
            Thread.sleep(500);

            App second = App.start();
            // The second application has its own configuration location. Its parent directory is
            // created first, and `Files.copy` would throw if a file were already there.
            Files.createDirectories(second.configFile().getParent());
            Files.copy(first.configFile(), second.configFile());
            try (MainWindow window = MainWindow.start(second, broker.port)) {
                Parent view = window.publish();
                // No connect happens here, so the order and names come only from the copied
                // configuration.
                assertEquals(List.of("renamed", "Switch Fountain ON"), names(window));
                // Index 0 is `renamed` because of the drag, and it must still hold the topic and
                // payload written by the save step.
                Message renamed = Fx.call(() -> window.client.getPreDefinedMessages().get(0));
                assertEquals("pre/b", renamed.getTopic().getName());
                assertEquals("two", renamed.getPayloadAsString());
                assertTrue(Fx.call(() -> ((ToggleButton) node(view, "messagesClipboardPaneToggleButton")).isSelected()));

                // Clearing the clipboard also rewrites the configuration at once, which the file
                // check two lines down confirms.
                dialog(() -> MainWindow.item(view, "publish.menuitem.ClearMessagesClipboard").fire(), MainWindow::ok);
                assertTrue(names(window).isEmpty());
                assertFalse(Files.readString(second.configFile()).contains("renamed"));
            }
        }
    }

    /** Drags with the mouse from an empty spot of one cell onto another. */
    private static void drag(MainWindow window, Node from, Node to) throws Exception {
        // The `Robot` is created on the FX thread and moves the real pointer, so the stage is
        // raised first.
        Robot robot = Fx.call(Robot::new);
        // The item is captured before the drag so the final await can compare by identity.
        Object dragged = Fx.call(((ListCell<?>) from)::getItem);
        Fx.run(window.stage::toFront);
        Bounds a = Fx.call(() -> from.localToScreen(from.getBoundsInLocal()));
        Bounds b = Fx.call(() -> to.localToScreen(to.getBoundsInLocal()));
        // 60 pixels left of the cell's right edge and 15 below its top is the empty spot the doc
        // comment means. Every step uses the same x.
        double x = a.getMaxX() - 60;
        Fx.run(() -> robot.mouseMove(x, a.getMinY() + 15));
        Fx.run(() -> robot.mousePress(MouseButton.PRIMARY));
        // Ten steps move y in a straight line from the source cell to the target, ending 15 pixels
        // below the target's top. For example, with a.minY 100 and b.minY 40, step 5 gives 100 +
        // 15 - 60 * 5 / 10 = 85. The 30 ms pauses give each move time to register as a drag.
        for (int i = 1; i <= 10; i++) {
            double y = a.getMinY() + 15 + (b.getMinY() - a.getMinY()) * i / 10;
            Fx.run(() -> robot.mouseMove(x, y));
            Thread.sleep(30);
        }
        Fx.run(() -> robot.mouseRelease(MouseButton.PRIMARY));
        Fx.await("the drop", () -> window.client.getPreDefinedMessages().get(0) == dragged);
    }

    private static void form(Parent view, String topic, String payload) throws Exception {
        Fx.run(() -> {
            ComboBox<?> topics = node(view, "publishTopicChoiceBox");
            topics.getEditor().setText(topic);
            // as when the focus leaves the typed topic
            topics.commitValue();
            ((TextArea) node(view, "publishMessageArea")).setText(payload);
        });
    }

    /**
     * Fills the first text field of the dialog pane and confirms with OK.
     */
    private static void type(DialogPane pane, String text) {
        ((TextField) pane.lookup(".text-field")).setText(text);
        ok(pane);
    }

    /**
     * The names come in the client's own list order, which is the order the assertions compare.
     */
    private static List<String> names(MainWindow window) throws Exception {
        return Fx.call(() -> window.client.getPreDefinedMessages().stream().map(Message::getName).collect(Collectors.toList()));
    }

    /**
     * Matches on the bundle's text for the key; `get()` throws `NoSuchElementException` when no
     * button shows that text.
     */
    private static Button button(Parent view, String textKey) {
        String text = AppResources.RESOURCE_BUNDLE.getString(textKey);
        return (Button) view.lookupAll(".button").stream()
                .filter(b -> b instanceof Button && text.equals(((Button) b).getText())).findFirst().get();
    }

    /**
     * The list view reuses cells, so invisible cells and cells not holding a `Message` are
     * skipped. When no cell matches, the method returns null, which the awaits treat as not yet
     * shown.
     */
    private static ListCell<?> cell(Parent view, String name) {
        ListView<?> list = node(view, "messagesClipboardListView");
        return (ListCell<?>) list.lookupAll(".list-cell").stream()
                .filter(c -> c.isVisible() && ((ListCell<?>) c).getItem() instanceof Message
                        && name.equals(((Message) ((ListCell<?>) c).getItem()).getName()))
                .findFirst().orElse(null);
    }

    /**
     * The cell buttons are told apart by their tooltip text. A missing cell fails with a
     * `NullPointerException`, and a missing button fails with the `AssertionError` below.
     */
    private static ButtonBase cellButton(Parent view, String name, String tooltipKey) {
        String tooltip = AppResources.RESOURCE_BUNDLE.getString(tooltipKey);
        for (Node node : cell(view, name).lookupAll(".button")) {
            ButtonBase button = (ButtonBase) node;
            if (button.getTooltip() != null && tooltip.equals(button.getTooltip().getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + tooltipKey + " on " + name);
    }
}
