/*
 * Opens a link with the platform's opener: xdg-open on Linux and the other Unix systems, open on
 * macOS, and the shell's start on Windows. The opener runs on its own, its output discarded so it
 * does not draw over the console.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens links in the browser.
 */
final class Browser {

    /** The opener, the link goes after it. */
    private final List<String> command;

    private Browser(final List<String> command) {
        this.command = command;
    }

    /**
     * @return the opener of the running platform.
     */
    static Browser forCurrentPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return new Browser(List.of("cmd", "/c", "start", ""));
        }
        return new Browser(List.of(os.contains("mac") ? "open" : "xdg-open"));
    }

    /**
     * @param url the link.
     * @return the opener used.
     * @throws IOException when the opener cannot start.
     */
    String open(final String url) throws IOException {
        List<String> line = new ArrayList<>(command);
        line.add(url);
        new ProcessBuilder(line)
                .redirectOutput(Redirect.DISCARD)
                .redirectError(Redirect.DISCARD)
                .start();
        return String.join(" ", command).strip();
    }
}
