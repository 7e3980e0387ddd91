/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: the mouse handler of an
 * element.
 */
package dev.tamboui.toolkit.event;

import dev.tamboui.tui.event.MouseEvent;

/** Handles the mouse events over an element. */
@FunctionalInterface
public interface MouseEventHandler {
    EventResult handle(MouseEvent event);
}
