// Stand-in for the maker's de.jensd.shichimifx shell helpers: builds and starts a command line
// that opens a file with a user-given command.
package de.jensd.shichimifx.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    /**
     * Where the file path goes in a command; without it, the path is added at the end.
     */
    public static final String FILE_PLACEHOLDER = "%f";

    private Shell() {
    }

    /**
     * The command with the file path in double quotes put in place of every "%f" (also a quoted
     * "%f"), or added at the end when the command has no "%f". Examples: "gedit" gives
     * gedit "/tmp/a b.js"; "code --goto %f" gives code --goto "/tmp/a b.js".
     */
    public static String prepareOpenFileLine(String command, String filePath) {
        String quotedPath = "\"" + filePath + "\"";
        String line = command == null ? "" : command.trim();
        if (line.contains(FILE_PLACEHOLDER)) {
            return line.replace("\"" + FILE_PLACEHOLDER + "\"", FILE_PLACEHOLDER).replace(FILE_PLACEHOLDER, quotedPath);
        }
        return line.isEmpty() ? quotedPath : line + " " + quotedPath;
    }

    /**
     * Starts the command line as a process and returns without waiting for it. The line is split
     * at white space outside double quotes; the quotes themselves are removed.
     */
    public static void execute(String commandLine) throws IOException {
        List<String> command = split(commandLine);
        if (command.isEmpty()) {
            throw new IOException("Empty command line");
        }
        new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    private static List<String> split(String commandLine) {
        List<String> parts = new ArrayList<>();
        if (commandLine == null) {
            return parts;
        }
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean hasPart = false;
        for (char c : commandLine.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
                hasPart = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasPart) {
                    parts.add(current.toString());
                    current.setLength(0);
                    hasPart = false;
                }
            } else {
                current.append(c);
                hasPart = true;
            }
        }
        if (hasPart) {
            parts.add(current.toString());
        }
        return parts;
    }
}
