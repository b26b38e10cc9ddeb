/*
 * Sends script output lines to a JavaFX text area through a ConsoleStream that is also given a
 * second stream, which is System.out unless another is passed in.
 */
package de.jensd.mqttfx.ui.scripts;

import de.jensd.shichimifx.utils.ConsoleStream;

import java.io.PrintStream;

import javafx.scene.control.TextArea;

public class ConsoleOutputHandler {

    private final PrintStream printStreamOut;

    public ConsoleOutputHandler(TextArea outputArea) {
        printStreamOut = new PrintStream(new ConsoleStream(outputArea, System.out), true);

    }

    public ConsoleOutputHandler(TextArea outputArea, PrintStream byPassStream) {
        printStreamOut = new PrintStream(new ConsoleStream(outputArea, byPassStream), true);

    }

    public void print(String message) {
        // A literal "\n" is appended instead of calling println, and because the PrintStream is
        // auto-flushing, writing that newline flushes each message at once.
        printStreamOut.print(message + "\n");
    }
}
