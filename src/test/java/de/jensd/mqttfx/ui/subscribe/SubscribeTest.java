/*
 * Subscribe-tab tests against a local broker, with a second client, Subscriber, that publishes.
 * The first test follows one message from the broker into the received list, its details pane and
 * its topic tile. It then subscribes with Enter and unsubscribes with the button and with the
 * tile. The second test drives the tab's menu items for all recent topics and the dialogs that
 * clear histories. The third shows that a $SYS topic is refused until the settings allow it. The
 * helpers type a topic into the combo box's editor, read the subscribed and recent topic names,
 * and find a topic tile and its buttons by the text they show.
 */
package de.jensd.mqttfx.ui.subscribe;

import static de.jensd.mqttfx.ui.MainWindow.anyItem;
import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.dialog;
import static de.jensd.mqttfx.ui.MainWindow.item;
import static de.jensd.mqttfx.ui.MainWindow.menu;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.ui.MainWindow;
import de.jensd.mqttfx.ui.Subscriber;
import de.jensd.mqttfx.ui.cells.topic.TopicTile;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

class SubscribeTest {

    @Test
    void subscribesSeesMessagesAndUnsubscribes() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port);
                Subscriber other = new Subscriber(broker)) {
            window.connect();
            Parent view = window.subscribe();
            Parent received = window.received();

            type(view, "sub/#");
            // QoS 1 is chosen before subscribing, and the details later show QoS 1.
            Fx.run(() -> ((ToggleButton) node(view, "qos1Button")).setSelected(true));
            click(view, "subscribeButton");
            other.client.publish("sub/a", "hi".getBytes(), 1, false);
            // Waits until exactly one message is in the details list.
            Fx.await("the message in the list", () -> ((ListView<?>) node(received, "receivedMessagesDetailsListView")).getItems().size() == 1);
            Node details = Fx.call(() -> node(received, "messageDetailsBox"));
            // The details are filled in after the list changes, so they are waited for rather than
            // read at once.
            Fx.await("its details", () -> "hi".equals(((TextArea) node(received, "selectedMessageTextArea")).getText()));
            assertEquals("sub/a", Fx.call(() -> ((TextField) node(received, "messageTopicLabel")).getText()));
            // The details name both the topic the message came on and the wildcard subscription
            // that matched it.
            assertEquals("sub/#", Fx.call(() -> ((Label) node(received, "messageWildcardTopicLabel")).getText()));
            assertEquals("QoS 1", Fx.call(() -> ((Label) node(received, "messageQoSLabel")).getText()));
            // The colour given to the subscription must appear in the style of both the details'
            // colour indicator and the tile's.
            String color = Fx.call(() -> window.client.getSubscribedTopicsMap().get("sub/#").getColor());
            assertTrue(Fx.call(() -> details.lookup("#colorIndicator").getStyle()).contains(color));
            TopicTile tile = tile(received, "sub/#");
            Fx.await("the count on the tile", () -> "1".equals(((Label) tile.lookup("#messagesCountLabel")).getText()));
            assertTrue(Fx.call(() -> tile.lookup("#colorIndicator").getStyle()).contains(color));

            // Enter subscribes too
            type(view, "enter/t");
            // A KEY_PRESSED Enter on the editor subscribes to the typed topic without a button
            // click.
            Fx.run(() -> Event.fireEvent(((ComboBox<?>) node(view, "subscribeTopicComboBox")).getEditor(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
            assertEquals(Set.of("sub/#", "enter/t"), subscribed(window));
            // the button unsubscribes the topic in the field, the tile its own
            click(view, "unsubscribeButton");
            TopicTile subTile = tile(received, "sub/#");
            Fx.run(() -> tileButton(subTile, "topic.tile.button.Unsubscribe").fire());
            assertEquals(Set.of(), subscribed(window));
            // These are published after both unsubscribes, so neither must be received.
            other.publish("enter/t", "gone");
            other.publish("sub/a", "gone");
            type(view, "last");
            click(view, "subscribeButton");
            other.publish("last", "here");
            // The count is the one hi message plus here, so 2. Any gone message that arrived would
            // make it 3, or change the last topic checked below.
            Fx.await("the next message", () -> window.client.getReceivedMessagesCount() >= 2);
            assertEquals(2, Fx.call(window.client::getReceivedMessagesCount));
            assertEquals("last", Fx.call(() -> window.client.getLastReceivedMessage().getTopic().getName()));
        }
    }

    @Test
    void allRecentTopicsAreSubscribedAndUnsubscribedAndTheHistoriesCleared() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port);
                Subscriber other = new Subscriber(broker)) {
            window.connect();
            Parent view = window.subscribe();
            // Subscribing to r/1 and r/2 makes both recent topics.
            for (String topic : List.of("r/1", "r/2")) {
                type(view, topic);
                click(view, "subscribeButton");
            }
            menu(view, "subscribe.menuitem.UnsubscribeAllTopics");
            assertEquals(Set.of(), subscribed(window));
            menu(view, "subscribe.menuitem.SubscribeToAllRecent");
            // The recent list also holds home/garden/fountain, which the test never typed, so
            // three subscriptions are expected.
            Fx.await("all recent topics subscribed", () -> window.client.getSubscribedTopics().size() == 3);
            assertEquals(Set.of("home/garden/fountain", "r/1", "r/2"), subscribed(window));
            // offered only while a recent topic is not subscribed; item() fails on a disabled one
            MenuItem clearItem = Fx.call(() -> anyItem(view, "subscribe.menuitem.ClearNotSubscribedTopicsHistory"));
            // While every recent topic is subscribed, the clear-not-subscribed item is disabled.
            assertTrue(Fx.call(clearItem::isDisable));
            // One received message gives the message-history clear something to remove.
            other.publish("r/1", "x");
            Fx.await("a message", () -> window.client.getReceivedMessages().size() == 1);

            // The field still holds r/2, the last topic typed, so r/2 becomes the only recent
            // topic that is not subscribed. The clear then leaves home/garden/fountain and r/1.
            click(view, "unsubscribeButton");
            dialog(() -> item(view, "subscribe.menuitem.ClearNotSubscribedTopicsHistory").fire(), MainWindow::ok);
            assertEquals(List.of("home/garden/fountain", "r/1"), recent(view));
            // After that clear, every remaining recent topic is subscribed, so the item is
            // disabled again.
            assertTrue(Fx.call(clearItem::isDisable));
            dialog(() -> item(view, "subscribe.menuitem.ClearMessagesHistory").fire(), MainWindow::ok);
            assertTrue(Fx.call(() -> window.client.getReceivedMessages().isEmpty()));
            // Clearing the topic history empties both the combo box and the profile's recent
            // subscription topics.
            dialog(() -> item(view, "subscribe.menuitem.ClearTopicsHistory").fire(), MainWindow::ok);
            assertEquals(List.of(), recent(view));
            assertEquals(List.of(), Fx.call(() -> window.client.getConnectionProfile().getRecentSubscriptionTopics()));
        }
    }

    @Test
    void sysTopicsAreSubscribedOnlyWhenTheSettingsAllowThem() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port)) {
            window.connect();
            Parent view = window.subscribe();
            type(view, "$SYS/broker/uptime");
            click(view, "subscribeButton");
            // With the $SYS setting off, the click leaves no subscription.
            assertEquals(Set.of(), subscribed(window));

            Fx.run(() -> window.appModel.setSysTopicsSubscritionsEnabled(true));
            // The field still holds the $SYS topic, so the same click now subscribes to it.
            click(view, "subscribeButton");
            assertEquals(Set.of("$SYS/broker/uptime"), subscribed(window));
            // A message on the $SYS topic has to arrive before the test ends.
            Fx.await("a $SYS message", () -> !window.client.getReceivedMessages().isEmpty());
        }
    }

    /** Types a topic as a user does; the key events keep the buttons in step. */
    private static void type(Parent view, String topic) throws Exception {
        // Both the text and the key event are set inside one FX-thread call.
        Fx.run(() -> {
            ComboBox<?> combo = node(view, "subscribeTopicComboBox");
            combo.getEditor().setText(topic);
            Event.fireEvent(combo.getEditor(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
        });
    }

    private static Set<String> subscribed(MainWindow window) throws Exception {
        // Names are collected into a set, so order and duplicates don't matter to the checks.
        return Fx.call(() -> window.client.getSubscribedTopics().stream().map(Topic::getName).collect(Collectors.toSet()));
    }

    private static List<String> recent(Parent view) throws Exception {
        // The recent items are sorted by name, so the checks don't depend on the combo box's
        // order.
        return Fx.call(() -> ((ComboBox<?>) node(view, "subscribeTopicComboBox")).getItems().stream()
                .map(t -> ((Topic) t).getName()).sorted().collect(Collectors.toList()));
    }

    private static TopicTile tile(Parent received, String topic) throws Exception {
        // Waits until a tile exists, then looks it up again on the FX thread to return it.
        Fx.await("a tile for " + topic, () -> findTile(received, topic) != null);
        return Fx.call(() -> findTile(received, topic));
    }

    private static TopicTile findTile(Parent received, String topic) {
        // Matches labels with the id topicNameLabel and the given text. The label's grandparent is
        // taken as the tile, and only tiles inside a visible cell count, so a cell the list view
        // keeps but does not show is skipped. Returns null when nothing matches.
        return (TopicTile) node(received, "subscribedTopicsListView").lookupAll(".label").stream()
                .filter(l -> "topicNameLabel".equals(l.getId()) && topic.equals(((Label) l).getText()))
                .map(l -> l.getParent().getParent()).filter(TopicTile.class::isInstance)
                .filter(t -> t.getParent() != null && t.getParent().isVisible())
                .findFirst().orElse(null);
    }

    private static Button tileButton(TopicTile tile, String textKey) {
        // The button is matched by its shown text, read from the resource bundle by key. get()
        // throws if no button has that text.
        String text = AppResources.RESOURCE_BUNDLE.getString(textKey);
        return (Button) tile.lookupAll(".button").stream().filter(Button.class::isInstance)
                .filter(b -> text.equals(((Button) b).getText())).findFirst().get();
    }
}
