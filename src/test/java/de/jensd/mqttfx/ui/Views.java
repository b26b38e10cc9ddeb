package de.jensd.mqttfx.ui;

import de.jensd.mqttfx.configuration.AppResources;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;

/**
 * What a user sees of a node in a view of tabs and titled panes; call on the FX thread.
 */
public class Views {

    /** Brings the tabs that hold the node to the front, as a user clicks them. */
    public static void reveal(Node node) {
        // Starts at the node itself and walks every ancestor, so nested tab panes each select the
        // tab on the path, inner and outer alike.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n instanceof TabPane) {
                TabPane tabs = (TabPane) n;
                // A tab with null content never matches, because contains never meets null while
                // walking up from the node.
                tabs.getTabs().stream().filter(t -> contains(t.getContent(), node)).forEach(tabs.getSelectionModel()::select);
            }
        }
    }

    /** Whether the node and all its parents are visible and no titled pane around it is closed. */
    public static boolean shown(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            // A collapsed titled pane hides its content even though every node in it still reports
            // itself visible.
            if (!n.isVisible() || (n instanceof TitledPane && !((TitledPane) n).isExpanded())) {
                return false;
            }
        }
        return true;
    }

    /** The button of the view whose text has the given key. */
    public static Button button(Parent view, String textKey) {
        String text = AppResources.RESOURCE_BUNDLE.getString(textKey);
        // getString fails on an unknown key, and get() throws when no button has the text. When
        // several buttons share the text, the first found wins.
        return view.lookupAll(".button").stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * True when parent is the node itself or any of its ancestors. A null parent gives false.
     */
    private static boolean contains(Node parent, Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == parent) {
                return true;
            }
        }
        return false;
    }
}
