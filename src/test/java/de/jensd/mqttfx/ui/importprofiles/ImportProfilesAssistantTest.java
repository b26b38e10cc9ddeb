/*
 * Saves the first two profiles of the loaded configuration to a temp file, then loads that file
 * into the import assistant and imports it. The model must gain two profiles, the first profile's
 * name must now occur twice, and the configuration file must have been saved with it.
 */
package de.jensd.mqttfx.ui.importprofiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.exchange.AppDataExchangeUtil;
import de.jensd.mqttfx.model.MqttFXAppModel;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportProfilesAssistantTest {

    @Test
    void addsTheProfilesOfTheFileAndSavesThem(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("profiles.json");
        try (App app = App.start()) {
            MqttFXAppModel appModel = Fx.call(() -> {
                MqttFXAppModel model = app.get(MqttFXAppModel.class);
                model.loadConfiguration();
                model.setPrimaryStage(new Stage());
                return model;
            });
            // The size is read before anything is imported, so the check below counts exactly the
            // added profiles.
            int before = appModel.getConnectionProfiles().size();
            // subList(0, 2) requires at least two profiles in the loaded configuration.
            app.get(AppDataExchangeUtil.class).saveConnectionProfile(appModel.getConnectionProfiles().subList(0, 2), file, true);
            ImportProfilesAssistant view = Fx.call(() -> app.get(ImportProfilesAssistant.class));
            ImportProfilesAssistantController controller = (ImportProfilesAssistantController) view.getController();

            Fx.run(() -> controller.load(file));
            // After load, the assistant's list must hold exactly the file's two profiles.
            assertEquals(2, Fx.call(() -> ((ListView<?>) view.getView().lookup("#connectionProfilesListView")).getItems().size()));
            Fx.run(controller::onImport);

            assertEquals(before + 2, appModel.getConnectionProfiles().size());
            String name = appModel.getConnectionProfiles().get(0).getProfileName();
            // The imported copies keep their names, so the first profile's name occurs twice: once
            // as loaded and once imported.
            assertEquals(2, appModel.getConnectionProfiles().stream().filter(p -> p.getProfileName().equals(name)).count());
            assertTrue(Files.readString(app.configFile()).contains(name));
        }
    }
}
