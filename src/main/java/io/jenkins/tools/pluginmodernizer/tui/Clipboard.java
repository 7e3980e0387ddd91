/*
 * Puts a text on the system clipboard: through the platform's copy command when one is on the
 * PATH (pbcopy, clip, wl-copy, xclip, xsel), else through the terminal itself with the OSC 52
 * sequence, which terminals and tmux turn into a clipboard write.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The system clipboard.
 */
final class Clipboard {

    /** Writes a raw sequence to the terminal. */
    @FunctionalInterface
    interface Terminal {
        void write(String sequence) throws IOException;
    }

    /** The copy commands to try, in order, each reading the text on its input. */
    private final List<List<String>> commands;

    private final Terminal terminal;

    private Clipboard(final List<List<String>> commands, final Terminal terminal) {
        this.commands = commands;
        this.terminal = terminal;
    }

    /**
     * @param terminal writes a raw sequence to the terminal, for OSC 52.
     * @return the clipboard of the running platform.
     */
    static Clipboard forCurrentPlatform(final Terminal terminal) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<List<String>> commands;
        if (os.contains("mac")) {
            commands = List.of(List.of("pbcopy"));
        } else if (os.contains("win")) {
            commands = List.of(List.of("clip"));
        } else {
            commands = List.of(
                    List.of("wl-copy"),
                    List.of("xclip", "-selection", "clipboard"),
                    List.of("xsel", "--clipboard", "--input"));
        }
        return new Clipboard(commands, terminal);
    }

    /**
     * @param text the text to copy.
     * @return how it was copied.
     * @throws IOException when the terminal cannot be written.
     */
    String copy(final String text) throws IOException {
        for (List<String> command : commands) {
            if (onPath(command.getFirst()) && run(command, text)) {
                return command.getFirst();
            }
        }
        terminal.write("\u001b]52;c;" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\u0007");
        return "OSC 52";
    }

    /** @return whether the command copied the text. */
    private static boolean run(final List<String> command, final String text) {
        try {
            Process process = new ProcessBuilder(new ArrayList<>(command))
                    .redirectOutput(Redirect.DISCARD)
                    .redirectError(Redirect.DISCARD)
                    .start();
            try (OutputStream input = process.getOutputStream()) {
                input.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroy();
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean onPath(final String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String folder : path.split(File.pathSeparator)) {
            if (!folder.isEmpty()
                    && (Files.isExecutable(Path.of(folder, name)) || Files.isExecutable(Path.of(folder, name + ".exe")))) {
                return true;
            }
        }
        return false;
    }
}
