/*
 * Searches the logs for a text, ignoring case: where it stands in a line, which lines hold it, and
 * which matching line comes after or before the current one, going around at the ends.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search of the logs.
 */
final class LogSearch {

    private LogSearch() {}

    /**
     * Where a match stands in a line.
     *
     * @param start first column of the match.
     * @param end column after the match.
     */
    record Range(int start, int end) {}

    /**
     * @param line a log line.
     * @param query the searched text.
     * @return the matches of the line, none for a blank query.
     */
    static List<Range> find(final String line, final String query) {
        List<Range> ranges = new ArrayList<>();
        if (query == null || query.isBlank()) {
            return ranges;
        }
        String text = line.toLowerCase(Locale.ROOT);
        String searched = query.toLowerCase(Locale.ROOT);
        // Lower-casing can change the length of some characters; the matches are then on the
        // lower-cased text, clamped on the line.
        for (int at = text.indexOf(searched); at >= 0; at = text.indexOf(searched, at + searched.length())) {
            ranges.add(new Range(Math.min(at, line.length()), Math.min(at + searched.length(), line.length())));
        }
        return ranges;
    }

    /**
     * @return the indexes of the lines holding the query.
     */
    static List<Integer> matchingLines(final List<String> lines, final String query) {
        List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (!find(lines.get(i), query).isEmpty()) {
                matches.add(i);
            }
        }
        return matches;
    }

    /**
     * @param matches matching lines, in order.
     * @param current the current line.
     * @return the first match after the current line, else the first one, -1 when there is none.
     */
    static int next(final List<Integer> matches, final int current) {
        if (matches.isEmpty()) {
            return -1;
        }
        return matches.stream().filter(line -> line > current).findFirst().orElse(matches.getFirst());
    }

    /**
     * @param matches matching lines, in order.
     * @param current the current line.
     * @return the last match before the current line, else the last one, -1 when there is none.
     */
    static int previous(final List<Integer> matches, final int current) {
        if (matches.isEmpty()) {
            return -1;
        }
        return matches.reversed().stream().filter(line -> line < current).findFirst().orElse(matches.getLast());
    }
}
