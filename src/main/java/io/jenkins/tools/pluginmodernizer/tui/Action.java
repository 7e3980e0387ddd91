/*
 * Lists the actions the terminal can run, each with a full name, a short alias and a description,
 * and resolves a typed word to one of them by either name.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import java.util.Arrays;
import java.util.Optional;

/**
 * Modernization action that the TUI can trigger from the terminal.
 *
 */
public enum Action {
    MY_PLUGINS("my-plugins", "mp", "Plugins you maintain, worst health score first"),
    STATUS("status", "st", "Health score and open pull requests of a plugin"),
    RECIPES("recipes", "r", "Available recipes"),
    FETCH_METADATA("fetch-metadata", "fm", "Build local metadata of a plugin"),
    DOCTOR("doctor", "doc", "Check the environment and the installed JDKs");

    /** Full name of the action, also the name of the matching terminal command. */
    private final String label;

    /** Short command that runs the action. */
    private final String alias;

    /** Short description of the action. */
    private final String description;

    Action(String label, String alias, String description) {
        this.label = label;
        this.alias = alias;
        this.description = description;
    }

    public String label() {
        return label;
    }

    public String alias() {
        return alias;
    }

    public String description() {
        return description;
    }

    /**
     * Resolve a terminal command, by full name or by short alias.
     *
     * @param command the typed word.
     * @return the matching action, empty when the word is not a known command.
     */
    public static Optional<Action> fromCommand(String command) {
        // Compares exactly, case included, against every constant in declaration order, and
        // findFirst keeps the first match. A null or unknown word matches neither field and gives
        // empty. For example "fm" and "fetch-metadata" both resolve to FETCH_METADATA.
        return Arrays.stream(values())
                .filter(action -> action.label.equals(command) || action.alias.equals(command))
                .findFirst();
    }
}
