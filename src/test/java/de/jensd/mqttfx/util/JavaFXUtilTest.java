/*
 * Checks that addAlwaysOneSelectedSupport keeps a toggle group from ending up with nothing
 * selected. Unselecting the selected button leaves it selected, while selecting another button
 * still moves the selection. Everything runs on the FX thread.
 */
package de.jensd.mqttfx.util;

import static org.junit.jupiter.api.Assertions.assertSame;

import de.jensd.mqttfx.Fx;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

import org.junit.jupiter.api.Test;

class JavaFXUtilTest {

    @Test
    void deselectingTheSelectedToggleKeepsItSelected() throws Exception {
        Fx.run(() -> {
            ToggleGroup group = new ToggleGroup();
            ToggleButton qos0 = new ToggleButton("0");
            ToggleButton qos1 = new ToggleButton("1");
            group.getToggles().addAll(qos0, qos1);
            JavaFXUtil.get().addAlwaysOneSelectedSupport(group);
            qos1.setSelected(true);
            qos1.setSelected(false);
            assertSame(qos1, group.getSelectedToggle());
            qos0.setSelected(true);
            assertSame(qos0, group.getSelectedToggle());
        });
    }
}
