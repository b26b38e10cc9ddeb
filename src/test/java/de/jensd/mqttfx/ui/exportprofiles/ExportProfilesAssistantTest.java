/*
 * Loads the configuration, selects every profile in the export assistant's list and exports them
 * to a temp file through the controller. It then checks that the message ends with the file's
 * path. Reading the file back with AppDataExchangeUtil must give as many profiles as the model
 * holds.
 */
package de.jensd.mqttfx.ui.exportprofiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.exchange.AppDataExchangeUtil;
import de.jensd.mqttfx.model.MqttFXAppModel;

import java.nio.file.Path;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportProfilesAssistantTest {

    @Test
    void writesTheSelectedProfiles(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("profiles.json");
        try (App app = App.start()) {
            // The configuration is loaded before the assistant is built and its list is used.
            Fx.run(() -> app.get(MqttFXAppModel.class).loadConfiguration());
            ExportProfilesAssistant view = Fx.call(() -> app.get(ExportProfilesAssistant.class));
            // Selecting and exporting run in one Fx.run, so the export sees the whole selection.
            Fx.run(() -> {
                ((ListView<?>) view.getView().lookup("#connectionProfilesListView")).getSelectionModel().selectAll();
                ((ExportProfilesAssistantController) view.getController()).export(file);
            });

            String message = Fx.call(() -> ((Label) view.getView().lookup("#messageLabel")).getText());
            assertTrue(message.endsWith(file.toString()), message);
            // The expected count comes from the model, so the check holds whatever the default
            // configuration contains.
            int count = app.get(MqttFXAppModel.class).getConnectionProfiles().size();
            assertEquals(count, app.get(AppDataExchangeUtil.class).loadConnectionProfile(file).getConnectionProfileExchange().connectionProfilesCount());
        }
    }
}
