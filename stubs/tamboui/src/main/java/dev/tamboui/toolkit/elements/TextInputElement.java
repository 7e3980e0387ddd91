/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: a bordered one-line input
 * over a TextInputState, drawn by the served TextInput widget. While focused it takes the
 * characters, backspace, delete, left, right, home and end, calls its submit action on enter,
 * draws its border in the focused colour and shows the cursor.
 */
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.toolkit.element.RenderContext;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.widgets.input.TextInput;
import dev.tamboui.widgets.input.TextInputState;

/** A text input. */
public final class TextInputElement extends StyledElement<TextInputElement> {

    private final TextInputState state;

    private String title;

    private String placeholder = "";

    private boolean rounded;

    private Color borderColor;

    private Color focusedBorderColor;

    private Runnable onSubmit = () -> {};

    /** An input always takes the focus. */
    public TextInputElement(TextInputState state) {
        this.state = state;
        focusable();
    }

    public TextInputElement title(String title) {
        this.title = title;
        return this;
    }

    public TextInputElement placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public TextInputElement rounded() {
        rounded = true;
        return this;
    }

    public TextInputElement borderColor(Color color) {
        borderColor = color;
        return this;
    }

    public TextInputElement focusedBorderColor(Color color) {
        focusedBorderColor = color;
        return this;
    }

    public TextInputElement onSubmit(Runnable action) {
        onSubmit = action;
        return this;
    }

    @Override
    protected void renderContent(Rect area, RenderContext context) {
        boolean focused = context.isFocused(this);
        Color color = focused && focusedBorderColor != null ? focusedBorderColor : borderColor;
        TextInput input = TextInput.builder()
                .block(Blocks.bordered(title, rounded, color))
                .style(style)
                .placeholder(placeholder)
                .placeholderStyle(Style.EMPTY.fg(Color.GRAY))
                .build();
        if (focused) {
            input.renderWithCursor(area, context.frame().buffer(), state, context.frame());
        } else {
            input.render(area, context.frame().buffer(), state);
        }
    }

    @Override
    protected EventResult onOwnKey(KeyEvent event) {
        if (event.key() == KeyEvent.Key.CHAR && !event.hasCtrl()) {
            state.insert(event.character());
        } else if (event.isDeleteBackward()) {
            state.deleteBackward();
        } else if (event.isDeleteForward()) {
            state.deleteForward();
        } else if (event.isLeft()) {
            state.moveCursorLeft();
        } else if (event.isRight()) {
            state.moveCursorRight();
        } else if (event.isHome()) {
            state.moveCursorToStart();
        } else if (event.isEnd()) {
            state.moveCursorToEnd();
        } else if (event.isConfirm()) {
            onSubmit.run();
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }
}
