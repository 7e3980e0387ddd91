/*
 * Task lifecycle states; isDone marks the last four as terminal.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

public enum TaskStatus {
    QUEUED,
    RUNNING,
    CANCELLING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    INTERRUPTED;

    public boolean isDone() {
        return this == SUCCEEDED || this == FAILED || this == CANCELLED || this == INTERRUPTED;
    }
}
