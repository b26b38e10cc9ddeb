package de.jensd.mqttfx.ui.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.ssl.Connecting;

import java.lang.reflect.Field;

import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;

class ReceivedMessagesJobTest {

    @Test
    void explore() throws Exception {
        try (Broker broker = Broker.start(); App app = App.start()) {
            MqttFXAppModel appModel = app.get(MqttFXAppModel.class);
            MqttFXClientModel clientModel = app.get(MqttFXClientModel.class);
            ConnectionProfile profile = Fx.call(() -> {
                appModel.loadConfiguration();
                ConnectionProfile p = appModel.getConnectionProfiles().get(0);
                p.setBrokerAddress("127.0.0.1");
                p.setBrokerPort(String.valueOf(broker.port));
                return p;
            });
            ReceivedMessages view = Fx.call(() -> app.get(ReceivedMessages.class));
            ReceivedMessagesController controller = (ReceivedMessagesController) view.getController();
            Fx.run(() -> { Stage s = new Stage(); s.setScene(new Scene(view.getView(), 1000, 700)); s.show(); });
            assertEquals("", Connecting.connect(clientModel, profile));
            Fx.run(() -> clientModel.subscribe("a/b"));
            MqttClient pub = new MqttClient("tcp://127.0.0.1:" + broker.port, "pub", null);
            pub.connect();
            pub.publish("a/b", "hello".getBytes(), 0, false);
            Fx.await("model got it", () -> clientModel.getReceivedMessages().size() == 1);
            Field f = ReceivedMessagesController.class.getDeclaredField("receivedMessagesDetailsListView");
            f.setAccessible(true);
            ListView<Message> lv = (ListView<Message>) f.get(controller);
            System.out.println("XXX list items " + Fx.call(() -> lv.getItems().size()) + " " + Fx.call(() -> clientModel.getReceivedMessages().get(0).isTopicEnabled()));
            pub.disconnect();
            Connecting.disconnect(clientModel);
        }
    }
}
