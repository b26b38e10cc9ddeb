/*
 * Prepares state once per test class, shared through static fields. It gets the test certificates,
 * which are made once per run, picks two free ports, and starts the broker with a listener on
 * each. It waits for both ports and then starts the program and fetches its client model on the FX
 * thread. After each test the model is disconnected and reset, and after the class the program
 * closes before the broker.
 */
package de.jensd.mqttfx.ssl;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.model.MqttFXClientModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * The program's beans and a mosquitto with a plain, a TLS and a client-certificate TLS listener,
 * for the tests of secure and indirect connections.
 */
public abstract class TlsBrokerTest {

    protected static TestCertificates certs;
    protected static Broker broker;
    protected static int tlsPort;
    protected static int clientCertPort;
    protected static App app;
    protected static MqttFXClientModel model;

    @BeforeAll
    static void startBroker() throws Exception {
        certs = TestCertificates.get();
        tlsPort = Broker.freePort();
        clientCertPort = Broker.freePort();
        broker = Broker.start(certs.tlsListeners(tlsPort, clientCertPort));
        // Waiting for both ports keeps the first connect from racing broker startup.
        broker.awaitPort(tlsPort);
        broker.awaitPort(clientCertPort);
        app = App.start();
        model = Fx.call(() -> app.get(MqttFXClientModel.class));
    }

    @AfterAll
    static void stopBroker() throws Exception {
        // app stays null if startup failed before App.start.
        if (app != null) {
            app.close();
        }
        broker.close();
    }

    @AfterEach
    void disconnect() throws Exception {
        Connecting.disconnect(model);
    }
}
