/*
 * Completes the paths typed after an @: the word under the cursor names a folder up to its last
 * slash and the start of an entry after it. Relative paths start from the working directory.
 * Folders come first and are steps, so completion goes on inside them; hidden entries show only
 * when the typed part starts with a dot.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Completion of the {@code @} paths.
 */
final class PathCompleter implements InputCompletion.Source {

    /** Most entries listed. */
    private static final int MAX_CHOICES = 200;

    /** Where relative paths start. */
    private final Path directory;

    private PathCompleter(final Path directory) {
        this.directory = directory;
    }

    /**
     * @return a completer of the paths relative to the working directory.
     */
    static PathCompleter forCurrentDirectory() {
        return new PathCompleter(Path.of("").toAbsolutePath());
    }

    /**
     * @param path a typed path.
     * @return the absolute, normalized path.
     */
    Path resolve(final String path) {
        return directory.resolve(path).toAbsolutePath().normalize();
    }

    /** {@inheritDoc} */
    @Override
    public Optional<InputCompletion.Span> spanAt(final String text, final int cursor) {
        InputCompletion.Span word = CommandCompleter.wordAt(text, cursor);
        return word.text().startsWith("@") ? Optional.of(word) : Optional.empty();
    }

    /** {@inheritDoc} */
    @Override
    public List<InputCompletion.Choice> choices(final InputCompletion.Span span) {
        String typed = span.text().substring(1);
        String folder = folderPart(typed);
        String prefix = typed.substring(folder.length());
        Path listed = resolve(folder.isEmpty() ? "." : folder);
        if (!Files.isDirectory(listed)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(listed)) {
            return entries.filter(entry -> {
                        String name = entry.getFileName().toString();
                        return name.startsWith(prefix) && (prefix.startsWith(".") || !name.startsWith("."));
                    })
                    .sorted(Comparator.comparing((Path entry) -> !Files.isDirectory(entry))
                            .thenComparing(entry -> entry.getFileName().toString()))
                    .limit(MAX_CHOICES)
                    .map(entry -> {
                        boolean isFolder = Files.isDirectory(entry);
                        String name = entry.getFileName() + (isFolder ? "/" : "");
                        return new InputCompletion.Choice("@" + folder + name, name, isFolder);
                    })
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String title(final InputCompletion.Span span) {
        String folder = folderPart(span.text().substring(1));
        return resolve(folder.isEmpty() ? "." : folder).toString();
    }

    /** @return the typed folder, up to and with its last slash, empty when there is none. */
    private static String folderPart(final String typed) {
        return typed.substring(0, typed.lastIndexOf('/') + 1);
    }
}
