/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: the key handler of an
 * element.
 */
package dev.tamboui.toolkit.event;

import dev.tamboui.tui.event.KeyEvent;

/** Handles the keys of a focused element. */
@FunctionalInterface
public interface KeyEventHandler {
    EventResult handle(KeyEvent event);
}
