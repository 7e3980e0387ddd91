package io.jenkins.tools.pluginmodernizer.tui;

/**
 * Storage of the user preferences of the TUI.
 *
 */
public interface SettingsStore {

    /**
     * @return the stored settings.
     */
    UserSettings load();

    /**
     * Save the settings.
     *
     * @param settings settings to store.
     */
    void save(UserSettings settings);
}
