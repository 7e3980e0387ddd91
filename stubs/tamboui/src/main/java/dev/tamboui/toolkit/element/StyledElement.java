/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: the base of every element,
 * with its style, its size in the layout, its id, whether it takes the focus, its handlers and the
 * area where the last frame drew it.
 */
package dev.tamboui.toolkit.element;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.toolkit.event.KeyEventHandler;
import dev.tamboui.toolkit.event.MouseEventHandler;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;

/**
 * An element with a style.
 *
 * @param <T> the element type, returned by the builder methods.
 */
public abstract class StyledElement<T extends StyledElement<T>> implements Element {

    protected Style style = Style.EMPTY;

    private Constraint constraint = Constraint.fill();

    private String id;

    private boolean focusable;

    private KeyEventHandler keyHandler;

    private MouseEventHandler mouseHandler;

    private Rect renderedArea;

    @SuppressWarnings("unchecked")
    protected final T self() {
        return (T) this;
    }

    public T fg(Color color) {
        style = style.fg(color);
        return self();
    }

    public T bg(Color color) {
        style = style.bg(color);
        return self();
    }

    public T bold() {
        style = style.bold();
        return self();
    }

    public T style(Style style) {
        this.style = style;
        return self();
    }

    public T length(int length) {
        constraint = Constraint.length(length);
        return self();
    }

    public T fill() {
        return fill(1);
    }

    public T fill(int weight) {
        constraint = Constraint.fill(weight);
        return self();
    }

    public T id(String id) {
        this.id = id;
        return self();
    }

    public T focusable() {
        focusable = true;
        return self();
    }

    public T onKeyEvent(KeyEventHandler handler) {
        keyHandler = handler;
        return self();
    }

    public T onMouseEvent(MouseEventHandler handler) {
        mouseHandler = handler;
        return self();
    }

    public String id() {
        return id;
    }

    public boolean isFocusable() {
        return focusable;
    }

    /** @return where the last frame drew this element, null before it was drawn. */
    public Rect renderedArea() {
        return renderedArea;
    }

    @Override
    public Constraint constraint() {
        return constraint;
    }

    @Override
    public final void render(Rect area, RenderContext context) {
        renderedArea = area;
        context.drawn(this);
        if (!area.isEmpty()) {
            renderContent(area, context);
        }
    }

    /** Draws the element in a non-empty area. */
    protected abstract void renderContent(Rect area, RenderContext context);

    /** The handler first, then what the element does by itself. */
    public EventResult handleKey(KeyEvent event) {
        if (keyHandler != null && keyHandler.handle(event).isHandled()) {
            return EventResult.HANDLED;
        }
        return onOwnKey(event);
    }

    /** The handler first, then what the element does by itself. */
    public EventResult handleMouse(MouseEvent event) {
        if (mouseHandler != null && mouseHandler.handle(event).isHandled()) {
            return EventResult.HANDLED;
        }
        return onOwnMouse(event);
    }

    /** @return whether the element reacts to the mouse at all. */
    public boolean hasMouseBehaviour() {
        return mouseHandler != null;
    }

    protected EventResult onOwnKey(KeyEvent event) {
        return EventResult.UNHANDLED;
    }

    protected EventResult onOwnMouse(MouseEvent event) {
        return EventResult.UNHANDLED;
    }
}
