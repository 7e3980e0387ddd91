/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: what a mouse event is.
 */
package dev.tamboui.tui.event;

/** The kind of a mouse event. */
public enum MouseEventKind {
    PRESS,
    RELEASE,
    DRAG,
    MOVE,
    SCROLL_UP,
    SCROLL_DOWN
}
