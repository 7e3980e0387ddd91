/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: whether a handler used an
 * event, which stops it from going further.
 */
package dev.tamboui.toolkit.event;

/** The outcome of an event handler. */
public enum EventResult {
    HANDLED,
    UNHANDLED;

    public boolean isHandled() {
        return this == HANDLED;
    }

    public boolean isUnhandled() {
        return this == UNHANDLED;
    }
}
