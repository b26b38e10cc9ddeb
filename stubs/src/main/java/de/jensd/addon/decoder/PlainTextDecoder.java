// Stand-in for the maker's default payload decoder add-on: shows the payload as UTF-8 text.
package de.jensd.addon.decoder;

import java.nio.charset.StandardCharsets;

public class PlainTextDecoder implements PayloadDecoder {

    public static final String ID = "plain_text_decoder";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String decode(byte[] payload) {
        return payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
    }

    @Override
    public String getName() {
        return "Plain Text Decoder";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "Shows the payload as UTF-8 text.";
    }

    @Override
    public String toString() {
        return getName();
    }
}
