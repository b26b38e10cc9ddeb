// Stand-in for the maker's de.jensd.shichimifx console stream: an OutputStream that appends
// what is written to a TextArea and echoes it to another stream.
package de.jensd.shichimifx.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

public class ConsoleStream extends OutputStream {

    private final TextArea textArea;
    private final PrintStream bypass;
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    // Bytes of a character that is not complete yet stay here until the rest arrives.
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public ConsoleStream(TextArea textArea, PrintStream bypass) {
        this.textArea = textArea;
        this.bypass = bypass;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
        if (bypass != null) {
            bypass.write(bytes, offset, length);
        }
        pending.write(bytes, offset, length);
        appendText(decodePending());
    }

    @Override
    public synchronized void flush() throws IOException {
        if (bypass != null) {
            bypass.flush();
        }
        appendText(decodePending());
    }

    /**
     * Decodes all complete characters in the pending bytes and keeps the bytes of a trailing,
     * incomplete character for the next write.
     */
    private String decodePending() {
        if (pending.size() == 0) {
            return "";
        }
        ByteBuffer in = ByteBuffer.wrap(pending.toByteArray());
        CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
        decoder.reset();
        decoder.decode(in, out, false);
        byte[] rest = new byte[in.remaining()];
        in.get(rest);
        pending.reset();
        pending.write(rest, 0, rest.length);
        out.flip();
        return out.toString();
    }

    private void appendText(String text) {
        if (text.isEmpty() || textArea == null) {
            return;
        }
        try {
            Platform.runLater(() -> textArea.appendText(text));
        } catch (IllegalStateException ex) {
            // The FX toolkit is not running (yet or any more); the bypass stream has the text.
        }
    }
}
