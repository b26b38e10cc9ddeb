package de.jensd.mqttfx.ssl;

import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.services.BrokerConnectService;

import javafx.concurrent.Worker;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * Connects the client model as the connect button does, and disconnects it again.
 */
public final class Connecting {

    private Connecting() {
    }

    /**
     * Returns the feedback text of the connect, empty when it succeeded.
     */
    public static String connect(MqttFXClientModel model, ConnectionProfile profile) throws Exception {
        Fx.run(() -> model.setConnectionProfile(profile));
        BrokerConnectService service = Fx.call(model::getBrokerConnectService);
        Fx.run(service::restart);
        Fx.await("connect to end", () -> service.getState() == Worker.State.SUCCEEDED
                || service.getState() == Worker.State.FAILED);
        Fx.await("connected state", () -> service.getState() == Worker.State.FAILED || model.isBrokerConnected());
        return Fx.call(service::getFeedback);
    }

    /**
     * Disconnects the client and resets the model, without the model's forced disconnect, whose
     * quiesce wait would add half a minute to each test.
     */
    public static void disconnect(MqttFXClientModel model) throws Exception {
        MqttClient client = model.getMqttClient();
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
        Fx.run(model::reset);
    }
}
