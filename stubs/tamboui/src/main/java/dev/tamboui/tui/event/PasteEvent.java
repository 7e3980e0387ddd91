/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: a bracketed paste,
 * delivered as one event.
 */
package dev.tamboui.tui.event;

/**
 * @param text the pasted text.
 */
public record PasteEvent(String text) implements Event {}
