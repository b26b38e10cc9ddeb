/*
 * Loads a small topics file into the import assistant of a fresh program and imports it into the
 * client model's current profile. It then checks the recent publish and subscribe topics, the
 * predefined message and the saved configuration. A second test feeds a plain text file and
 * expects the load to report that the file could not be read.
 */
package de.jensd.mqttfx.ui.importtopics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportAssistantTest {

    /**
     * The file holds one publish topic, one subscribe topic with a colour and one clipboard
     * message with QoS 1, so each value checked below comes from exactly one entry.
     */
    private static final String TOPICS = "{\"publishTopics\":[{\"name\":\"demo/publish\"}],"
            + "\"subscribeTopics\":[{\"name\":\"demo/subscribe\",\"color\":\"#ff0000\"}],"
            + "\"clipboardMessages\":[{\"name\":\"Demo\",\"topic\":{\"name\":\"demo/publish\"},\"payload\":\"hi\",\"retained\":true,\"qos\":1}]}";

    @Test
    void importsTheFileIntoTheCurrentProfileAndSavesIt(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("topics.json"), TOPICS);
        try (App app = App.start()) {
            MqttFXClientModel clientModel = Fx.call(() -> {
                MqttFXAppModel appModel = app.get(MqttFXAppModel.class);
                appModel.loadConfiguration();
                appModel.setPrimaryStage(new Stage());
                MqttFXClientModel model = app.get(MqttFXClientModel.class);
                // The import writes into the client model's profile, so the first loaded profile
                // is set there first.
                model.setConnectionProfile(appModel.getConnectionProfiles().get(0));
                return model;
            });
            ImportAssistant view = Fx.call(() -> app.get(ImportAssistant.class));
            ImportAssistantController controller = (ImportAssistantController) view.getController();

            Fx.run(() -> controller.load(file));
            // After load, and before anything is imported, the count label must show the one
            // clipboard message as text.
            assertEquals("1", Fx.call(() -> ((Label) view.getView().lookup("#clipboardMessagesCountLabel")).getText()));
            Fx.run(controller::onImport);

            assertTrue(clientModel.getRecentPublishTopics().contains("demo/publish"));
            assertTrue(clientModel.getRecentSubscribedTopicsMap().containsKey("demo/subscribe"));
            // The message is found by name, and its QoS of 1 must survive the import; get fails if
            // no message named Demo exists.
            assertEquals(1, (int) clientModel.getPreDefinedMessages().stream().filter(m -> m.getName().equals("Demo")).findFirst().get().getQos());
            String saved = Files.readString(app.configFile());
            // Both topic names must reach the configuration file, which shows that the import
            // saved it.
            assertTrue(saved.contains("demo/subscribe") && saved.contains("demo/publish"));
        }
    }

    @Test
    void aFileThatIsNotJsonShowsAnError(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("notes.txt"), "this is not json");
        try (App app = App.start()) {
            ImportAssistant view = Fx.call(() -> app.get(ImportAssistant.class));
            Fx.run(() -> ((ImportAssistantController) view.getController()).load(file));
            String message = Fx.call(() -> ((Label) view.getView().lookup("#messageLabel")).getText());
            // The label's text is passed as the assertion message, so a failure shows what it
            // said.
            assertTrue(message.startsWith("The file could not be read:"), message);
        }
    }
}
