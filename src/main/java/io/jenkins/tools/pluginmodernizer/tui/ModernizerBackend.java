/*
 * Defines the operations the terminal interface asks of the modernizer: listing recipes and
 * plugins, reading status and health checks, and running fetch-metadata or recipe tasks. The
 * default work method turns a queued task description into a deferred call to fetchMetadata or
 * applyRecipe. Whoever runs the returned Callable therefore decides when the work happens and on
 * which thread.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import io.jenkins.tools.pluginmodernizer.tui.task.TaskSpec;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Modernizer facade exposed to the TUI.
 *
 */
public interface ModernizerBackend {

    /**
     * @return the version of the application.
     */
    String version();

    /**
     * @return the available recipes.
     */
    List<RecipeInfo> recipes();

    /**
     * @param plugins the plugins as typed.
     * @return plugins selected by this value.
     */
    List<String> expandPlugins(String plugins);

    /**
     * Build the local metadata of a plugin.
     *
     * @param plugin plugin name.
     * @return the result of the fetch.
     * @throws Exception on a failure.
     */
    boolean fetchMetadata(String plugin) throws Exception;

    /**
     * Apply a recipe on a plugin.
     *
     * @param recipe recipe name.
     * @param plugin plugin name.
     * @param dryRun true to apply the recipe locally only.
     * @return the result of the recipe.
     * @throws Exception on a failure.
     */
    boolean applyRecipe(String recipe, String plugin, boolean dryRun) throws Exception;

    /**
     * @param task task to run.
     * @return the work of the task.
     */
    default Callable<Boolean> work(final TaskSpec task) {
        // This switch expression over the task kind has no default, so it must cover every kind,
        // and adding a kind without a case here stops compiling. Each lambda reads the task's
        // fields only when it is called.
        return switch (task.kind()) {
            case FETCH_METADATA -> () -> fetchMetadata(task.plugin());
            case RECIPE -> () -> applyRecipe(task.recipe(), task.plugin(), task.dryRun());
        };
    }

    /**
     * Sources of a plugin.
     *
     * @param plugin plugin name.
     * @return the path of the sources.
     */
    Path sources(String plugin);

    /**
     * @return the doctor checks.
     */
    List<DoctorCheck> doctor();

    /**
     * Health score and open pull requests of a plugin.
     *
     * @param plugin plugin name.
     * @return status of the plugin.
     */
    PluginStatusInfo status(String plugin);

    /**
     * @return the maintained plugins with their score.
     */
    List<PluginStatusInfo> maintainedPlugins();

    /**
     * @return true to open the pull requests as draft.
     */
    boolean draft();
}
