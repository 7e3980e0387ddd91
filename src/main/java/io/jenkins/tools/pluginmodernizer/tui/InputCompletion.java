/*
 * Shows a completion list under a text input. A source tells which part of the text the cursor is
 * in (the span) and what may stand there; refresh recomputes both from the input on every frame.
 * Up and down move the highlight, tab accepts it and esc hides the list until the text or the
 * cursor moves. Accepting replaces the span: a whole word is followed by a space, a step such as a
 * folder is not, so the list goes on with what comes next.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.toolkit.Toolkit;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.elements.ListElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.widgets.input.TextInputState;

import java.util.List;
import java.util.Optional;

/**
 * Completion list of a text input.
 */
final class InputCompletion {

    /** Most choices shown at once, the list scrolls past them. */
    private static final int MAX_ROWS = 8;

    /** What can be completed in a text. */
    interface Source {
        /**
         * @param text the text of the input.
         * @param cursor the cursor position.
         * @return the part of the text to complete, empty when there is nothing to complete.
         */
        Optional<Span> spanAt(String text, int cursor);

        /** @return the choices for the span. */
        List<Choice> choices(Span span);

        /** @return the title of the list. */
        String title(Span span);
    }

    /**
     * The part of the text that a choice replaces.
     *
     * @param start first character.
     * @param end character after the span.
     * @param text the text of the span.
     */
    record Span(int start, int end, String text) {}

    /**
     * A choice of the list.
     *
     * @param value the text that replaces the span.
     * @param label what the list shows.
     * @param step the value is only a step, such as a folder, and completion goes on after it.
     */
    record Choice(String value, String label, boolean step) {}

    private final TextInputState input;

    private final Source source;

    private Span span;

    private List<Choice> choices = List.of();

    private String title = "";

    private int highlighted;

    /** The text and cursor at which esc hid the list, {@code null} when it is not hidden. */
    private String hiddenAt;

    InputCompletion(final TextInputState input, final Source source) {
        this.input = input;
        this.source = source;
    }

    /** Recomputes the span and the choices from the input's text and cursor. */
    void refresh() {
        String text = input.text();
        int cursor = input.cursorPosition();
        if (hiddenAt != null && !hiddenAt.equals(cursor + ":" + text)) {
            hiddenAt = null;
        }
        Optional<Span> found = source.spanAt(text, cursor);
        List<Choice> next = found.map(source::choices).orElse(List.of());
        if (!next.equals(choices)) {
            highlighted = 0;
        }
        span = found.orElse(null);
        choices = next;
        title = span == null ? "" : source.title(span);
    }

    /** @return whether the list shows. */
    boolean active() {
        return span != null && !choices.isEmpty() && hiddenAt == null;
    }

    /** @return the rows the list takes, borders included, 0 when hidden. */
    int height() {
        return active() ? Math.min(choices.size(), MAX_ROWS) + 2 : 0;
    }

    /** @return the list, taking no room when hidden. */
    Element render() {
        if (!active()) {
            return Toolkit.spacer(0);
        }
        ListElement<?> list = Toolkit.list()
                .highlightSymbol("› ")
                .highlightStyle(Style.EMPTY.fg(Color.BLACK).bg(InteractiveApp.SKY))
                .autoScroll()
                .scrollbar()
                .elements(choices.stream()
                        .map(choice -> Toolkit.text(choice.label()).fg(Color.WHITE))
                        .toArray(Element[]::new));
        list.selected(highlighted);
        return Toolkit.panel(" " + title + " ", list.fill())
                .rounded()
                .borderColor(Color.DARK_GRAY)
                .length(height());
    }

    /**
     * @return handled for up, down, tab and esc while the list shows.
     */
    EventResult onKey(final KeyEvent event) {
        if (!active()) {
            return EventResult.UNHANDLED;
        }
        if (event.isUp()) {
            highlighted = Math.floorMod(highlighted - 1, choices.size());
        } else if (event.isDown()) {
            highlighted = Math.floorMod(highlighted + 1, choices.size());
        } else if (event.isFocusNext()) {
            accept();
        } else if (event.isCancel()) {
            hiddenAt = input.cursorPosition() + ":" + input.text();
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    /**
     * @return true when enter accepted the highlighted choice, false when no list shows.
     */
    boolean acceptOnEnter() {
        return acceptOnEnter(false);
    }

    /**
     * @param onlyChanging also false when accepting would leave the text as it is.
     * @return true when enter accepted the highlighted choice.
     */
    boolean acceptOnEnter(final boolean onlyChanging) {
        if (!active()) {
            return false;
        }
        if (onlyChanging && choices.get(highlighted).value().equals(span.text())) {
            return false;
        }
        accept();
        return true;
    }

    /** Replaces the span with the highlighted choice and puts the cursor after it. */
    private void accept() {
        Choice choice = choices.get(highlighted);
        String text = input.text();
        String rest = text.substring(span.end());
        String value = choice.value();
        int cursor = span.start() + value.length();
        if (!choice.step()) {
            if (rest.isEmpty() || !Character.isWhitespace(rest.charAt(0))) {
                value += " ";
            }
            cursor++;
        }
        input.setText(text.substring(0, span.start()) + value + rest);
        input.moveCursorToStart();
        for (int i = 0; i < cursor; i++) {
            input.moveCursorRight();
        }
        refresh();
    }
}
