/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: a mouse event at a cell of
 * the screen, zero-based.
 */
package dev.tamboui.tui.event;

/**
 * @param kind what happened.
 * @param button 0 for the left button, 1 the middle one, 2 the right one.
 * @param x column, from 0.
 * @param y row, from 0.
 */
public record MouseEvent(MouseEventKind kind, int button, int x, int y) implements Event {

    public boolean isPress() {
        return kind == MouseEventKind.PRESS;
    }

    public boolean isLeftButton() {
        return button == 0;
    }
}
