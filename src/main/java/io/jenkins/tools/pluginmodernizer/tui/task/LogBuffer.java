/*
 * Keeps the newest lines up to a fixed capacity, evicting the oldest, and bumps a version on every
 * add or clear so readers can detect change. Lines saved earlier can arrive through a loader that
 * is drained once, before the first add or snapshot, so they always come before new lines.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

public final class LogBuffer {

    private final int capacity;

    private final Deque<String> lines;

    private Supplier<List<String>> loader;

    private long version;

    public LogBuffer(int capacity) {
        this(capacity, null);
    }

    LogBuffer(int capacity, Supplier<List<String>> loader) {
        this.capacity = capacity;
        this.lines = new ArrayDeque<>(capacity);
        this.loader = loader;
    }

    public synchronized void add(String line) {
        load();
        append(line);
        version++;
    }

    public synchronized void clear() {
        loader = null;
        lines.clear();
        version++;
    }

    public synchronized List<String> snapshot() {
        load();
        return List.copyOf(lines);
    }

    public synchronized long version() {
        return version;
    }

    private void load() {
        if (loader == null) {
            return;
        }
        // Cleared before reading, so a loader runs at most once, even if it throws.
        Supplier<List<String>> restored = loader;
        loader = null;
        restored.get().forEach(this::append);
    }

    private void append(String line) {
        if (lines.size() == capacity) {
            lines.removeFirst();
        }
        lines.addLast(line);
    }
}
