/*
 * Holds the status of one plugin as an immutable value: name, version, installation count and
 * health score, plus category scores, open pull requests, flags, errors and labels. The nested
 * records each hold one entry of those lists; the boxed number fields can be null.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import java.util.List;

/**
 * Status of a plugin as shown by the TUI.
 *
 */
public record PluginStatusInfo(
        String name,
        String version,
        Integer installations,
        Double healthScore,
        String healthUrl,
        String repositoryUrl,
        List<String> flags,
        List<Category> categories,
        List<PullRequest> pullRequests,
        List<String> errors,
        List<String> labels) {

    /**
     * Copy the lists into unmodifiable ones.
     */
    public PluginStatusInfo {
        // List.copyOf makes each list unmodifiable, so later changes to the caller's list do not
        // show here. It throws NullPointerException on a null list or a null element, so callers
        // must pass empty lists instead.
        flags = List.copyOf(flags);
        categories = List.copyOf(categories);
        pullRequests = List.copyOf(pullRequests);
        errors = List.copyOf(errors);
        labels = List.copyOf(labels);
    }

    /**
     * One category of the health score.
     *
     * @param name category name.
     * @param value category value.
     * @param reason message detailing the category.
     * @param link link of the category.
     */
    public record Category(String name, double value, String reason, String link) {}

    /**
     * An open pull request of the plugin.
     *
     * @param number pull request number.
     * @param title pull request title.
     * @param author pull request author.
     * @param url pull request URL.
     * @param draft true for a draft pull request.
     * @param age readable age of the pull request.
     * @param fromModernizer true when the pull request is opened by the modernizer.
     */
    public record PullRequest(
            int number, String title, String author, String url, boolean draft, String age, boolean fromModernizer) {}
}
