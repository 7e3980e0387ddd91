/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: the base of a full-screen
 * app. run() takes over the terminal as configure() asks, calls onStart() once, then draws
 * render() after every event and a few times a second, until quit() is called, and gives the
 * terminal back.
 */
package dev.tamboui.toolkit.app;

import dev.tamboui.toolkit.element.Element;
import dev.tamboui.tui.TuiConfig;
import dev.tamboui.tui.TuiRunner;
import dev.tamboui.tui.event.Event;

import java.io.IOException;

/** A full-screen terminal app. */
public abstract class ToolkitApp {

    /** How long to wait for input before drawing again. */
    private static final int FRAME_INTERVAL_MS = 250;

    private ToolkitRunner runner;

    private volatile boolean quit;

    /** @return how the terminal is set up. */
    protected TuiConfig configure() {
        return TuiConfig.builder().build();
    }

    /** Called once, before the first frame. */
    protected void onStart() {}

    /** @return the element tree of the next frame. */
    protected abstract Element render();

    /** Runs the app on the terminal until {@link #quit()}. */
    public void run() throws Exception {
        try (TuiRunner tui = TuiRunner.open(configure())) {
            runner = new ToolkitRunner(tui);
            onStart();
            while (!quit) {
                runner.draw(this::render);
                // Each event meets the frame drawn after the one before it, so a focus change
                // reaches the element that the change makes appear.
                Event event = tui.poll(FRAME_INTERVAL_MS);
                if (event != null) {
                    runner.dispatch(event);
                }
            }
        }
    }

    /** Sets the terminal window title. */
    protected void setWindowTitle(String title) {
        try {
            runner.tuiRunner().backend().writeRaw("\u001b]0;" + title + "\u0007");
        } catch (IOException ignored) {
            // The title is only cosmetic
        }
    }

    /** Ends {@link #run()} after the current event. */
    protected void quit() {
        quit = true;
    }

    /** @return the runner of the app, null before it runs. */
    protected ToolkitRunner runner() {
        return runner;
    }
}
