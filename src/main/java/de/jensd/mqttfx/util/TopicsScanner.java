/*
 * Turns MQTT topic filters that use the + and # wildcards into Java regular expressions, then uses
 * them to find which stored filters cover a concrete topic. compilePattern rewrites a filter
 * through a fixed sequence of replaceAll calls. findMatchingTopics compiles each filter in the
 * collection and keeps those that the given topic matches.
 */
package de.jensd.mqttfx.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class TopicsScanner {

    /**
     * Backslashes are doubled because this string is used as a replaceAll replacement, where each
     * pair yields one backslash in the resulting regex.
     */
    public static final String ALLOWED_CHARS_PATTERN = "[\\\\w\\\\s%~():,.-]*";
    /**
     * Also takes the backslashes that escape dots, dollars and parentheses, so an escaped level
     * before a trailing "#" is captured whole.
     */
    public static final String REPLACE_ALLOWED_CHARS_PATTERN = "[\\w\\s,.-:()%~\\\\]*";

    public static String compilePattern(String topic) {
        String compiled = topic;
        // Dots, dollars and parentheses must be escaped before the wildcard steps, because the
        // patterns inserted below contain these characters and would otherwise be escaped too.
        compiled = compiled.replaceAll("\\.", "\\\\.");
        compiled = compiled.replaceAll("\\$", "\\\\$0");
        compiled = compiled.replaceAll("\\(", "\\\\(");
        compiled = compiled.replaceAll("\\)", "\\\\)");
        compiled = compiled.replaceAll("^\\+/", "^" + ALLOWED_CHARS_PATTERN + "/");
        compiled = compiled.replaceAll("/\\+/#$", "/(" + ALLOWED_CHARS_PATTERN + "|" + ALLOWED_CHARS_PATTERN + "/.*)");
        compiled = compiled.replaceAll("\\+/", ALLOWED_CHARS_PATTERN + "/");
        compiled = compiled.replaceAll("\\+$", ALLOWED_CHARS_PATTERN + "[^/]+");
        compiled = compiled.replaceAll("/(" + REPLACE_ALLOWED_CHARS_PATTERN + ")/#$", "/($1|$1/.*)");
        // For example, sensors/# becomes (sensors|sensors/.*), which matches sensors itself and
        // anything beneath it.
        compiled = compiled.replaceAll("(" + REPLACE_ALLOWED_CHARS_PATTERN + ")/#$", "($1|$1/.*)");
        compiled = compiled.replaceAll("^#$", ".*");
        return compiled;
    }

    public static List<String> findMatchingTopics(Collection<String> topics, String topic) {
        return topics.stream()
                .filter(t -> topic.matches(compilePattern(t)))
                .collect(Collectors.toList());
    }

    public static boolean isWildcardTopic(String topic) {
        return topic.contains("+") || topic.contains("#");
    }

}
