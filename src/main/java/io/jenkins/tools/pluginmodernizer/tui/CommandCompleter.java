/*
 * Supplies prompt completions in two steps: spanAt finds the word under the cursor and uses the
 * words before it to decide whether that word is a command, a recipe or a path, then choices and
 * title build the suggestion list for that span. The decision is kept in the kind field between
 * these calls, so spanAt must run first for the same text. Commands come from a fixed table and
 * recipes from a supplier read on each call. Path completion goes to a PathCompleter, whose span
 * replaces the one found here.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Autocompletion on the prompt. The first word completes to a command, the word right after a
 * command taking a recipe completes to a recipe, and the words after a command taking plugins
 * complete to paths.
 * <p>
 * The span is the current word, so the completion replaces only the current word.
 *
 */
final class CommandCompleter implements InputCompletion.Source {

    /**
     * @param name the full command
     * @param alias the short command, or null when there is none
     * @param description short description of the command
     * @param takesRecipe that the word right after the command is a recipe
     * @param takesPlugins that it ends with plugins
     */
    record Command(
            String name, String alias, String description, boolean takesRecipe, boolean takesPlugins) {
        /** @return whether the typed word is this command. */
        boolean matches(String word) {
            // Written as word.equals(alias) so a command without an alias, whose alias is null,
            // just fails to match instead of calling a method on null.
            return name.equals(word) || word.equals(alias);
        }

        /** @return the line shown in the suggestion box. */
        String label() {
            // Pads the name to 15 and the alias to 3 characters so the descriptions line up in one
            // column; run, having no alias, shows blanks in the alias column.
            return "%-15s %-3s %s".formatted(name, alias == null ? "" : alias, description);
        }
    }

    /**
     * This order is the order of the suggestions and of the first-match lookup in find.
     * takesRecipe and takesPlugins decide which kind spanAt picks for the words after the command.
     */
    static final List<Command> COMMANDS = List.of(
            new Command("my-plugins", "mp", "plugins you maintain, or those with a label like api-plugin", false, false),
            new Command("status", "st", "health score and open pull requests of a plugin", false, true),
            new Command("fetch-metadata", "fm", "queue fetch-metadata for plugins", false, true),
            new Command("recipes", "r", "filter recipes, or open one for plugins", true, true),
            new Command("dry-run", "dr", "apply a recipe locally", true, true),
            new Command("run", null, "apply a recipe and open pull requests", true, true),
            new Command("doctor", "doc", "check the environment and installed JDKs", false, false),
            new Command("tasks", "t", "go to the tasks", false, false),
            new Command("logs", "l", "go to the logs", false, false),
            new Command("search", "s", "search the logs, without text to clear it", false, false),
            new Command("actions", "a", "go to the actions", false, false),
            new Command("clear", null, "remove finished tasks, or 'clear logs' to empty the logs", false, false),
            new Command("quit", "q", "quit", false, false));

    /** Where the current span stands, so {@link #title(InputCompletion.Span)} can name the list. */
    private enum Kind {
        COMMAND,
        RECIPE,
        PATH
    }

    /** Supplies the recipe catalog. */
    private final Supplier<List<RecipeInfo>> recipes;

    /** Completes the paths after the commands taking plugins. */
    private final PathCompleter paths;

    /**
     * Set by spanAt and read by choices and title; it stays null until spanAt first sets it.
     */
    private Kind kind;

    /** @param recipes supplies the recipe catalog. */
    CommandCompleter(Supplier<List<RecipeInfo>> recipes, PathCompleter paths) {
        this.recipes = recipes;
        this.paths = paths;
    }

    /**
     * Resolve a typed command, by full name or by short alias. Same convention as
     * {@link Action#fromCommand(String)}.
     *
     * @param word the typed command.
     * @return the matching command, empty when it is not a known command.
     */
    static Optional<Command> find(String word) {
        return COMMANDS.stream().filter(command -> command.matches(word)).findFirst();
    }

    /** {@inheritDoc} */
    @Override
    public Optional<InputCompletion.Span> spanAt(final String text, final int cursor) {
        InputCompletion.Span word = wordAt(text, cursor);
        // Only the words before the current one decide its kind; with none, the current word is
        // the command itself.
        String before = text.substring(0, word.start()).strip();
        if (before.isEmpty()) {
            kind = Kind.COMMAND;
            return Optional.of(word);
        }
        // Example: for "dr my|" words is [dr] and dry-run takes a recipe, so the span is a recipe.
        // For "dr my-recipe plug|" words has two entries, so the span goes to path completion. An
        // unknown first word, or a command like doctor that takes neither, gives no completion.
        String[] words = before.split("\\s+");
        Optional<Command> command = find(words[0]);
        if (command.isEmpty()) {
            return Optional.empty();
        }
        if (words.length == 1 && command.get().takesRecipe()) {
            kind = Kind.RECIPE;
            return Optional.of(word);
        }
        if (command.get().takesPlugins()) {
            kind = Kind.PATH;
            // The path completer computes its own span from the whole text.
            return paths.spanAt(text, cursor);
        }
        return Optional.empty();
    }

    /** @return the word the cursor is in, bounded by whitespace. */
    static InputCompletion.Span wordAt(final String text, final int cursor) {
        // Clamps a cursor outside the text, so -1 acts as 0 and a value past the end acts as the
        // end.
        int position = Math.clamp(cursor, 0, text.length());
        int start = position;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        int end = position;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return new InputCompletion.Span(start, end, text.substring(start, end));
    }

    /** {@inheritDoc} */
    @Override
    public List<InputCompletion.Choice> choices(final InputCompletion.Span span) {
        // Lower-cased so upper-case input still matches the lower-case command names and the
        // lower-cased recipe names.
        String typed = span.text().toLowerCase(Locale.ROOT);
        return switch (kind) {
            // Commands whose name or alias starts with the typed text
            case COMMAND -> COMMANDS.stream()
                    .filter(command -> command.name().startsWith(typed)
                            || command.alias() != null && command.alias().startsWith(typed))
                    .map(command -> new InputCompletion.Choice(command.name(), command.label(), false))
                    .toList();
            // Recipes containing the typed text, those starting with it first
            case RECIPE -> recipes.get().stream()
                    .filter(recipe -> recipe.name().toLowerCase(Locale.ROOT).contains(typed))
                    .sorted(Comparator.comparing((RecipeInfo recipe) ->
                            !recipe.name().toLowerCase(Locale.ROOT).startsWith(typed)))
                    .map(recipe -> new InputCompletion.Choice(recipe.name(), recipe.name(), false))
                    .toList();
            case PATH -> paths.choices(span);
        };
    }

    /** {@inheritDoc} */
    @Override
    public String title(final InputCompletion.Span span) {
        return switch (kind) {
            case COMMAND -> "commands";
            case RECIPE -> "recipes";
            case PATH -> paths.title(span);
        };
    }
}
