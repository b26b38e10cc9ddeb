/*
 * Connects the client through HTTP proxies made by TestProxy. The broker, the TLS port, the
 * certificates, the model and the app are inherited from TlsBrokerTest. Each test builds a proxy
 * profile with profile, then connects either through the connection bar's Connect button or
 * through Connecting.connect. It then checks the CONNECT request the proxy recorded, the proxy
 * system properties left behind, and that MQTT or TLS traffic flows through the tunnel. A refusing
 * proxy must make the connect fail.
 */
package de.jensd.mqttfx.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.ConnectionOptions;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ssl.Connecting;
import de.jensd.mqttfx.ssl.TlsBrokerTest;
import de.jensd.mqttfx.ui.connector.BrokerConnector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Profiles with an HTTP proxy reach a broker that only the proxy reaches: the profile names a
 * port on which nothing listens, and the test proxy tunnels it to the broker.
 */
class ProxyConnectTest extends TlsBrokerTest {

    /**
     * A connect sets these JVM-wide properties, and one test asserts that http.proxyHost is
     * absent, so each test clears them to keep the others from leaking into it.
     */
    @AfterEach
    void clearProxyProperties() {
        for (String property : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "http.proxyUser", "http.proxyPassword"}) {
            System.clearProperty(property);
        }
    }

    @Test
    void mqttTrafficGoesThroughTheTunnel() throws Exception {
        try (TestProxy proxy = new TestProxy(broker.port, false)) {
            // A port freed just now, so only the proxy's tunnel can reach the broker; its number
            // in the CONNECT line shows that the profile's port is what gets sent.
            int unreachablePort = Broker.freePort();
            ConnectionProfile profile = profile(proxy, unreachablePort);
            // HTTPS proxy values given while the HTTP proxy is in use must still end up as the
            // https.proxy system properties.
            profile.getConnectionOptions().setHttpsProxyHost("https-proxy.test");
            profile.getConnectionOptions().setHttpsProxyPort("3129");
            connectWithTheButton(profile);

            // The recorded head has \r removed, so its lines end in \n; the credentials are
            // user:password in US-ASCII, then Base64.
            String request = proxy.requests.get(0);
            assertTrue(request.startsWith("CONNECT localhost:" + unreachablePort + " HTTP/1.0\n"), request);
            String credentials = Base64.getEncoder().encodeToString("proxy-user:proxy-secret".getBytes(StandardCharsets.US_ASCII));
            assertTrue(request.contains("Proxy-Authorization: Basic " + credentials + "\n"), request);
            assertTrue(request.contains("User-Agent: test-agent\n"), request);
            assertEquals("https-proxy.test", System.getProperty("https.proxyHost"));
            assertEquals("3129", System.getProperty("https.proxyPort"));

            // Receiving its own published message back shows that traffic crosses the tunnel in
            // both directions.
            Fx.run(() -> model.subscribe("proxy/test"));
            Fx.run(() -> model.publish("proxy/test", "through the tunnel".getBytes(StandardCharsets.UTF_8), 1, false));
            Fx.await("message back", () -> model.getReceivedMessages().size() == 1);
        }
    }

    @Test
    void tlsRunsOverTheTunnel() throws Exception {
        // The proxy tunnels to the TLS listener and only copies bytes, so the TLS handshake runs
        // end to end inside the tunnel.
        try (TestProxy proxy = new TestProxy(tlsPort, false)) {
            int unreachablePort = Broker.freePort();
            ConnectionProfile profile = profile(proxy, unreachablePort);
            profile.getConnectionOptions().setEnableSSLTLS(true);
            certs.withJvmTrust(() -> assertEquals("", Connecting.connect(model, profile)));
            assertTrue(model.getMqttClient().isConnected());
            assertTrue(proxy.requests.get(0).startsWith("CONNECT localhost:" + unreachablePort + " "));
        }
    }

    @Test
    void httpsProxyChoiceUsesItsOwnHostAndPort() throws Exception {
        // With useHttpsProxy on, the connect must use the HTTPS host and port; the HTTP proxy port
        // points at a freed port, so a connect through it would fail.
        try (TestProxy proxy = new TestProxy(broker.port, false)) {
            int unreachablePort = Broker.freePort();
            ConnectionProfile profile = profile(proxy, unreachablePort);
            ConnectionOptions options = profile.getConnectionOptions();
            options.setUseHttpsProxy(true);
            options.setHttpsProxyHost("127.0.0.1");
            options.setHttpsProxyPort(String.valueOf(proxy.port));
            options.setHttpProxyPort(String.valueOf(Broker.freePort()));
            assertEquals("", Connecting.connect(model, profile));
            assertTrue(proxy.requests.get(0).startsWith("CONNECT localhost:" + unreachablePort + " "));
        }
    }

    @Test
    void aProxySwitchedOffIsNotSetForTheProgram() throws Exception {
        // The profile names the real broker port, so the connect works without the proxy; it must
        // neither set http.proxyHost nor contact the proxy.
        try (TestProxy proxy = new TestProxy(broker.port, false)) {
            ConnectionProfile profile = profile(proxy, broker.port);
            profile.getConnectionOptions().setUseProxy(false);
            connectWithTheButton(profile);
            assertNull(System.getProperty("http.proxyHost"));
            assertTrue(proxy.requests.isEmpty());
        }
    }

    @Test
    void refusedConnectFailsTheConnect() throws Exception {
        // A refusing proxy answers 403; the feedback has to carry that status, the client stays
        // unconnected, and the request still reached the proxy.
        try (TestProxy proxy = new TestProxy(broker.port, true)) {
            String feedback = Connecting.connect(model, profile(proxy, broker.port));
            assertTrue(feedback.contains("403"), feedback);
            assertFalse(model.getMqttClient().isConnected());
            assertFalse(proxy.requests.isEmpty());
        }
    }

    /**
     * Connects with the profile through the Connect button of the connection bar.
     */
    private static void connectWithTheButton(ConnectionProfile profile) throws Exception {
        // After setAll, index 0 of the combo box is the test profile; the view is built and looked
        // up on the FX thread.
        Parent connector = Fx.call(() -> {
            MqttFXAppModel appModel = app.get(MqttFXAppModel.class);
            appModel.getConnectionProfiles().setAll(profile);
            Parent view = app.get(BrokerConnector.class).getView();
            ((ComboBox<?>) view.lookup("#connectionProfileComboBox")).getSelectionModel().select(0);
            return view;
        });
        Fx.run(() -> ((Button) connector.lookup("#brokerConnectButton")).fire());
        // Firing the button only starts the connect, so the wait is for the model's connected
        // flag.
        Fx.await("connected", model::isBrokerConnected);
    }

    /**
     * A profile as the profile editor saves it, with the HTTP proxy settings.
     */
    static ConnectionProfile profile(TestProxy proxy, int brokerPort) {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName("via proxy");
        profile.setBrokerAddress("localhost");
        profile.setBrokerPort(String.valueOf(brokerPort));
        ConnectionOptions options = profile.getConnectionOptions();
        options.setUseProxy(true);
        options.setHttpProxyHost("127.0.0.1");
        options.setHttpProxyPort(String.valueOf(proxy.port));
        options.setHttpProxyUser("proxy-user");
        options.setHttpProxyPassword("proxy-secret");
        options.setHttpProxyHeaderUserAgent("test-agent");
        return profile;
    }
}
