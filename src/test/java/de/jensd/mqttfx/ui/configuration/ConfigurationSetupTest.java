/*
 * Writes a truncated XML configuration where a fresh App expects its file, then starts the program
 * through StartApp and checks that the setup screen appears with a link naming that file. Firing
 * the link and hiding any extra windows must leave the broken file untouched. Choosing to create a
 * new configuration and running the OK action's method must write a default configuration. A
 * second App started from a copy of that file must then open straight into the main window's tabs.
 */
package de.jensd.mqttfx.ui.configuration;

import static de.jensd.mqttfx.ui.MainWindow.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.ui.StartApp;

import java.nio.file.Files;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class ConfigurationSetupTest {

    @Test
    void anUnreadableConfigurationShowsTheSetupScreenWhichWritesAFreshOne() throws Exception {
        App app = App.start();
        // A new App's configuration directory may not exist yet, and writeString fails without it.
        Files.createDirectories(app.configFile().getParent());
        // The tags are never closed, so the file cannot be read as XML.
        String broken = "<configuration><uiConfiguration><styleName>DARK";
        Files.writeString(app.configFile(), broken);
        try (app) {
            Stage stage = start(app);
            Parent setup = Fx.call(() -> stage.getScene().getRoot());
            assertNotNull(Fx.call(() -> node(setup, "createNewRadioButton")));
            Hyperlink link = Fx.call(() -> node(setup, "configFileLink"));
            // The link text must be the full path of the configuration file.
            assertEquals(app.configFile().toString(), Fx.call(link::getText));

            // the link hands the file to the desktop; the program keeps answering meanwhile
            Fx.run(link::fire);
            // Whatever the link started in the common pool gets up to 20 seconds to finish before
            // the windows are looked at.
            ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.SECONDS);
            // Every other showing window is hidden; toList copies the list first, because hiding a
            // window removes it from Window.getWindows while it is being walked.
            Fx.run(() -> Window.getWindows().stream().filter(w -> w != stage && w.isShowing()).toList().forEach(Window::hide));
            // The setup screen must not touch the broken file before the user has chosen what to
            // do.
            assertEquals(broken, Files.readString(app.configFile()));

            Fx.run(() -> ((RadioButton) node(setup, "createNewRadioButton")).fire());
            // Choosing Create New must enable OK.
            assertFalse(Fx.call(() -> node(setup, "okButton").isDisabled()));
            // what OK does before it leaves the program
            Fx.run(((ConfigurationSetupController) Fx.call(() -> app.get(ConfigurationSetup.class).getController()))::createNewConfiguration);
            assertTrue(Files.readString(app.configFile()).contains("<profileName>local mosquitto</profileName>"));
            Fx.run(stage::hide);
        }

        // The second App reads its configuration from next.configFile(), so the file written above
        // is copied there first.
        App next = App.start();
        Files.createDirectories(next.configFile().getParent());
        Files.copy(app.configFile(), next.configFile());
        try (next) {
            Stage stage = start(next);
            // A .tab-pane under the root shows that the main window loaded instead of the setup
            // screen.
            assertNotNull(Fx.call(() -> stage.getScene().getRoot().lookup(".tab-pane")));
            Fx.run(stage::hide);
        }
    }

    /**
     * Creates the Stage on the FX thread, as JavaFX requires, and starts the program into it with
     * null as the second argument.
     */
    private static Stage start(App app) throws Exception {
        return Fx.call(() -> {
            Stage stage = new Stage();
            app.get(StartApp.class).start(stage, null);
            return stage;
        });
    }
}
