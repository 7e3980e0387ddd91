/*
 * Holds one recipe of the catalog as the console lists it: its name and its description.
 */
package io.jenkins.tools.pluginmodernizer.tui;

/**
 * A recipe that can be applied on plugins.
 *
 * @param name recipe name, as given to the recipe run.
 * @param description what the recipe does.
 */
public record RecipeInfo(String name, String description) {}
