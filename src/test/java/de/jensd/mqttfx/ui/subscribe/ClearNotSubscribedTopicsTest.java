package de.jensd.mqttfx.ui.subscribe;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.dialog;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.ui.MainWindow;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

class ClearNotSubscribedTopicsTest {

    @Test
    void theItemIsOfferedOnlyWhileARecentTopicIsNotSubscribedAndRemovesThose() throws Exception {
        try (Broker broker = Broker.start(); MainWindow window = MainWindow.start(broker.port)) {
            window.connect();
            Parent view = window.subscribe();
            String text = AppResources.RESOURCE_BUNDLE.getString("subscribe.menuitem.ClearNotSubscribedTopicsHistory");
            MenuItem item = Fx.call(() -> ((MenuButton) node(view, "optionsButton")).getItems().stream()
                    .filter(i -> text.equals(i.getText())).findFirst().get());
            type(view, "r/1");
            click(view, "subscribeButton");
            Fx.await("subscribed", () -> window.client.getSubscribedTopicsMap().containsKey("r/1"));
            assertFalse(Fx.call(item::isDisable));

            dialog(item::fire, MainWindow::ok);
            assertEquals(List.of("r/1"), Fx.call(() -> ((ComboBox<?>) node(view, "subscribeTopicComboBox")).getItems().stream()
                    .map(t -> ((Topic) t).getName()).collect(Collectors.toList())));
            assertTrue(Fx.call(item::isDisable));

            // picked from the list, as the button unsubscribes the selected topic
            Fx.run(() -> ((ComboBox<?>) node(view, "subscribeTopicComboBox")).getSelectionModel().select(0));
            click(view, "unsubscribeButton");
            Fx.await("unsubscribed", () -> window.client.getSubscribedTopicsMap().isEmpty());
            assertFalse(Fx.call(item::isDisable));
        }
    }

    private static void type(Parent view, String topic) throws Exception {
        Fx.run(() -> {
            ComboBox<?> combo = node(view, "subscribeTopicComboBox");
            combo.getEditor().setText(topic);
            Event.fireEvent(combo.getEditor(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
        });
    }
}
