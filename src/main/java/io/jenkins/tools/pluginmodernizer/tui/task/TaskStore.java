/*
 * Persistence contract the journal relies on. The whole task list is saved and loaded at once,
 * while logs are kept per task id and can be deleted singly or pruned to a set of ids to keep.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

import java.util.List;
import java.util.Set;

public interface TaskStore {

    List<SavedTask> loadTasks();

    void saveTasks(List<SavedTask> tasks);

    List<String> loadLogs(int id);

    void saveLogs(int id, List<String> lines);

    void deleteLogs(int id);

    void pruneLogs(Set<Integer> keep);

    /**
     * Stores nothing and loads empty lists.
     */
    TaskStore NONE = new TaskStore() {

        @Override
        public List<SavedTask> loadTasks() {
            return List.of();
        }

        @Override
        public void saveTasks(List<SavedTask> tasks) {}

        @Override
        public List<String> loadLogs(int id) {
            return List.of();
        }

        @Override
        public void saveLogs(int id, List<String> lines) {}

        @Override
        public void deleteLogs(int id) {}

        @Override
        public void pruneLogs(Set<Integer> keep) {}
    };
}
