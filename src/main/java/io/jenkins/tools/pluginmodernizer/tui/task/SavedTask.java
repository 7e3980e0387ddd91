/*
 * Persisted copy of a task's identity, status, replay spec and timing.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import java.time.Instant;

public record SavedTask(int id, String name, TaskStatus status, TaskSpec spec, Instant startedAt, Instant endedAt) {}
