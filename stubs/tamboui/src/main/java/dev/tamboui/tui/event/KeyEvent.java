/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: a key press with its
 * modifiers, and the questions the console asks of it.
 */
package dev.tamboui.tui.event;

/**
 * @param key the key.
 * @param character the character of a {@link Key#CHAR} key.
 * @param ctrl control held.
 * @param shift shift held, for the keys that are not characters.
 */
public record KeyEvent(Key key, char character, boolean ctrl, boolean shift) implements Event {

    /** The keys the terminal reports. */
    public enum Key {
        CHAR,
        ENTER,
        TAB,
        BACKTAB,
        ESCAPE,
        BACKSPACE,
        DELETE,
        UP,
        DOWN,
        LEFT,
        RIGHT,
        HOME,
        END,
        PAGE_UP,
        PAGE_DOWN
    }

    public static KeyEvent of(Key key) {
        return new KeyEvent(key, '\0', false, false);
    }

    public static KeyEvent ofChar(char character, boolean ctrl) {
        return new KeyEvent(Key.CHAR, character, ctrl, false);
    }

    /** @return whether this is the character typed without control. */
    public boolean isChar(char c) {
        return key == Key.CHAR && character == c && !ctrl;
    }

    public boolean hasCtrl() {
        return ctrl;
    }

    public boolean hasShift() {
        return shift;
    }

    public boolean isUp() {
        return key == Key.UP;
    }

    public boolean isDown() {
        return key == Key.DOWN;
    }

    public boolean isLeft() {
        return key == Key.LEFT;
    }

    public boolean isRight() {
        return key == Key.RIGHT;
    }

    public boolean isPageUp() {
        return key == Key.PAGE_UP;
    }

    public boolean isPageDown() {
        return key == Key.PAGE_DOWN;
    }

    public boolean isHome() {
        return key == Key.HOME;
    }

    public boolean isEnd() {
        return key == Key.END;
    }

    public boolean isConfirm() {
        return key == Key.ENTER;
    }

    public boolean isCancel() {
        return key == Key.ESCAPE;
    }

    public boolean isSelect() {
        return isChar(' ');
    }

    public boolean isQuit() {
        return isChar('q');
    }

    public boolean isCtrlC() {
        return key == Key.CHAR && ctrl && character == 'c';
    }

    public boolean isFocusNext() {
        return key == Key.TAB;
    }

    public boolean isFocusPrevious() {
        return key == Key.BACKTAB;
    }

    public boolean isDeleteBackward() {
        return key == Key.BACKSPACE;
    }

    public boolean isDeleteForward() {
        return key == Key.DELETE;
    }
}
