/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: turns the characters the
 * terminal sends in raw mode into events. Escape sequences are CSI (arrows, page keys, home, end,
 * delete, shift-tab, SGR mouse reports and the bracketed paste markers) and SS3 (arrows, home,
 * end). A lone escape, with nothing after it within a short wait, is the esc key.
 */
package dev.tamboui.tui;

import dev.tamboui.tui.event.Event;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.KeyEvent.Key;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.MouseEventKind;
import dev.tamboui.tui.event.PasteEvent;

import java.io.IOException;

final class InputParser {

    /** Reads one character, negative on a time-out or at the end of the input. */
    @FunctionalInterface
    interface CharReader {
        int read(int timeoutMs) throws IOException;
    }

    private static final char ESC = 27;

    /** How long the rest of an escape sequence may take to arrive. */
    private static final int SEQUENCE_WAIT_MS = 40;

    private static final String PASTE_END = ESC + "[201~";

    private final CharReader reader;

    InputParser(CharReader reader) {
        this.reader = reader;
    }

    /** @return the next event, or null when nothing came in time or the input is not understood. */
    Event next(int timeoutMs) throws IOException {
        int c = reader.read(timeoutMs);
        if (c < 0) {
            return null;
        }
        return switch (c) {
            case ESC -> escape();
            case '\r', '\n' -> KeyEvent.of(Key.ENTER);
            case '\t' -> KeyEvent.of(Key.TAB);
            case 127, 8 -> KeyEvent.of(Key.BACKSPACE);
            default -> c < 32
                    ? (c >= 1 && c <= 26 ? KeyEvent.ofChar((char) ('a' + c - 1), true) : null)
                    : KeyEvent.ofChar((char) c, false);
        };
    }

    private Event escape() throws IOException {
        int c = reader.read(SEQUENCE_WAIT_MS);
        if (c < 0) {
            return KeyEvent.of(Key.ESCAPE);
        }
        if (c == '[') {
            return csi();
        }
        if (c == 'O') {
            int last = reader.read(SEQUENCE_WAIT_MS);
            return last < 0 ? null : cursorKey((char) last, "");
        }
        // Alt with a character: the character alone.
        return c == ESC ? KeyEvent.of(Key.ESCAPE) : KeyEvent.ofChar((char) c, false);
    }

    private Event csi() throws IOException {
        StringBuilder params = new StringBuilder();
        int c;
        while ((c = reader.read(SEQUENCE_WAIT_MS)) >= 0 && (c < 0x40 || c > 0x7E)) {
            params.append((char) c);
        }
        if (c < 0) {
            return null;
        }
        char last = (char) c;
        String p = params.toString();
        if (p.startsWith("<") && (last == 'M' || last == 'm')) {
            return mouse(p.substring(1).split(";"), last == 'M');
        }
        if (last == 'Z') {
            return KeyEvent.of(Key.BACKTAB);
        }
        if (last == '~') {
            return switch (p.split(";")[0]) {
                case "1", "7" -> KeyEvent.of(Key.HOME);
                case "4", "8" -> KeyEvent.of(Key.END);
                case "3" -> KeyEvent.of(Key.DELETE);
                case "5" -> KeyEvent.of(Key.PAGE_UP);
                case "6" -> KeyEvent.of(Key.PAGE_DOWN);
                case "200" -> paste();
                default -> null;
            };
        }
        return cursorKey(last, p);
    }

    /** Arrows, home and end, with the modifiers of a {@code 1;N} parameter. */
    private static Event cursorKey(char last, String params) {
        Key key = switch (last) {
            case 'A' -> Key.UP;
            case 'B' -> Key.DOWN;
            case 'C' -> Key.RIGHT;
            case 'D' -> Key.LEFT;
            case 'H' -> Key.HOME;
            case 'F' -> Key.END;
            default -> null;
        };
        if (key == null) {
            return null;
        }
        String[] parts = params.split(";");
        int modifiers = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) - 1 : 0;
        return new KeyEvent(key, '\0', (modifiers & 4) != 0, (modifiers & 1) != 0);
    }

    private static Event mouse(String[] parts, boolean pressed) {
        if (parts.length != 3) {
            return null;
        }
        int code = Integer.parseInt(parts[0]);
        int x = Integer.parseInt(parts[1]) - 1;
        int y = Integer.parseInt(parts[2]) - 1;
        MouseEventKind kind;
        if ((code & 64) != 0) {
            kind = (code & 1) != 0 ? MouseEventKind.SCROLL_DOWN : MouseEventKind.SCROLL_UP;
        } else if ((code & 32) != 0) {
            kind = (code & 3) == 3 ? MouseEventKind.MOVE : MouseEventKind.DRAG;
        } else {
            kind = pressed ? MouseEventKind.PRESS : MouseEventKind.RELEASE;
        }
        return new MouseEvent(kind, code & 3, x, y);
    }

    /** Everything up to the end marker is one paste. */
    private Event paste() throws IOException {
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = reader.read(1000)) >= 0) {
            text.append((char) c);
            if (text.length() >= PASTE_END.length() && text.lastIndexOf(PASTE_END) == text.length() - PASTE_END.length()) {
                text.setLength(text.length() - PASTE_END.length());
                break;
            }
        }
        return new PasteEvent(text.toString());
    }
}
