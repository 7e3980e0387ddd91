/*
 * Describes how to rebuild a task after a restart: its kind, the plugin and, for recipes, the
 * recipe, dry-run flag and batch.
 */
package io.jenkins.tools.pluginmodernizer.tui.task;

public record TaskSpec(TaskSpec.Kind kind, String plugin, String recipe, boolean dryRun, int batch) {

    public enum Kind {
        FETCH_METADATA,
        RECIPE
    }

    /**
     * Metadata fetches carry no recipe, count as a dry run and use batch 0.
     */
    public static TaskSpec fetchMetadata(String plugin) {
        return new TaskSpec(Kind.FETCH_METADATA, plugin, null, true, 0);
    }

    public static TaskSpec recipe(String recipe, String plugin, boolean dryRun, int batch) {
        return new TaskSpec(Kind.RECIPE, plugin, recipe, dryRun, batch);
    }

    public boolean isRecipe() {
        return kind == Kind.RECIPE;
    }
}
