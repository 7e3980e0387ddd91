/*
 * Mirrors a task queue into a store: on open it restores saved tasks, then saves once a second on
 * a daemon thread. The task list is written only when the queue's change counter has moved. Logs
 * are written only for finished tasks whose log version differs from the last one written. Logs of
 * tasks that have left the queue are deleted.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class TaskJournal implements AutoCloseable {

    private static final Duration SAVE_INTERVAL = Duration.ofSeconds(1);

    private final TaskQueue queue;

    private final TaskStore store;

    private final ScheduledExecutorService saver;

    /**
     * Queue change count at the last task list write.
     */
    private long savedChanges;

    /**
     * Maps a task id to the log version last written; an absent id means its logs were never
     * written.
     */
    private final Map<Integer, Long> savedLogs = new HashMap<>();

    private TaskJournal(TaskQueue queue, TaskStore store) {
        this.queue = queue;
        this.store = store;
        this.saver = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                .name("modernizer-journal")
                .daemon(true)
                .factory());
    }

    public static TaskJournal open(TaskQueue queue, TaskStore store, Function<TaskSpec, Callable<Boolean>> works) {
        TaskJournal journal = new TaskJournal(queue, store);
        journal.restore(works);
        journal.saver.scheduleWithFixedDelay(
                journal::saveQuietly, SAVE_INTERVAL.toMillis(), SAVE_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
        return journal;
    }

    private synchronized void restore(Function<TaskSpec, Callable<Boolean>> works) {
        List<SavedTask> saved = store.loadTasks();
        queue.restore(saved, works, store::loadLogs);
        Set<Integer> ids = saved.stream().map(SavedTask::id).collect(Collectors.toSet());
        // Stored logs for ids outside the saved list are dropped. Saved ids are marked version 0,
        // matching a fresh buffer, so restored logs that nobody touches are not rewritten.
        store.pruneLogs(ids);
        ids.forEach(id -> savedLogs.put(id, 0L));
        // Taken after restore so the restore's own change does not force an immediate rewrite.
        savedChanges = queue.changes();
    }

    public synchronized void save() {
        long changes = queue.changes();
        List<Task> tasks = queue.tasks();
        if (changes != savedChanges) {
            store.saveTasks(tasks.stream().map(Task::save).toList());
            savedChanges = changes;
        }
        Set<Integer> current = new HashSet<>();
        for (Task task : tasks) {
            current.add(task.id());
            // Logs of queued or running tasks still change, so they wait until the task ends.
            if (!task.status().isDone()) {
                continue;
            }
            long version = task.logs().version();
            Long saved = savedLogs.get(task.id());
            if (saved != null && saved == version) {
                continue;
            }
            store.saveLogs(task.id(), task.logs().snapshot());
            savedLogs.put(task.id(), version);
        }
        savedLogs.keySet().removeIf(id -> {
            if (current.contains(id)) {
                return false;
            }
            store.deleteLogs(id);
            return true;
        });
    }

    @Override
    public void close() {
        saver.shutdown();
        try {
            // Waits up to one interval for a save already in progress before the final save below.
            saver.awaitTermination(SAVE_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        save();
    }

    private void saveQuietly() {
        try {
            save();
        } catch (RuntimeException ignored) {
            // Keep the scheduled saver running when persistence fails
        }
    }
}
