package de.jensd.mqttfx.util;

import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;

public class JavaFXUtil {

    private static JavaFXUtil instance;

    /**
     * Created on first use; every later call returns the same instance.
     */
    public static JavaFXUtil get() {
        if (instance == null) {
            instance = new JavaFXUtil();
        }
        return instance;
    }

    /**
     * Keeps one toggle of the group selected: deselecting the selected toggle selects it again.
     */
    public void addAlwaysOneSelectedSupport(ToggleGroup toggleGroup) {
        toggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Both null means nothing was selected before, so a group that starts empty stays
            // empty.
            if (newValue == null && oldValue != null) {
                oldValue.setSelected(true);
            }
        });
    }

    /**
     * Opens the pane while its radio button is selected and closes it otherwise. A listener, not a
     * binding, so that a click on the pane's title may still open or close it.
     */
    public void expandWhileSelected(TitledPane pane, RadioButton radioButton) {
        pane.setExpanded(radioButton.isSelected());
        // The listener reacts only to later changes, which is why the line above sets the current
        // state.
        radioButton.selectedProperty().addListener((observable, oldValue, newValue) -> pane.setExpanded(newValue));
    }
}
