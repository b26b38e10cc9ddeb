/*
 * Starts the program, builds the main window on a new stage on the FX thread, then checks that it
 * is showing and holds exactly 5 tabs.
 */
package de.jensd.mqttfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class StartAppTest {

    @Test
    void mainWindowComesUpWithItsTabs() throws Exception {
        try (App app = App.start()) {
            Stage stage = Fx.call(() -> {
                Stage primaryStage = new Stage();
                app.get(StartApp.class).start(primaryStage, null);
                return primaryStage;
            });
            TabPane tabs = Fx.call(() -> find(stage.getScene().getRoot(), TabPane.class));
            assertEquals(5, tabs.getTabs().size());
            assertTrue(Fx.call(stage::isShowing));
            Fx.run(stage::hide);
        }
    }

    /**
     * Depth-first pre-order search. The node itself is tested before its children, the first match
     * in child order wins, and null means no node of that type exists.
     */
    static <T> T find(Node node, Class<T> type) {
        if (type.isInstance(node)) {
            return type.cast(node);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
