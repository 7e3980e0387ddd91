/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: what the app asks of the
 * terminal when it starts.
 */
package dev.tamboui.tui;

/**
 * @param mouseCapture report the mouse.
 * @param bracketedPaste deliver a paste as one event.
 */
public record TuiConfig(boolean mouseCapture, boolean bracketedPaste) {

    public static Builder builder() {
        return new Builder();
    }

    /** Builds a configuration, both options off by default. */
    public static final class Builder {
        private boolean mouseCapture;
        private boolean bracketedPaste;

        public Builder mouseCapture(boolean enabled) {
            mouseCapture = enabled;
            return this;
        }

        public Builder bracketedPaste(boolean enabled) {
            bracketedPaste = enabled;
            return this;
        }

        public TuiConfig build() {
            return new TuiConfig(mouseCapture, bracketedPaste);
        }
    }
}
