/*
 * Checks that a TaskJournal over a FileTaskStore brings tasks back after a restart. The first
 * queue runs one task to the end, leaves one blocked on a latch with another behind it, and is
 * then shut down. A fresh queue reopened on the same folder must list all three with their status,
 * logs, elapsed time and spec, and must accept a restart. The second case calls the store directly
 * to delete and prune log files.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tasks and their logs kept across restarts, as the start joins the queue, the journal and the store. */
class FileTaskStoreTest {

    @TempDir
    Path dir;

    /**
     * Polls at most 200 times at 25 ms, about five seconds, and returns quietly on timeout,
     * leaving the assertions to fail.
     */
    private static void waitFor(Task task) throws InterruptedException {
        for (int i = 0; i < 200 && !task.status().isDone(); i++) {
            Thread.sleep(25);
        }
    }

    @Test
    void finishedTasksKeepTheirLogsAndUnfinishedOnesComeBackInterrupted() throws Exception {
        CountDownLatch block = new CountDownLatch(1);
        TaskQueue queue = new TaskQueue();
        Function<TaskSpec, Callable<Boolean>> works = spec -> () -> {
            queue.log("fetching " + spec.plugin());
            if (spec.plugin().equals("slow")) {
                // The latch keeps slow running after its log line until the very end, so it is
                // unfinished when the queue shuts down.
                block.await();
            }
            return true;
        };
        TaskJournal journal = TaskJournal.open(queue, new FileTaskStore(dir), works);
        Task done = queue.submit("fetch-metadata git", TaskSpec.fetchMetadata("git"), works.apply(TaskSpec.fetchMetadata("git")));
        waitFor(done);
        Task slow = queue.submit("fetch-metadata slow", TaskSpec.fetchMetadata("slow"), works.apply(TaskSpec.fetchMetadata("slow")));
        queue.submit("dry-run r git", TaskSpec.recipe("r", "git", true, 1), works.apply(TaskSpec.recipe("r", "git", true, 1)));
        // Waiting for slow's first log line makes sure it has started and logged before the
        // shutdown.
        while (slow.logs().snapshot().isEmpty()) {
            Thread.sleep(10);
        }
        queue.shutdown(Duration.ofSeconds(1));
        journal.close();

        TaskQueue again = new TaskQueue();
        TaskJournal reopened = TaskJournal.open(again, new FileTaskStore(dir), works);
        List<Task> tasks = again.tasks();
        assertEquals(List.of(TaskStatus.SUCCEEDED, TaskStatus.INTERRUPTED, TaskStatus.INTERRUPTED), tasks.stream().map(Task::status).toList());
        assertEquals(List.of("fetching git"), tasks.getFirst().logs().snapshot());
        assertEquals(List.of("fetching slow"), tasks.get(1).logs().snapshot());
        assertFalse(tasks.get(1).elapsed().isZero());
        assertEquals(TaskSpec.recipe("r", "git", true, 1), tasks.get(2).spec());
        Task restarted = again.restart(tasks.get(2)).orElseThrow();
        // Ids 1 to 3 were used before the restart, so numbering goes on after the restored tasks.
        assertEquals(4, restarted.id());
        waitFor(restarted);
        assertEquals(TaskStatus.SUCCEEDED, restarted.status());
        block.countDown();
        reopened.close();
        again.shutdown(Duration.ofSeconds(1));
    }

    @Test
    void logsAreDeletedAndPrunedByIdOnly() throws Exception {
        FileTaskStore store = new FileTaskStore(dir);
        store.saveLogs(1, List.of("a"));
        store.saveLogs(2, List.of("b", "c"));
        store.saveLogs(3, List.of());
        store.deleteLogs(1);
        // Pruning keeps only the ids in the set, so task 3's empty log file goes while task 2's
        // stays; loadLogs of the deleted id gives an empty list.
        store.pruneLogs(Set.of(2));
        assertEquals(List.of(), store.loadLogs(1));
        assertEquals(List.of("b", "c"), store.loadLogs(2));
        assertFalse(Files.exists(dir.resolve("logs/3.log")));
    }
}
