/*
 * Keeps the tasks in a folder: the task list as one JSON file, and the log lines of each task as a
 * text file named by its id.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Keeps the tasks in a folder: tasks.json holds the whole task list and is rewritten on each save,
 * and logs/<id>.log holds the lines of one task. Every I/O failure is rethrown as an
 * UncheckedIOException, so callers see it without a checked exception.
 */
public final class FileTaskStore implements TaskStore {

    /**
     * Appended to the id to name a log file, and cut off again by pruneLogs to get the id back.
     */
    private static final String LOG_SUFFIX = ".log";

    private final Path folder;

    private final Path tasksFile;

    private final Path logsFolder;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * Only works out the paths; no folder is created until the first save.
     */
    public FileTaskStore(Path folder) {
        this.folder = folder;
        this.tasksFile = folder.resolve("tasks.json");
        this.logsFolder = folder.resolve("logs");
    }

    @Override
    public List<SavedTask> loadTasks() {
        // A missing file reads as no tasks rather than as an error.
        if (!Files.isRegularFile(tasksFile)) {
            return List.of();
        }
        try {
            List<SavedTask> tasks = new ArrayList<>();
            // readTree gives the top array, and iterating a JsonNode walks its elements. path()
            // returns a missing node instead of null, so an absent id reads as 0. An absent or
            // unknown status makes TaskStatus.valueOf throw IllegalArgumentException, which the
            // IOException handler does not catch.
            for (JsonNode task : json.readTree(tasksFile.toFile())) {
                JsonNode spec = task.get("spec");
                // A spec that is absent or JSON null gives a task without a spec. Its plugin and
                // recipe may each be null through text().
                tasks.add(new SavedTask(
                        task.path("id").asInt(),
                        task.path("name").asText(),
                        TaskStatus.valueOf(task.path("status").asText()),
                        spec == null || spec.isNull()
                                ? null
                                : new TaskSpec(
                                        TaskSpec.Kind.valueOf(spec.path("kind").asText()),
                                        text(spec.get("plugin")),
                                        text(spec.get("recipe")),
                                        spec.path("dryRun").asBoolean(),
                                        spec.path("batch").asInt()),
                        instant(task.get("startedAt")),
                        instant(task.get("endedAt"))));
            }
            return tasks;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void saveTasks(List<SavedTask> tasks) {
        // Builds the whole array first and writes it in one go, replacing the previous file.
        // Jackson's put with a null String stores JSON null, which instant() reads back as null.
        ArrayNode list = json.createArrayNode();
        for (SavedTask task : tasks) {
            ObjectNode node = list.addObject()
                    .put("id", task.id())
                    .put("name", task.name())
                    .put("status", task.status().name())
                    .put("startedAt", task.startedAt() == null ? null : task.startedAt().toString())
                    .put("endedAt", task.endedAt() == null ? null : task.endedAt().toString());
            TaskSpec spec = task.spec();
            if (spec != null) {
                node.putObject("spec")
                        .put("kind", spec.kind().name())
                        .put("plugin", spec.plugin())
                        .put("recipe", spec.recipe())
                        .put("dryRun", spec.dryRun())
                        .put("batch", spec.batch());
            }
        }
        try {
            // The folder may not exist before the first save.
            Files.createDirectories(folder);
            json.writerWithDefaultPrettyPrinter().writeValue(tasksFile.toFile(), list);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<String> loadLogs(int id) {
        Path file = logFile(id);
        try {
            // A task that has no file yet gets no lines. readAllLines decodes the file as UTF-8.
            return Files.isRegularFile(file) ? Files.readAllLines(file) : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void saveLogs(int id, List<String> lines) {
        try {
            Files.createDirectories(logsFolder);
            // Overwrites the file with the full list, writing a line separator after each line.
            Files.write(logFile(id), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void deleteLogs(int id) {
        try {
            // Deleting the log of a task that never had one is not an error.
            Files.deleteIfExists(logFile(id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void pruneLogs(Set<Integer> keep) {
        // No logs folder means no log was ever saved, so there is nothing to prune.
        if (!Files.isDirectory(logsFolder)) {
            return;
        }
        try (Stream<Path> files = Files.list(logsFolder)) {
            // toList reads the listing completely before any entry is deleted.
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                // Strips the suffix length, and Math.max keeps names shorter than it from failing:
                // "12.log" gives "12". Another .log file whose stem is not a number, such as
                // "x.log", makes parseInt throw NumberFormatException.
                String id = name.substring(0, Math.max(0, name.length() - LOG_SUFFIX.length()));
                if (name.endsWith(LOG_SUFFIX) && !keep.contains(Integer.parseInt(id))) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path logFile(int id) {
        return logsFolder.resolve(id + LOG_SUFFIX);
    }

    /**
     * Turns an absent or JSON null node into null, and any other node into its text.
     */
    private static String text(JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }

    private static Instant instant(JsonNode node) {
        // Parses the ISO-8601 text that Instant.toString wrote in saveTasks.
        return node == null || node.isNull() ? null : Instant.parse(node.asText());
    }
}
