/*
 * Checks that each setting in the settings editor survives a restart. A first app changes them
 * through the editor's controls and saves the configuration. A second app, started on a copy of
 * that config file, must then show every changed value. The helpers open the editor stage and
 * return its root, read the check boxes in CHECK_BOXES order, fire a button or toggle, and set a
 * text field, each on the FX thread through Fx.
 */
package de.jensd.mqttfx.ui.settingseditor;

import static de.jensd.mqttfx.ui.MainWindow.click;
import static de.jensd.mqttfx.ui.MainWindow.dialog;
import static de.jensd.mqttfx.ui.MainWindow.node;
import static de.jensd.mqttfx.ui.Views.button;
import static de.jensd.mqttfx.ui.Views.reveal;
import static de.jensd.mqttfx.ui.Views.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.ui.MainWindow;
import de.jensd.mqttfx.ui.Stages;
import de.jensd.mqttfx.ui.theme.Style;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class SettingsEditorTest {

    /**
     * The order matters, because checks() returns the states in this order and the expected lists
     * match them by index.
     */
    private static final List<String> CHECK_BOXES = List.of("checkForUpdateOnAppCheckBox", "detachedTabsAlwaysOnTopCheckBox",
            "sysTopicsSubscriptionsEnabledCheckBox", "clearMessageBufferOnDisconnectCheckBox", "clearMessageBufferOnUnsubscribeCheckBox");

    @Test
    void everySettingIsStoredAndRestoredAfterARestart() throws Exception {
        App first = App.start();
        Path copy = first.home.resolve("edited.css");
        // No broker is started in this test and it never connects.
        try (MainWindow window = MainWindow.start(first, 1883)) {
            Parent settings = open(window);
            // These are the defaults: only the first and fourth boxes are on. Firing each box
            // flips it, so after the restart the expected list is the negation, [false, true,
            // true, false, true].
            assertEquals(List.of(true, false, false, true, false), checks(settings));
            for (String id : CHECK_BOXES) {
                fire(settings, id);
            }

            // Dynamic is chosen first to show that the model follows the radio button at once.
            // Fixed is chosen next, so fixed size with the slider value is what gets saved.
            fire(settings, "dynamicMessageFontSizeRadioButton");
            assertTrue(Fx.call(window.appModel::isDynamicMessageBodyFontSize));
            fire(settings, "fixedMessageFontSizeRadioButton");
            Fx.run(() -> ((Slider) node(settings, "fixedMessageFontSizeSlider")).setValue(2.0));
            // A slider value of 2.0 gives the preview label the style -fx-font-size:2.0em;.
            assertEquals("-fx-font-size:2.0em;", Fx.call(() -> node(settings, "fixedMessageFontSizePreviewLabel").getStyle()));
            Fx.run(() -> ((TextField) node(settings, "receivedMessagesBufferSizeTextField")).setText("500"));

            fire(settings, "useCustomScriptEditorRadioButton");
            // Editing the CSS file below runs this command, which copies the file to edited.css in
            // the app home.
            type(settings, "customScriptEditorCommandTextField", "cp %f " + copy);

            // the custom theme's fields show once it is chosen; a template is made there and edited
            fire(settings, "customThemeRadioButton");
            // The field is checked as shown only after reveal has been applied to it.
            Fx.run(() -> reveal(node(settings, "customStyleCssFileTextField")));
            assertTrue(Fx.call(() -> shown(node(settings, "customStyleCssFileTextField"))));
            // Creating the template opens a dialog that is confirmed with OK, and the template is
            // written under MQTT-FX/styles in the app home.
            dialog(() -> button(settings, "settings.editor.button.CreateCustomCssTemplate").fire(), MainWindow::ok);
            Path template = first.home.resolve("MQTT-FX/styles/mqttfx_custom_theme.css.template");
            assertTrue(Files.exists(template));
            type(settings, "customStyleCssFileTextField", template.toString());
            // The edit button runs the custom command on the file named in the field, so the copy
            // appears once the command has run.
            click(settings, "editCustomCssButton");
            Fx.await("the template edited with the custom command", () -> Files.exists(copy));

            Message message = new Message();
            message.setTopic(new Topic("a"));
            // A message is put in the client's received list so that clearing the history has
            // something to remove.
            Fx.run(() -> window.client.getReceivedMessages().add(message));
            Fx.run(() -> button(settings, "settings.editor.button.ClearMessagesHistory").fire());
            assertTrue(Fx.call(() -> window.client.getReceivedMessages().isEmpty()));

            fire(settings, "darkThemeRadioButton");
            Fx.run(() -> button(settings, "settings.editor.button.Ok").fire());
            // OK closes the editor's window.
            assertFalse(Fx.call(() -> settings.getScene().getWindow().isShowing()));
            // Saving here writes the config file before it is copied for the second app.
            Fx.run(window.appModel::saveConfiguration);
        }

        App second = App.start();
        // Files.copy fails if the target's folder is missing, so the folder is created first.
        Files.createDirectories(second.configFile().getParent());
        Files.copy(first.configFile(), second.configFile());
        try (MainWindow window = MainWindow.start(second, 1883)) {
            // The dark theme must already be on the main stage's scene at start, not only inside
            // the editor.
            assertTrue(Fx.call(() -> window.stage.getScene().getStylesheets().contains(Style.DARK.cssRessourceAsExternalForm())));
            Parent settings = open(window);
            assertEquals(List.of(false, true, true, false, true), checks(settings));
            assertTrue(Fx.call(() -> ((RadioButton) node(settings, "darkThemeRadioButton")).isSelected()));
            assertTrue(Fx.call(() -> ((RadioButton) node(settings, "fixedMessageFontSizeRadioButton")).isSelected()));
            assertEquals(2.0, Fx.call(() -> ((Slider) node(settings, "fixedMessageFontSizeSlider")).getValue()));
            assertEquals("500", Fx.call(() -> ((TextField) node(settings, "receivedMessagesBufferSizeTextField")).getText()));
            assertTrue(Fx.call(() -> ((RadioButton) node(settings, "useCustomScriptEditorRadioButton")).isSelected()));
            assertEquals("cp %f " + copy, Fx.call(() -> ((TextField) node(settings, "customScriptEditorCommandTextField")).getText()));
            // Only the end of the path is checked, since the full path lies under the first app's
            // home.
            assertTrue(Fx.call(() -> ((TextField) node(settings, "customStyleCssFileTextField")).getText()).endsWith(".css.template"));
        }
    }

    /**
     * Shows the settings editor and returns the root of its stage, on the FX thread.
     */
    private static Parent open(MainWindow window) throws Exception {
        return Fx.call(() -> {
            Stages stages = window.app.get(Stages.class);
            stages.showSettingsEditor();
            return stages.getSettingsEditorStage().getScene().getRoot();
        });
    }

    private static List<Boolean> checks(Parent settings) throws Exception {
        // Reads each box's state in CHECK_BOXES order into a list.
        return Fx.call(() -> CHECK_BOXES.stream().map(id -> ((CheckBox) node(settings, id)).isSelected()).toList());
    }

    private static void fire(Parent view, String id) throws Exception {
        // ButtonBase covers check boxes, radio buttons and buttons alike; firing a check box flips
        // it, and firing a radio button selects it.
        Fx.run(() -> ((ButtonBase) node(view, id)).fire());
    }

    private static void type(Parent view, String id, String text) throws Exception {
        // Sets the text directly, with no key events.
        Fx.run(() -> ((TextField) node(view, id)).setText(text));
    }
}
