/*
 * Exports the topics of the first profile through the export assistant to a path where a file
 * already exists. The program must write a different file instead, named in the message after
 * "Written to: ", and that file must contain the profile's topic. The existing file must keep its
 * "{}".
 */
package de.jensd.mqttfx.ui.exporttopics;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportAssistantTest {

    @Test
    void writesATimestampedFileWhenTheFileExists(@TempDir Path dir) throws Exception {
        Path existing = Files.writeString(dir.resolve("topics.json"), "{}");
        try (App app = App.start()) {
            Fx.run(() -> {
                MqttFXAppModel appModel = app.get(MqttFXAppModel.class);
                appModel.loadConfiguration();
                // The export works on the client model's current profile, so the first loaded
                // profile is set there first.
                app.get(MqttFXClientModel.class).setConnectionProfile(appModel.getConnectionProfiles().get(0));
            });
            ExportAssistant view = Fx.call(() -> app.get(ExportAssistant.class));
            Fx.run(() -> ((ExportAssistantController) view.getController()).export(existing));

            String message = Fx.call(() -> ((Label) view.getView().lookup("#messageLabel")).getText());
            // The path is cut out of the message, so the message must start with exactly "Written
            // to: ".
            Path written = Paths.get(message.substring("Written to: ".length()));
            assertNotEquals(existing, written);
            assertTrue(Files.readString(written).contains("home/garden/fountain"), message);
            // The original file must still hold its "{}", unchanged by the export.
            assertTrue(Files.readString(existing).equals("{}"));
        }
    }
}
