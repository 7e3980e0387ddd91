/*
 * Checks link finding and log search as pure functions. Links pulls URLs out of lines and picks
 * the last one, while LogSearch finds case-insensitive matches and steps through the matching line
 * numbers with wrap-around.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The links and the search of the logs. */
class LogsTest {

    @Test
    void linksLeaveTrailingPunctuationOut() {
        List<Links.Link> links = Links.find("See https://example.org/a?b=1. or (http://x.test/y), done");
        assertEquals(List.of("https://example.org/a?b=1", "http://x.test/y"), links.stream().map(Links.Link::url).toList());
    }

    @Test
    void lastLinkIsTheLastOneOfTheLastLineHoldingOne() {
        assertEquals("https://b.test/2", Links.last(List.of("https://a.test", "x https://b.test/1 https://b.test/2", "no link")));
        assertNull(Links.last(List.of("none", "")));
    }

    @Test
    void searchIgnoresCaseAndBlankQueries() {
        // Ranges run from start to an exclusive end: WARN spans 0 to 4, and Warn, after x and two
        // spaces, spans 8 to 12.
        assertEquals(List.of(new LogSearch.Range(0, 4), new LogSearch.Range(8, 12)), LogSearch.find("WARN x  Warn", "warn"));
        assertTrue(LogSearch.find("anything", "  ").isEmpty());
        assertEquals(List.of(0, 2), LogSearch.matchingLines(List.of("Error", "ok", "an error"), "ERROR"));
    }

    @Test
    void nextAndPreviousWrapAround() {
        List<Integer> matches = List.of(2, 5, 9);
        assertEquals(5, LogSearch.next(matches, 2));
        assertEquals(2, LogSearch.next(matches, 9));
        // next and previous take a line number, not an index: before 9 comes 5, before 2 the
        // search wraps to 9, and an empty list gives -1.
        assertEquals(5, LogSearch.previous(matches, 9));
        assertEquals(9, LogSearch.previous(matches, 2));
        assertEquals(-1, LogSearch.next(List.of(), 0));
        assertEquals(-1, LogSearch.previous(List.of(), 0));
    }
}
