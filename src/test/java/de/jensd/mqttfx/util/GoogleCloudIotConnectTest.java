/*
 * Tests Google Cloud IoT connection profiles against the TLS broker that TlsBrokerTest provides,
 * along with its app, model, certs and tlsPort. The parameterized test runs once with an RSA key
 * and once with an EC key. It builds the publish, subscribe and connector views, applies the
 * profile, connects, and checks the prefix labels, the secure status, the client id in the broker
 * log and the signed password. It then publishes and subscribes through the views to check that
 * the device prefix is added. A second test shows that an unsupported algorithm ends the connect
 * with feedback naming it. profile() builds the profile both tests use.
 */
package de.jensd.mqttfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.configuration.GoogleCloudIotOptions;
import de.jensd.mqttfx.configuration.ProfileType;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ssl.Connecting;
import de.jensd.mqttfx.ssl.TlsBrokerTest;
import de.jensd.mqttfx.ui.connector.BrokerConnector;
import de.jensd.mqttfx.ui.publish.Publish;
import de.jensd.mqttfx.ui.subscribe.Subscribe;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Google Cloud IoT profiles against a local TLS mosquitto in place of the bridge.
 */
class GoogleCloudIotConnectTest extends TlsBrokerTest {

    /**
     * Made from the project, region, registry and device set in profile(); the broker's log must
     * show this id.
     */
    static final String CLIENT_ID = "projects/test-project/locations/europe-west1/registries/test-registry/devices/test-device";

    @ParameterizedTest
    @CsvSource({"RS256, rsa", "ES256, ec"})
    void connectsWithASignedJwtAndPublishesAndSubscribesUnderTheDevice(String algorithm, String key) throws Exception {
        ConnectionProfile profile = profile(algorithm, certs.file(key + "_private_pkcs8"));
        Parent[] views = Fx.call(() -> {
            Parent publish = app.get(Publish.class).getView();
            Parent subscribe = app.get(Subscribe.class).getView();
            Parent connector = app.get(BrokerConnector.class).getView();
            // in a scene, so that the controls get the skins that hold their content
            new Scene(new VBox(publish, subscribe, connector)).getRoot().applyCss();
            // as the profile editor's apply does
            app.get(MqttFXAppModel.class).setLastConnectionProfile(profile);
            // The test model inherited from TlsBrokerTest gets the same profile.
            model.setConnectionProfile(profile);
            return new Parent[]{publish, subscribe, connector};
        });
        // Only the publish and subscribe views have the prefix label, placed in their buttonsHBox
        // and showing the device prefix.
        for (Parent view : new Parent[]{views[0], views[1]}) {
            Label prefix = (Label) view.lookup("#gciotTopicPrefixLabel");
            assertSame(view.lookup("#buttonsHBox"), Fx.call(prefix::getParent));
            assertEquals("/devices/test-device/", Fx.call(prefix::getText));
        }
        // Connects while the JVM trusts the test certificates; an empty feedback string means the
        // connect succeeded.
        certs.withJvmTrust(() -> assertEquals("", Connecting.connect(model, profile)));
        // The connector's first style class on the status label shows the connection as secure.
        assertEquals("secure", Fx.call(() -> views[2].lookup("#secureStatusLabel").getStyleClass().get(0)));
        // The broker log must name the client id and the user name 'unused' that the app connected
        // with.
        assertTrue(Files.readString(broker.dir.resolve("mosquitto.log")).contains(" as " + CLIENT_ID + " (p2, c1, k60, u'unused')"));

        MqttConnectOptions options = MqttConnectOptionsFactory.get().createGoogleIotMqttConnectOptions(profile.getGoogleCloudIotOptions());
        // The profile asks for automatic reconnect, but the options built for Google Cloud IoT
        // have it off.
        assertFalse(options.isAutomaticReconnect());
        byte[] publicKeyBytes = Files.readAllBytes(Paths.get(certs.file(key + "_public.der")));
        // The public key matches the private key used for signing; the key factory type follows
        // the key parameter.
        PublicKey publicKey = KeyFactory.getInstance(key.equals("rsa") ? "RSA" : "EC").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        // The password holds a JWT; parsing it with the public key checks its signature and throws
        // if it does not match.
        Claims claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(new String(options.getPassword())).getBody();
        // The audience is the project id, and the token expires in the future.
        assertEquals("test-project", claims.getAudience());
        assertTrue(claims.getExpiration().after(new Date()));

        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The watcher connects over plain TCP on broker.port, while the app used tlsPort on the
        // same broker.
        MqttClient watcher = new MqttClient("tcp://127.0.0.1:" + broker.port, "watcher", new MemoryPersistence());
        watcher.connect();
        try {
            watcher.subscribe("/devices/test-device/#", (topic, message) -> seen.add(topic + " " + message));
            Fx.run(() -> {
                Parent publish = views[0];
                ((ComboBox<?>) publish.lookup("#publishTopicChoiceBox")).getEditor().setText("events");
                ((TextArea) publish.lookup("#publishMessageArea")).setText("hello");
                ((Button) publish.lookup("#publishButton")).fire();
            });
            // Publishing to events reaches the broker as /devices/test-device/events.
            assertEquals("/devices/test-device/events hello", seen.poll(10, TimeUnit.SECONDS));

            Fx.run(() -> {
                Parent subscribe = views[1];
                ((ComboBox<?>) subscribe.lookup("#subscribeTopicComboBox")).getEditor().setText("commands");
                ((Button) subscribe.lookup("#subscribeButton")).fire();
            });
            // The subscription finishes later, so the test waits for the prefixed topic to appear
            // in the model's map.
            Fx.await("subscribed", () -> model.getSubscribedTopicsMap().containsKey("/devices/test-device/commands"));
            // Enter, pressed and released, subscribes once
            Fx.run(() -> {
                TextField field = ((ComboBox<?>) views[1].lookup("#subscribeTopicComboBox")).getEditor();
                field.setText("config");
                for (EventType<KeyEvent> type : List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
                    Event.fireEvent(field, new KeyEvent(type, "", "", KeyCode.ENTER, false, false, false, false));
                }
            });
            // The subscriptions are exactly the two prefixed topics.
            assertEquals(Set.of("/devices/test-device/commands", "/devices/test-device/config"),
                    Fx.call(() -> Set.copyOf(model.getSubscribedTopicsMap().keySet())));
            // A command published on the prefixed topic must reach the model as one received
            // message.
            watcher.publish("/devices/test-device/commands", "reboot".getBytes(StandardCharsets.UTF_8), 1, false);
            Fx.await("command received", () -> model.getReceivedMessages().size() == 1);
        } finally {
            // The watcher is disconnected and closed even when a check fails.
            watcher.disconnect();
            watcher.close();
        }
    }

    @Test
    void unknownAlgorithmFailsTheConnect() throws Exception {
        // HS256 is not one of the accepted algorithms, even with a valid RSA key file.
        ConnectionProfile profile = profile("HS256", certs.file("rsa_private_pkcs8"));
        String feedback = Connecting.connect(model, profile);
        // The feedback is passed as the failure message, so a failed check shows what the connect
        // reported.
        assertTrue(feedback.contains("Invalid algorithm HS256"), feedback);
    }

    /**
     * A Google Cloud IoT profile as the profile editor saves it, with the bridge on the local
     * TLS mosquitto; automatic reconnect is asked for but must stay off.
     */
    static ConnectionProfile profile(String algorithm, String privateKeyFile) {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProfileName("cloud iot");
        profile.setProfileType(ProfileType.GOOGLE_CLOUD_IOT);
        // Checked later: the Google Cloud IoT options must still have automatic reconnect off.
        profile.getConnectionOptions().setAutomaticReconnect(true);
        GoogleCloudIotOptions options = profile.getGoogleCloudIotOptions();
        options.setProjectId("test-project");
        options.setRegistryId("test-registry");
        options.setDeviceId("test-device");
        options.setCloudRegion("europe-west1");
        options.setPrivateKeyFile(privateKeyFile);
        options.setAlgorithm(algorithm);
        options.setMqttBridgeHostname("localhost");
        // The bridge points at the TLS port of the local broker from TlsBrokerTest.
        options.setMqttBridgePort(tlsPort);
        return profile;
    }
}
