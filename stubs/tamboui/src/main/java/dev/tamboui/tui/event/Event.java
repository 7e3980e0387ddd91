/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: what the terminal reads
 * becomes one of these events, a key, a mouse action or a pasted text.
 */
package dev.tamboui.tui.event;

/** An input event read from the terminal. */
public sealed interface Event permits KeyEvent, MouseEvent, PasteEvent {}
