/*
 * Holds one unit of work with its log buffer and a status that moves from QUEUED to RUNNING,
 * possibly CANCELLING, then a terminal state. The queue drives the transitions through the
 * package-private methods. Each of them is synchronized and calls onChange, so the queue's change
 * counter moves. Once a task is terminal, ended and interrupt do nothing.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

public final class Task {

    private static final int MAX_LOG_LINES = 2000;

    private final int id;

    private final String name;

    private final TaskSpec spec;

    private final Callable<Boolean> work;

    private final LogBuffer logs;

    private final Runnable onChange;

    /**
     * Volatile so the getters read current values without taking the lock.
     */
    private volatile TaskStatus status = TaskStatus.QUEUED;

    private volatile Instant startedAt;

    private volatile Instant endedAt;

    Task(int id, String name, TaskSpec spec, Callable<Boolean> work, Runnable onChange) {
        this.id = id;
        this.name = name;
        this.spec = spec;
        this.work = work;
        this.logs = new LogBuffer(MAX_LOG_LINES);
        this.onChange = onChange;
    }

    Task(SavedTask saved, Callable<Boolean> work, Supplier<List<String>> logs, Runnable onChange) {
        this.id = saved.id();
        this.name = saved.name();
        this.spec = saved.spec();
        this.work = work;
        this.logs = new LogBuffer(MAX_LOG_LINES, logs);
        this.onChange = onChange;
        // Work cannot resume across a restart, so an unfinished saved task comes back INTERRUPTED.
        // A missing end time falls back to the start, so elapsed reads zero instead of growing.
        this.status = saved.status().isDone() ? saved.status() : TaskStatus.INTERRUPTED;
        this.startedAt = saved.startedAt();
        this.endedAt = saved.endedAt() != null ? saved.endedAt() : saved.startedAt();
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public TaskSpec spec() {
        return spec;
    }

    public TaskStatus status() {
        return status;
    }

    public LogBuffer logs() {
        return logs;
    }

    public Duration elapsed() {
        Instant start = startedAt;
        if (start == null) {
            return Duration.ZERO;
        }
        Instant end = endedAt;
        return Duration.between(start, end == null ? Instant.now() : end);
    }

    public boolean hasStarted() {
        return startedAt != null;
    }

    public synchronized SavedTask save() {
        return new SavedTask(id, name, status, spec, startedAt, endedAt);
    }

    Callable<Boolean> work() {
        return work;
    }

    synchronized void started() {
        startedAt = Instant.now();
        status = TaskStatus.RUNNING;
        onChange.run();
    }

    synchronized void cancelling() {
        if (status == TaskStatus.RUNNING) {
            status = TaskStatus.CANCELLING;
            onChange.run();
        }
    }

    synchronized void ended(TaskStatus result) {
        if (status.isDone()) {
            return;
        }
        endedAt = Instant.now();
        // A cancel request wins over the work's own result: a true returned after cancelling still
        // ends as CANCELLED.
        status = status == TaskStatus.CANCELLING ? TaskStatus.CANCELLED : result;
        onChange.run();
    }

    synchronized void interrupt() {
        if (status.isDone()) {
            return;
        }
        // A never-started task keeps endedAt null, so elapsed stays zero.
        endedAt = startedAt == null ? null : Instant.now();
        status = status == TaskStatus.CANCELLING ? TaskStatus.CANCELLED : TaskStatus.INTERRUPTED;
        onChange.run();
    }
}
