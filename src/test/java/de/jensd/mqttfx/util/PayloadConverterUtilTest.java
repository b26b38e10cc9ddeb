/*
 * Tests the JSON and hex formatting of PayloadConverterUtil, using messages built by the two
 * helpers on topic t.
 */
package de.jensd.mqttfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

class PayloadConverterUtilTest {

    private static Message message(byte[] payload) {
        return new Message(1, new Topic("t"), new MqttMessage(payload));
    }

    private static Message message(String payload) {
        return message(payload.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void textThatIsNotJsonOrMoreThanJsonIsGivenUnchanged() {
        // Plain text, two JSON objects in a row, and an empty payload must each come back
        // unchanged.
        for (String text : new String[]{"21.5 C", "{\"a\":1} {\"b\":2}", ""}) {
            assertEquals(text, PayloadConverterUtil.getPayloadAsJSONFormatted(message(text)));
        }
    }

    @Test
    void hexBreaksTheLineAfterSixteenBytes() {
        // Seventeen bytes: -1 prints as FF, then 15 zeros, then the line separator and 2A. So each
        // line holds 16 bytes joined by single spaces, and the break uses the system line
        // separator.
        byte[] seventeen = new byte[17];
        seventeen[0] = -1;
        seventeen[16] = 0x2a;
        assertEquals("FF" + " 00".repeat(15) + System.lineSeparator() + "2A",
                PayloadConverterUtil.getPayloadAsHexFormatted(message(seventeen)));
    }
}
