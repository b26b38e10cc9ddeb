package de.jensd.mqttfx.util;

import de.jensd.mqttfx.entities.Message;

import java.io.IOException;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Converts a message's payload into the text forms it can be shown or saved as.
 */
public class PayloadConverterUtil {

    private static final int HEX_BYTES_PER_LINE = 16;

    private PayloadConverterUtil() {
    }

    public static String getPayloadAsString(Message message) {
        return message.getPayloadAsString();
    }

    /**
     * The payload as indented JSON; a payload that is no JSON is given as plain text.
     */
    public static String getPayloadAsJSONFormatted(Message message) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Parses the raw bytes, so Jackson detects the encoding itself instead of relying on
            // getPayloadAsString.
            JsonParser parser = mapper.getJsonFactory().createJsonParser(message.getPayload());
            JsonNode tree = mapper.readTree(parser);
            // An empty payload, or text after the first JSON value (as in "21.5 C"), is no JSON.
            if (tree == null || parser.nextToken() != null) {
                return message.getPayloadAsString();
            }
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
        } catch (IOException ex) {
            // Malformed JSON ends in a parse exception, which is an IOException, and falls back to
            // text.
            return message.getPayloadAsString();
        }
    }

    public static String getPayloadAsBase64(Message message) {
        // An empty payload gives an empty string.
        return Base64.getEncoder().encodeToString(message.getPayload());
    }

    /**
     * The payload as upper-case hex bytes separated by blanks, 16 bytes a line.
     */
    public static String getPayloadAsHexFormatted(Message message) {
        byte[] payload = message.getPayload();
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < payload.length; i++) {
            if (i > 0) {
                // A line break goes before bytes 16, 32 and so on, and a blank before every other
                // byte except the first, so nothing trails.
                hex.append(i % HEX_BYTES_PER_LINE == 0 ? System.lineSeparator() : " ");
            }
            // A negative byte still gives two digits: (byte) -1 prints as FF.
            hex.append(String.format("%02X", payload[i]));
        }
        return hex.toString();
    }
}
