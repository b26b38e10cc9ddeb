// Stand-in for the maker's de.jensd.shichimifx console helpers: sends System.out and System.err
// into a TextArea as well.
package de.jensd.shichimifx.utils;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.TextArea;

public class ConsoleDude {

    private ConsoleDude() {
    }

    /**
     * Replaces System.out and System.err with streams that append to the text area and still
     * write to the streams they replace.
     */
    public static void hookStdStreams(TextArea textArea) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setOut(new PrintStream(new ConsoleStream(textArea, out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new ConsoleStream(textArea, err), true, StandardCharsets.UTF_8));
    }
}
