/*
 * Starts the console: reads the settings from the environment, creates the task queue, the
 * backend writing its log lines to the queue, and the journal that keeps the tasks and their logs
 * in the cache folder across restarts, then runs the console until the user quits.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import io.jenkins.tools.pluginmodernizer.tui.task.FileTaskStore;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskJournal;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskQueue;

import java.time.Duration;

/**
 * Entry point of the console.
 */
public final class Main {

    private Main() {}

    /**
     * @param args unused, the settings come from the environment.
     * @throws Exception when the terminal cannot be used.
     */
    public static void main(final String[] args) throws Exception {
        DefaultModernizerBackend.Settings settings = DefaultModernizerBackend.Settings.fromEnvironment(System.getenv());
        TaskQueue queue = new TaskQueue();
        DefaultModernizerBackend backend = new DefaultModernizerBackend(settings, queue::log);
        TaskJournal journal = TaskJournal.open(queue, new FileTaskStore(settings.cache().resolve("tasks")), backend::work);
        try {
            new InteractiveApp(backend, queue).run();
        } finally {
            queue.shutdown(Duration.ofSeconds(5));
            journal.close();
        }
        System.exit(0);
    }
}
