/*
 * Checks the client model against a real broker. Each test starts its own mosquitto broker and a
 * fresh Weld-built program over a temporary home folder, points the last connection profile at the
 * broker, and connects through the model's connect service before the test body runs. A second
 * client on the same broker publishes the messages the model should receive. The tests drive
 * subscribe, unsubscribe and disconnect on the FX thread, then check the received-message list,
 * the received count, each topic's own message buffer and the recent-topic history.
 */
package de.jensd.mqttfx.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Broker;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.services.BrokerDisconnectService;
import de.jensd.mqttfx.ui.Subscriber;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client model connected by its connect service as the Connect button does, on a test broker.
 */
class MqttFXClientModelTest {

    private Broker broker;
    private App app;
    private MqttFXClientModel client;
    private MqttFXAppModel appModel;
    private Subscriber other;

    @BeforeEach
    void connect() throws Exception {
        // The broker must already listen before the connect; App.start also starts the FX platform
        // before Weld creates any bean.
        broker = Broker.start();
        app = App.start();
        other = new Subscriber(broker);
        // Beans are fetched and configured on the FX thread; restart runs the connect service in
        // the background, so the test waits for isBrokerConnected afterwards instead of assuming
        // the connection is there.
        Fx.run(() -> {
            appModel = app.get(MqttFXAppModel.class);
            client = app.get(MqttFXClientModel.class);
            appModel.loadConfiguration();
            ConnectionProfile profile = appModel.getLastConnectionProfile();
            profile.setBrokerAddress("127.0.0.1");
            profile.setBrokerPort(String.valueOf(broker.port));
            client.setConnectionProfile(profile);
            client.getBrokerConnectService().restart();
        });
        Fx.await("connected", client::isBrokerConnected);
    }

    @AfterEach
    void close() throws Exception {
        // Closed in reverse order of starting: the publishing client and the program go before the
        // broker they are connected to.
        other.close();
        app.close();
        broker.close();
    }

    @Test
    void aMessageMatchingTwoSubscriptionsIsKeptForEach() throws Exception {
        // One publish to w/b matches both filters, so the received list gets two entries and the
        // count reaches 2; each topic's buffer holds its own copy, and only the w/# copy reports a
        // wildcard topic.
        Fx.run(() -> {
            client.subscribe("w/#", 1);
            client.subscribe("w/b", 1);
        });
        other.publish("w/b", "both");
        Fx.await("two entries", () -> client.getReceivedMessages().size() == 2);
        Fx.run(() -> {
            assertEquals(2, client.getReceivedMessagesCount());
            for (String name : List.of("w/#", "w/b")) {
                List<Message> messages = client.getSubscribedTopicsMap().get(name).getMessages();
                assertEquals(1, messages.size(), name);
                assertEquals("both", messages.get(0).getPayloadAsString());
                assertEquals(name.equals("w/#"), messages.get(0).hasWildcardTopic(), name);
            }
        });
    }

    @Test
    void aWildcardFilterWithADotInItsLastLevelMatches() throws Exception {
        // A dot inside a filter level is an ordinary character in MQTT; the test also checks that
        // the connection survives the delivery.
        Fx.run(() -> client.subscribe("home/v1.0/#", 0));
        other.publish("home/v1.0/t", "dotted");
        Fx.await("the message", () -> client.getReceivedMessages().size() == 1);
        assertTrue(Fx.call(client::isBrokerConnected));
    }

    @Test
    void aTopicFollowsItsMessagesColoursButDoesNotKeepThemOnceDropped() throws Exception {
        Topic topic = new Topic("g/#");
        Fx.run(() -> client.subscribe(topic, 0));
        other.publish("g/a", "first");
        other.publish("g/a", "second");
        Fx.await("both messages", () -> topic.getMessages().size() == 2);
        // Only a weak reference is kept, so the test can later see whether anything else still
        // holds the first message; it survives this gc because the topic's list holds it, and the
        // colour set on the topic reaches it.
        WeakReference<Message> first = Fx.call(() -> new WeakReference<>(topic.getMessages().get(0)));
        System.gc();
        Fx.run(() -> topic.setColor("#123456"));
        assertEquals("#123456", first.get().getColor());

        Fx.run(() -> {
            appModel.setClearMessageBufferOnUnsubscribeEnabled(true);
            client.unsubscripe(topic);
        });
        // The test itself still holds the topic, so the message being collected proves the topic
        // keeps no reference to it after the unsubscribe; gc is retried up to 50 times, 20 ms
        // apart, because one call need not clear it.
        for (int i = 0; i < 50 && first.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(first.get());
    }

    @Test
    void unsubscribingDropsTheTopicsMessagesFromTheListAndFromTheTopicAsTheSettingsSay() throws Exception {
        Topic kept = new Topic("u/kept");
        Topic cleared = new Topic("u/cleared");
        Fx.run(() -> {
            client.subscribe(kept, 0);
            client.subscribe(cleared, 0);
        });
        other.publish("u/kept", "1");
        other.publish("u/cleared", "2");
        Fx.await("both messages", () -> client.getReceivedMessages().size() == 2);
        Fx.run(() -> {
            // With clearing off, kept's own buffer keeps its message; with clearing on, cleared's
            // buffer is emptied. Either way the received list loses both, and an unsubscribed
            // topic is disabled.
            appModel.setClearMessageBufferOnUnsubscribeEnabled(false);
            client.unsubscripe(kept);
            appModel.setClearMessageBufferOnUnsubscribeEnabled(true);
            client.unsubscripe(cleared);
            assertTrue(client.getReceivedMessages().isEmpty());
            assertEquals(1, kept.getMessages().size());
            assertTrue(cleared.getMessages().isEmpty());
            assertFalse(kept.isEnabled());
        });
        // the broker stops sending them
        other.publish("u/kept", "3");
        // u/last gives a message that arrives after the ignored one, assuming the broker keeps one
        // publisher's messages in order; the count stays at 2 after the unsubscribes and reaches 3
        // with u/last, so the list can then be checked to hold only u/last.
        Fx.run(() -> client.subscribe("u/last", 0));
        other.publish("u/last", "4");
        Fx.await("the last message", () -> client.getReceivedMessagesCount() == 3);
        assertEquals(List.of("u/last"), Fx.call(() -> client.getReceivedMessages().stream()
                .map(m -> m.getTopic().getName()).collect(Collectors.toList())));
    }

    @Test
    void disconnectingEndsTheSubscriptionsButKeepsTheirHistory() throws Exception {
        Fx.run(() -> client.subscribe("d/t", 0));
        other.publish("d/t", "x");
        Fx.await("the message", () -> client.getReceivedMessages().size() == 1);
        // Waiting for SUCCEEDED as well as a false connected flag makes sure the service has
        // finished, and not only that the flag has changed.
        BrokerDisconnectService disconnect = Fx.call(client::getBrokerDisconnectService);
        Fx.run(disconnect::restart);
        Fx.await("disconnected", () -> disconnect.getState() == Worker.State.SUCCEEDED && !client.isBrokerConnected());
        Fx.run(() -> {
            // Disconnecting empties the subscriptions and the received list and resets the count
            // to 0, but d/t stays in the recent subscriptions and in the profile's recent publish
            // topics.
            assertTrue(client.getSubscribedTopics().isEmpty());
            assertTrue(client.getReceivedMessages().isEmpty());
            assertEquals(0, client.getReceivedMessagesCount());
            assertTrue(client.getRecentSubscribedTopicsMap().containsKey("d/t"));
            assertTrue(client.getConnectionProfile().getRecentPublishTopics().contains("d/t"));
            // nothing happens while disconnected
            client.subscribe("d/other", 0);
            assertTrue(client.getSubscribedTopics().isEmpty());
        });
    }
}
