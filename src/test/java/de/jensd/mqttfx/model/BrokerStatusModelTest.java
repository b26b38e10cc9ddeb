package de.jensd.mqttfx.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.Map;

import javafx.beans.property.StringProperty;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

class BrokerStatusModelTest {

    private static StringProperty property(BrokerStatusModel model, String name) throws Exception {
        return (StringProperty) BrokerStatusModel.class.getMethod(name + "Property").invoke(model);
    }

    @Test
    void sysTopicsFillTheirPropertiesAndResetClearsThem() throws Exception {
        BrokerStatusModel model = new BrokerStatusModel();
        LocalDateTime past = LocalDateTime.of(2000, 1, 1, 0, 0);
        model.setLastUpdateTime(past);
        model.addReceivedSysMessage("$SYS/broker/other", new MqttMessage("x".getBytes()));
        assertEquals(past, model.getLastUpdateTime());

        // each mapped topic's payload lands in the property the view binds for it
        Map<String, String> topics = model.getSysTopicsMap();
        assertEquals("$SYS/broker/retained messages/count", topics.get("messagesRetained"));
        for (Map.Entry<String, String> entry : topics.entrySet()) {
            model.addReceivedSysMessage(entry.getValue(), new MqttMessage(entry.getValue().getBytes()));
        }
        for (Map.Entry<String, String> entry : topics.entrySet()) {
            assertEquals(entry.getValue(), property(model, entry.getKey()).get(), entry.getKey());
        }
        assertTrue(model.getLastUpdateTime().isAfter(past));

        model.setBrokerStatusSubscribed(true);
        model.reset();
        assertFalse(model.isBrokerStatusSubscribed());
        for (String name : topics.keySet()) {
            assertEquals("", property(model, name).get(), name);
        }
    }
}
