// Stand-in for the maker's de.jensd.shichimifx tab detacher: lets the tabs of a TabPane be
// dragged out into windows of their own, which give the tab back when they are closed.
package de.jensd.shichimifx.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class TabPaneDetacher {

    private static final String TAB_HEADER_AREA_STYLE_CLASS = "tab-header-area";

    private final BooleanProperty alwaysOnTop = new SimpleBooleanProperty(false);
    private final ObservableList<String> stylesheets = FXCollections.observableArrayList();
    // Every tab the pane ever had, in the order the pane first had them; it decides where a tab
    // goes back to.
    private final List<Tab> tabOrder = new ArrayList<>();
    private final Map<Tab, Stage> detachedStages = new HashMap<>();
    private TabPane tabPane;
    private Tab pressedTab;
    private Tab draggedTab;

    private TabPaneDetacher() {
    }

    public static TabPaneDetacher create() {
        return new TabPaneDetacher();
    }

    /**
     * A tab whose header is dragged and let go outside the pane's window opens in a window of
     * its own.
     */
    public TabPaneDetacher makeTabsDetachable(TabPane tabPane) {
        this.tabPane = tabPane;
        tabOrder.clear();
        tabOrder.addAll(tabPane.getTabs());
        tabPane.getTabs().addListener((ListChangeListener<Tab>) change -> {
            while (change.next()) {
                for (Tab tab : change.getAddedSubList()) {
                    if (!tabOrder.contains(tab)) {
                        tabOrder.add(tab);
                    }
                }
            }
        });
        tabPane.addEventFilter(MouseEvent.MOUSE_PRESSED, this::onMousePressed);
        tabPane.addEventFilter(MouseEvent.DRAG_DETECTED, this::onDragDetected);
        tabPane.addEventFilter(MouseEvent.MOUSE_RELEASED, this::onMouseReleased);
        return this;
    }

    /**
     * The style sheets of the detached windows; each call replaces the earlier ones, also in the
     * windows that are open.
     */
    public TabPaneDetacher stylesheets(String... stylesheets) {
        this.stylesheets.setAll(stylesheets);
        return this;
    }

    public TabPaneDetacher alwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop.set(alwaysOnTop);
        return this;
    }

    /**
     * Whether the detached windows stay above other windows; a change applies to open windows too.
     */
    public BooleanProperty alwaysOnTopProperty() {
        return alwaysOnTop;
    }

    /**
     * Moves the tab's content into a window of its own. If the tab already has one, that window
     * comes to the front.
     */
    public void openTabInStage(Tab tab) {
        openTabInStage(tab, Double.NaN, Double.NaN);
    }

    /**
     * A drag is detected only after the mouse has moved, maybe off the header, so the header is
     * taken from where the mouse was pressed.
     */
    private void onMousePressed(MouseEvent event) {
        pressedTab = event.getButton() == MouseButton.PRIMARY
                ? findTabHeader(event.getPickResult().getIntersectedNode()) : null;
    }

    private void onDragDetected(MouseEvent event) {
        if (pressedTab != null) {
            draggedTab = pressedTab;
            tabPane.getScene().setCursor(Cursor.MOVE);
        }
    }

    private void onMouseReleased(MouseEvent event) {
        pressedTab = null;
        if (draggedTab == null) {
            return;
        }
        Tab tab = draggedTab;
        draggedTab = null;
        tabPane.getScene().setCursor(null);
        Window window = tabPane.getScene().getWindow();
        boolean insideWindow = window != null
                && event.getScreenX() >= window.getX() && event.getScreenX() <= window.getX() + window.getWidth()
                && event.getScreenY() >= window.getY() && event.getScreenY() <= window.getY() + window.getHeight();
        if (!insideWindow) {
            openTabInStage(tab, event.getScreenX(), event.getScreenY());
        }
    }

    /**
     * The tab whose header holds the node, or null when the node is not in the header area.
     */
    private Tab findTabHeader(Node node) {
        Tab tab = null;
        boolean inHeaderArea = false;
        for (Node current = node; current != null && current != tabPane; current = current.getParent()) {
            Object property = current.getProperties().get(Tab.class);
            if (tab == null && property instanceof Tab) {
                tab = (Tab) property;
            }
            if (current.getStyleClass().contains(TAB_HEADER_AREA_STYLE_CLASS)) {
                inHeaderArea = true;
            }
        }
        if (!inHeaderArea) {
            return null;
        }
        // A press on a header selects its tab, so the selected tab is the dragged one when the
        // header does not tell.
        return tab != null ? tab : tabPane.getSelectionModel().getSelectedItem();
    }

    private void openTabInStage(Tab tab, double screenX, double screenY) {
        if (tab == null || tabPane == null) {
            return;
        }
        Stage openStage = detachedStages.get(tab);
        if (openStage != null) {
            openStage.toFront();
            return;
        }
        if (!tabPane.getTabs().contains(tab)) {
            return;
        }
        Node content = tab.getContent();
        double width = content != null ? content.getLayoutBounds().getWidth() : 0;
        double height = content != null ? content.getLayoutBounds().getHeight() : 0;
        tabPane.getTabs().remove(tab);
        tab.setContent(null);

        BorderPane root = new BorderPane(content);
        Scene scene = width > 0 && height > 0 ? new Scene(root, width, height) : new Scene(root);
        Bindings.bindContent(scene.getStylesheets(), stylesheets);

        Stage stage = new Stage();
        stage.setTitle(tab.getText());
        stage.setScene(scene);
        Window mainWindow = tabPane.getScene() != null ? tabPane.getScene().getWindow() : null;
        if (mainWindow instanceof Stage) {
            stage.getIcons().setAll(((Stage) mainWindow).getIcons());
        }
        if (!Double.isNaN(screenX) && !Double.isNaN(screenY)) {
            stage.setX(screenX);
            stage.setY(screenY);
        }
        stage.setAlwaysOnTop(alwaysOnTop.get());
        ChangeListener<Boolean> alwaysOnTopListener = (observable, oldValue, newValue) -> stage.setAlwaysOnTop(newValue);
        alwaysOnTop.addListener(alwaysOnTopListener);

        stage.setOnHidden(event -> {
            alwaysOnTop.removeListener(alwaysOnTopListener);
            Bindings.unbindContent(scene.getStylesheets(), stylesheets);
            detachedStages.remove(tab);
            root.setCenter(null);
            tab.setContent(content);
            reattach(tab);
        });
        detachedStages.put(tab, stage);
        stage.show();
    }

    /**
     * Puts the tab back after the tabs that came before it originally, and selects it.
     */
    private void reattach(Tab tab) {
        int ownOrder = tabOrder.indexOf(tab);
        List<Tab> tabs = tabPane.getTabs();
        int index = 0;
        for (int i = 0; i < tabs.size(); i++) {
            int order = tabOrder.indexOf(tabs.get(i));
            if (order >= 0 && order < ownOrder) {
                index = i + 1;
            }
        }
        tabs.add(index, tab);
        tabPane.getSelectionModel().select(tab);
    }
}
