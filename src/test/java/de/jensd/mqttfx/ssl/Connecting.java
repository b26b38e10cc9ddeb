package de.jensd.mqttfx.ssl;

import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.services.BrokerConnectService;

import javafx.concurrent.Worker;

/**
 * Connects the client model as the connect button does, and disconnects it again.
 */
public final class Connecting {

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private Connecting() {
    }

    /**
     * Returns the feedback text of the connect, empty when it succeeded.
     */
    public static String connect(MqttFXClientModel model, ConnectionProfile profile) throws Exception {
        // The profile is set on the FX thread before the service is fetched, so the connect uses
        // this profile.
        Fx.run(() -> model.setConnectionProfile(profile));
        BrokerConnectService service = Fx.call(model::getBrokerConnectService);
        // restart rather than start: a JavaFX Service can only be started from READY, and the
        // model's service is reused across tests.
        Fx.run(service::restart);
        // FAILED also ends the wait, so a failed connect returns its feedback instead of timing
        // out.
        Fx.await("connect to end", () -> service.getState() == Worker.State.SUCCEEDED
                || service.getState() == Worker.State.FAILED);
        // The service can reach SUCCEEDED before the model reports the broker as connected.
        Fx.await("connected state", () -> service.getState() == Worker.State.FAILED || model.isBrokerConnected());
        return Fx.call(service::getFeedback);
    }

    /**
     * Disconnects as the disconnect service does, and resets the model, also after a failed
     * connect.
     */
    public static void disconnect(MqttFXClientModel model) throws Exception {
        // The reset runs even after a failed connect, so the next test starts from a clean model.
        model.disconnect();
        Fx.run(model::reset);
    }
}
