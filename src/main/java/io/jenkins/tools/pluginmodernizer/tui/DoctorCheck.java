/*
 * Holds one line of the doctor page: the section it belongs to, what was checked, what was found
 * and how good that is.
 */
package io.jenkins.tools.pluginmodernizer.tui;

/**
 * One check of the environment.
 *
 * @param section section of the page, the checks of one section come together.
 * @param name what is checked.
 * @param value what was found.
 * @param level how good the finding is.
 */
public record DoctorCheck(String section, String name, String value, Level level) {

    /** How good a finding is. */
    public enum Level {
        OK,
        INFO,
        WARNING,
        ERROR
    }

    /**
     * @return a failed check.
     */
    public static DoctorCheck error(final String section, final String name, final String value) {
        return new DoctorCheck(section, name, value, Level.ERROR);
    }
}
