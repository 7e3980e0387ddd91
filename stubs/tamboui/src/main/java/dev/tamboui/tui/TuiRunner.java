/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: owns the real terminal
 * through the served JLine backend. Opening it enters raw mode (so ctrl-c arrives as a key), the
 * alternate screen, and mouse capture and bracketed paste as configured; closing it undoes all of
 * that and gives the shell its terminal back.
 */
package dev.tamboui.tui;

import dev.tamboui.backend.jline3.JLineBackend;
import dev.tamboui.terminal.Backend;
import dev.tamboui.terminal.Terminal;
import dev.tamboui.tui.event.Event;

import java.io.IOException;

/** The terminal of a running app. */
public final class TuiRunner implements AutoCloseable {

    private final JLineBackend backend;

    private final Terminal<Backend> terminal;

    private final TuiConfig config;

    private final InputParser input;

    private TuiRunner(JLineBackend backend, TuiConfig config) {
        this.backend = backend;
        this.terminal = new Terminal<>(backend);
        this.config = config;
        this.input = new InputParser(backend::read);
    }

    /** Takes over the terminal. */
    public static TuiRunner open(TuiConfig config) throws IOException {
        JLineBackend backend = new JLineBackend();
        TuiRunner runner = new TuiRunner(backend, config);
        backend.enableRawMode();
        backend.enterAlternateScreen();
        backend.hideCursor();
        if (config.mouseCapture()) {
            backend.enableMouseCapture();
        }
        if (config.bracketedPaste()) {
            backend.writeRaw("\u001b[?2004h");
        }
        backend.clear();
        return runner;
    }

    public Terminal<Backend> terminal() {
        return terminal;
    }

    public Backend backend() {
        return backend;
    }

    /** @return the next event, or null when none came within the time-out. */
    public Event poll(int timeoutMs) throws IOException {
        return input.next(timeoutMs);
    }

    @Override
    public void close() throws IOException {
        if (config.bracketedPaste()) {
            backend.writeRaw("\u001b[?2004l");
        }
        // The backend leaves the alternate screen, releases the mouse, shows the cursor and
        // restores the saved terminal modes.
        backend.close();
    }
}
