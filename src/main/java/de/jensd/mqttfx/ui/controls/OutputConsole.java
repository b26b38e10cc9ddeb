package de.jensd.mqttfx.ui.controls;

import javafx.scene.control.TextArea;

/**
 * A text area that keeps at most maxChars characters; appending beyond that drops the oldest
 * text.
 */
public class OutputConsole extends TextArea {

    private final int maxChars;

    public OutputConsole(int maxChars) {
        this.maxChars = maxChars;
    }

    @Override
    public void appendText(String text) {
        super.appendText(text);
        // For example, maxChars 100 and 130 characters after appending give overflow 30, so the
        // first 30 characters are dropped.
        int overflow = getLength() - maxChars;
        if (overflow > 0) {
            deleteText(0, overflow);
            // Deleting at the start moves the caret, so it is put back at the end to keep the
            // newest text in view.
            end();
        }
    }
}
