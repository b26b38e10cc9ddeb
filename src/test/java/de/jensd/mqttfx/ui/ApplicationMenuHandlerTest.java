/*
 * Tests the update check and the exit confirmation through real dialogs. The update tests point
 * the update URL property at an appcast file written to a temp folder and restore the earlier
 * value afterwards. An appcast listing 1.7.1 must be answered as up to date. One listing 9.9.9 is
 * offered at start and from the menu, where the checkbox mirrors the stored start-up choice and
 * Yes opens the update pane. Exit must ask each time it is requested, and the window geometry
 * saved by one run must come back in a fresh run reading the copied configuration.
 */
package de.jensd.mqttfx.ui;

import static de.jensd.mqttfx.ui.MainWindow.dialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.shichimifx.refuel.UpdatePane;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationMenuHandlerTest {

    private static final String UPDATE_URL = "de.jensd.mqttfx.updateURL";

    @Test
    void theRunningVersionInTheAppcastIsAnsweredUpToDate(@TempDir Path dir) throws Exception {
        String fixed = System.getProperty(UPDATE_URL);
        System.setProperty(UPDATE_URL, appcast(dir, "1.7.1").toUri().toString());
        try (MainWindow window = MainWindow.start(App.start(), 1883)) {
            ApplicationMenuHandler handler = window.app.get(ApplicationMenuHandler.class);
            String upToDate = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.uptodate.message");
            // dialog() runs the opener later on the FX thread, waits for a showing DialogPane,
            // then answers it on the FX thread.
            dialog(handler::onCheckForUpdates, pane -> {
                assertEquals(upToDate, pane.getHeaderText());
                MainWindow.ok(pane);
            });
        } finally {
            System.setProperty(UPDATE_URL, fixed);
        }
    }

    @Test
    void aNewerVersionIsOfferedAtStartAndFromTheMenuAndOpensTheUpdatePane(@TempDir Path dir) throws Exception {
        String fixed = System.getProperty(UPDATE_URL);
        System.setProperty(UPDATE_URL, appcast(dir, "9.9.9").toUri().toString());
        try (App app = App.start()) {
            // An array, so the lambda run on the FX thread can hand the new stage back.
            Stage[] stage = new Stage[1];
            // at start, the box shows the stored choice; unticked, it is stored
            dialog(() -> {
                stage[0] = new Stage();
                app.get(StartApp.class).start(stage[0], null);
            }, pane -> {
                assertTrue(box(pane).isSelected());
                box(pane).setSelected(false);
                press(pane, ButtonType.NO);
            });
            Fx.await("the main window", () -> stage[0] != null && stage[0].isShowing());
            MqttFXAppModel appModel = app.get(MqttFXAppModel.class);
            // Unticking the box and answering No must have stored false as the start-up choice.
            assertFalse(Fx.call(appModel::isCheckForUpdatesOnAppStart));

            dialog(app.get(ApplicationMenuHandler.class)::onCheckForUpdates, pane -> {
                // The menu's dialog shows the choice just stored.
                assertFalse(box(pane).isSelected());
                press(pane, ButtonType.YES);
            });
            Fx.await("the update pane", () -> updatePane() != null);
            // The pane must show a label whose text is exactly the appcast's version.
            assertTrue(Fx.call(() -> updatePane().lookupAll(".label").stream().anyMatch(l -> "9.9.9".equals(((Label) l).getText()))));
            Fx.run(() -> {
                // Hides both windows so neither stays showing after the app closes.
                updatePane().getScene().getWindow().hide();
                stage[0].hide();
            });
        } finally {
            System.setProperty(UPDATE_URL, fixed);
        }
    }

    @Test
    void exitAsksFromTheMenuTheKeysAndTheWindowAndTheWindowComesBackWhereItWas() throws Exception {
        App first = App.start();
        try (MainWindow window = MainWindow.start(first, 1883)) {
            String question = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.message");
            String exitText = AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ExitApp");
            // Finds Exit by its localized text across every menu of the menu bar.
            MenuItem exit = Fx.call(() -> ((MenuBar) window.stage.getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
                    .flatMap(m -> m.getItems().stream()).filter(i -> exitText.equals(i.getText())).findFirst().get());
            assertEquals(new KeyCodeCombination(KeyCode.Q, KeyCombination.SHORTCUT_DOWN), Fx.call(exit::getAccelerator));
            // In this KeyEvent constructor the four flags are shift, control, alt and meta, so
            // this is Q with control held.
            Runnable ctrlQ = () -> window.stage.getScene().getRoot().fireEvent(
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Q, false, true, false, false));
            Runnable closeButton = () -> window.stage.fireEvent(new WindowEvent(window.stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            // Each of the three ways must ask the same question with the box unticked; answering
            // No must leave the window showing.
            for (Runnable way : new Runnable[] {exit::fire, ctrlQ, closeButton}) {
                dialog(way, pane -> {
                    assertEquals(question, pane.getHeaderText());
                    assertFalse(box(pane).isSelected());
                    press(pane, ButtonType.NO);
                });
                assertTrue(Fx.call(window.stage::isShowing));
            }

            // what Yes saves before the program ends
            Fx.run(() -> {
                window.stage.setX(120);
                window.stage.setY(90);
                window.stage.setWidth(900);
                window.stage.setHeight(650);
                // Stands for what answering Yes saves, without ending the test's JVM.
                window.appModel.saveConfiguration();
            });
        }
        // The second App has its own configuration file, so copying the first one's file makes it
        // start from the saved geometry.
        App second = App.start();
        Files.createDirectories(second.configFile().getParent());
        Files.copy(first.configFile(), second.configFile());
        try (MainWindow window = MainWindow.start(second, 1883)) {
            // The doubles are concatenated, so 120 becomes "120.0".
            assertEquals("120.0 90.0 900.0 650.0", Fx.call(() -> window.stage.getX() + " " + window.stage.getY() + " "
                    + window.stage.getWidth() + " " + window.stage.getHeight()));
        }
    }

    /** An appcast whose one item is the given version. */
    private static Path appcast(Path dir, String version) throws Exception {
        Path appcast = dir.resolve("appcast.xml");
        // A single item whose title and version attribute both carry the given version; its
        // enclosure points at update.zip in the same folder.
        Files.writeString(appcast, "<rss version=\"2.0\" xmlns:sparkle=\"http://www.andymatuschak.org/xml-namespaces/sparkle\">"
                + "<channel><title>Updates</title><item><title>" + version + "</title>"
                + "<enclosure url=\"" + dir.resolve("update.zip").toUri() + "\" sparkle:version=\"" + version + "\" length=\"1\" type=\"application/zip\"/>"
                + "</item></channel></rss>");
        return appcast;
    }

    /**
     * Looks up the first check box of the pane and fails the test when there is none.
     */
    private static CheckBox box(DialogPane pane) {
        CheckBox box = (CheckBox) pane.lookup(".check-box");
        assertNotNull(box);
        return box;
    }

    private static void press(DialogPane pane, ButtonType type) {
        ((Button) pane.lookupButton(type)).fire();
    }

    /**
     * Scans the showing windows for one whose root is an UpdatePane, and returns null if none is
     * found.
     */
    private static UpdatePane updatePane() {
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(UpdatePane.class::isInstance).map(UpdatePane.class::cast).findFirst().orElse(null);
    }
}
