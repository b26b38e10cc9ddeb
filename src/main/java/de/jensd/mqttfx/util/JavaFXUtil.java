package de.jensd.mqttfx.util;

import javafx.scene.control.ToggleGroup;

public class JavaFXUtil {

    private static JavaFXUtil instance;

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
            if (newValue == null && oldValue != null) {
                oldValue.setSelected(true);
            }
        });
    }
}
