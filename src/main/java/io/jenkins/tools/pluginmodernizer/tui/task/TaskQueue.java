/*
 * Runs submitted tasks one at a time on a single daemon worker, always taking the first QUEUED
 * task in list order. Callers change the list and statuses under the queue's monitor. The worker
 * waits on that monitor until submit wakes it or shutdown closes the queue. Every list change and
 * task transition bumps a change counter that the journal polls. Log lines go to the running task,
 * or to the global buffer when none runs.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.IntFunction;

public final class TaskQueue implements AutoCloseable {

    private static final int MAX_GLOBAL_LOG_LINES = 500;

    private final List<Task> tasks = new ArrayList<>();

    private final LogBuffer globalLogs = new LogBuffer(MAX_GLOBAL_LOG_LINES);

    /**
     * Ids start at 1; restore raises the counter to the highest saved id, so with saved ids 3 and
     * 7 the next submit gets 8.
     */
    private final AtomicInteger ids = new AtomicInteger();

    private final AtomicLong changes = new AtomicLong();

    private final Thread worker = Thread.ofPlatform().name("modernizer-queue").daemon(true).unstarted(this::work);

    /**
     * silent sets this to true and never resets it, so a thread that ran silent work stays silent
     * afterwards.
     */
    private static final ThreadLocal<Boolean> SILENT = ThreadLocal.withInitial(() -> false);

    /**
     * Written under the monitor by the worker, read without it by log and running.
     */
    private volatile Task running;

    private boolean closed;

    /** Wrap work so that log lines from its thread are discarded. */
    public static Runnable silent(Runnable work) {
        return () -> {
            SILENT.set(true);
            work.run();
        };
    }

    public TaskQueue() {
        worker.start();
    }

    public Task submit(String name, Callable<Boolean> work) {
        return submit(name, null, work);
    }

    /** Submit a task together with the specification needed to replay it after a restart. */
    public synchronized Task submit(String name, TaskSpec spec, Callable<Boolean> work) {
        if (closed) {
            throw new IllegalStateException("Queue is closed");
        }
        Task task = new Task(ids.incrementAndGet(), name, spec, work, this::changed);
        tasks.add(task);
        changed();
        notifyAll();
        return task;
    }

    /** Restore tasks saved by a previous session and keep new ids above theirs. */
    public synchronized void restore(
            List<SavedTask> saved, Function<TaskSpec, Callable<Boolean>> works, IntFunction<List<String>> logs) {
        List<Task> restored = new ArrayList<>();
        for (SavedTask task : saved) {
            // A task without a spec cannot be rebuilt. Its work throws, so a restart ends FAILED
            // with an ERROR line carrying that message.
            Callable<Boolean> work = task.spec() == null
                    ? () -> {
                        throw new IllegalStateException("The task cannot be restarted");
                    }
                    : works.apply(task.spec());
            // Logs are fetched from the store only when the restored task's buffer is first used.
            restored.add(new Task(task, work, () -> logs.apply(task.id()), this::changed));
            ids.accumulateAndGet(task.id(), Math::max);
        }
        // Restored tasks go ahead of anything submitted earlier, in their saved order.
        tasks.addAll(0, restored);
        changed();
    }

    public long changes() {
        return changes.get();
    }

    /** Replay a finished task with the same specification. */
    public synchronized Optional<Task> restart(Task task) {
        if (!task.status().isDone()) {
            return Optional.empty();
        }
        return Optional.of(submit(task.name(), task.spec(), task.work()));
    }

    /** Log routed to the running task when possible, otherwise kept in the global stream. */
    public void log(String line) {
        if (SILENT.get()) {
            return;
        }
        Task task = running;
        (task != null ? task.logs() : globalLogs).add(line);
    }

    public synchronized List<Task> tasks() {
        return List.copyOf(tasks);
    }

    public Optional<Task> running() {
        return Optional.ofNullable(running);
    }

    public synchronized long count(TaskStatus status) {
        return tasks.stream().filter(task -> task.status() == status).count();
    }

    public LogBuffer globalLogs() {
        return globalLogs;
    }

    /** Cancel a task: marked cancelled when queued, interrupted when running. */
    public synchronized boolean cancel(Task task) {
        switch (task.status()) {
            // A queued task ends directly. A running one is only flagged and its worker
            // interrupted; ended then turns any result into CANCELLED.
            case QUEUED -> task.ended(TaskStatus.CANCELLED);
            case RUNNING -> {
                task.cancelling();
                if (task == running) {
                    worker.interrupt();
                }
            }
            case CANCELLING -> {}
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Remove a task from the queue, only when it runs no more. */
    public synchronized boolean remove(Task task) {
        if (task.status() == TaskStatus.RUNNING || task.status() == TaskStatus.CANCELLING) {
            return false;
        }
        // A queued task is ended first so holders of the reference see it CANCELLED; for a
        // finished task this call does nothing.
        task.ended(TaskStatus.CANCELLED);
        boolean removed = tasks.remove(task);
        changed();
        return removed;
    }

    public synchronized int clearFinished() {
        int before = tasks.size();
        tasks.removeIf(task -> task.status().isDone());
        changed();
        return before - tasks.size();
    }

    public synchronized boolean move(Task task, int delta) {
        if (task.status() != TaskStatus.QUEUED || delta == 0) {
            return false;
        }
        int from = tasks.indexOf(task);
        int step = delta < 0 ? -1 : 1;
        // Swaps with the nearest QUEUED task in the direction of delta, skipping other statuses;
        // the size of delta is ignored. With [A queued, B running, C queued], move(C, -1) skips B
        // and yields [C, B, A].
        for (int i = from + step; i >= 0 && i < tasks.size(); i += step) {
            if (tasks.get(i).status() == TaskStatus.QUEUED) {
                tasks.set(from, tasks.get(i));
                tasks.set(i, task);
                changed();
                return true;
            }
        }
        return false;
    }

    public boolean shutdown(Duration timeout) {
        synchronized (this) {
            closed = true;
            // Tasks that never started become INTERRUPTED. A running task becomes INTERRUPTED, or
            // CANCELLED when already cancelling, so the worker's later ended call is ignored.
            tasks.forEach(Task::interrupt);
            notifyAll();
        }
        worker.interrupt();
        try {
            worker.join(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !worker.isAlive();
    }

    @Override
    public void close() {
        // A zero duration makes join return at once, so close does not wait for running work.
        shutdown(Duration.ZERO);
    }

    private void work() {
        while (true) {
            Task task;
            synchronized (this) {
                // Closing takes precedence: the worker returns even when queued tasks remain.
                for (task = next(); !closed && task == null; task = next()) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                        // Check the closed flag again
                    }
                }
                if (closed) {
                    return;
                }
                running = task;
                task.started();
            }
            // Runs outside the monitor so submit, cancel and logging are not blocked by long work.
            execute(task);
            synchronized (this) {
                running = null;
                // Drop a pending interrupt aimed at the cancelled task
                Thread.interrupted();
            }
        }
    }

    private void changed() {
        changes.incrementAndGet();
    }

    private Task next() {
        return tasks.stream()
                .filter(task -> task.status() == TaskStatus.QUEUED)
                .findFirst()
                .orElse(null);
    }

    private static void execute(Task task) {
        try {
            // true gives SUCCEEDED and false gives FAILED. An interrupt ends as CANCELLED unless
            // the task is already terminal. Other failures log an ERROR line with the message, or
            // with the class name when the message is null.
            task.ended(task.work().call() ? TaskStatus.SUCCEEDED : TaskStatus.FAILED);
        } catch (InterruptedException e) {
            task.ended(TaskStatus.CANCELLED);
        } catch (Exception | LinkageError | StackOverflowError | AssertionError e) {
            task.logs().add("ERROR " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
            task.ended(TaskStatus.FAILED);
        }
    }
}
