/*
 * Finds the http and https links of a log line, so the console can underline them and open them.
 * A link ends at whitespace, a quote or a bracket, and the punctuation that ends a sentence after
 * it is left out.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links of the logs.
 */
final class Links {

    /** A link runs up to whitespace, quotes, angle brackets and closing brackets. */
    private static final Pattern LINK = Pattern.compile("https?://[^\\s\"'<>()\\[\\]{}]+");

    /** Characters that end a sentence rather than the link. */
    private static final String TRAILING = ".,;:!?";

    private Links() {}

    /**
     * A link of a line.
     *
     * @param start first column of the link.
     * @param end column after the link.
     * @param url the link.
     */
    record Link(int start, int end, String url) {
        /** @return whether the column is on the link. */
        boolean contains(final int column) {
            return column >= start && column < end;
        }
    }

    /**
     * @param line a log line.
     * @return the links of the line, from left to right.
     */
    static List<Link> find(final String line) {
        List<Link> links = new ArrayList<>();
        Matcher matcher = LINK.matcher(line);
        while (matcher.find()) {
            int end = matcher.end();
            while (end > matcher.start() && TRAILING.indexOf(line.charAt(end - 1)) >= 0) {
                end--;
            }
            links.add(new Link(matcher.start(), end, line.substring(matcher.start(), end)));
        }
        return links;
    }

    /**
     * @param lines log lines.
     * @return the last link of the lines, {@code null} when there is none.
     */
    static String last(final List<String> lines) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            List<Link> links = find(lines.get(i));
            if (!links.isEmpty()) {
                return links.getLast().url();
            }
        }
        return null;
    }
}
