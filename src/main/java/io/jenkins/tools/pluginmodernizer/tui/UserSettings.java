/*
 * Holds the user's display theme, normalized so it is never null or blank.
 */
package io.jenkins.tools.pluginmodernizer.tui;

/**
 * User preferences of the TUI. Containing the display theme.
 *
 */
public record UserSettings(String theme) {

    /** Theme used when none is given. */
    public static final String DEFAULT_THEME = "default";

    /** Default settings. */
    public static final UserSettings DEFAULT = new UserSettings(DEFAULT_THEME);

    /**
     * A null or blank theme falls back to the default one.
     */
    public UserSettings {
        // Runs for every construction, including the one in withTheme, so a null, empty or
        // whitespace-only name becomes "default".
        theme = theme == null || theme.isBlank() ? DEFAULT_THEME : theme;
    }

    /**
     * @param name theme name, a null or blank name falls back to the default one.
     * @return the settings with this theme.
     */
    public UserSettings withTheme(final String name) {
        // Returns a new record and leaves this one unchanged.
        return new UserSettings(name);
    }
}
