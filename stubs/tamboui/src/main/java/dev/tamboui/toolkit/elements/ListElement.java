/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: a list of elements, one
 * line each, drawn by the served ListWidget with its scrollbar. The arrows, the page keys, home,
 * end and the wheel move the selection of an autoScroll list, which keeps it in view; in any other
 * list they scroll the view. With stickyScroll the list follows the newest line while its
 * selection, or its view, stands on the last one.
 */
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.element.RenderContext;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.MouseEventKind;
import dev.tamboui.widgets.common.ScrollBarPolicy;
import dev.tamboui.widgets.common.SizedWidget;
import dev.tamboui.widgets.list.ListState;
import dev.tamboui.widgets.list.ListWidget;
import dev.tamboui.widgets.list.ScrollMode;

import java.util.Arrays;
import java.util.List;

/**
 * A scrolling list.
 *
 * @param <T> unused, kept for the shape of the toolkit's type.
 */
public final class ListElement<T> extends StyledElement<ListElement<T>> {

    private static final int WHEEL_STEP = 3;

    private final ListState state = new ListState();

    private List<Element> elements = List.of();

    private String highlightSymbol = "";

    private Style highlightStyle = Style.EMPTY;

    private boolean sticky;

    private boolean scrollbar;

    private Color thumbColor;

    /** Whether the keys move the selection and keep it in view, rather than scroll the view. */
    private boolean autoScroll;

    /** Whether a sticky list is on its last line and follows new ones. */
    private boolean following = true;

    private int visibleHeight = 10;

    /** Lines the last frame showed. */
    private int viewHeight = 10;

    public ListElement<T> highlightSymbol(String symbol) {
        highlightSymbol = symbol;
        return this;
    }

    public ListElement<T> highlightStyle(Style style) {
        highlightStyle = style;
        return this;
    }

    public ListElement<T> stickyScroll() {
        sticky = true;
        return this;
    }

    /** The selection is always kept in view. */
    public ListElement<T> autoScroll() {
        autoScroll = true;
        return this;
    }

    public ListElement<T> scrollbar() {
        scrollbar = true;
        return this;
    }

    public ListElement<T> scrollbarThumbColor(Color color) {
        thumbColor = color;
        return this;
    }

    public ListElement<T> elements(Element... elements) {
        this.elements = Arrays.asList(elements);
        return this;
    }

    /** @return the selected line, 0 when none is. */
    public int selected() {
        Integer selected = state.selected();
        return selected == null ? 0 : selected;
    }

    public ListElement<T> selected(int index) {
        state.select(index);
        following = index >= elements.size() - 1;
        return this;
    }

    @Override
    protected void renderContent(Rect area, RenderContext context) {
        visibleHeight = Math.max(1, area.height() - 1);
        viewHeight = area.height();
        int count = elements.size();
        if (count == 0) {
            return;
        }
        if (!autoScroll) {
            state.setOffset(sticky && following ? lastOffset() : Math.min(state.offset(), lastOffset()));
        } else {
            if (sticky && following || state.selected() == null) {
                state.select(sticky ? count - 1 : 0);
            }
            state.select(Math.min(selected(), count - 1));
        }
        ListWidget.Builder list = ListWidget.builder()
                .items(elements.stream()
                        .map(element -> SizedWidget.ofHeight((itemArea, buffer) -> element.render(itemArea, context), 1))
                        .toList())
                .style(style)
                .highlightSymbol(highlightSymbol)
                .highlightStyle(highlightStyle)
                .scrollMode(autoScroll ? ScrollMode.AUTO_SCROLL : ScrollMode.NONE)
                .scrollBarPolicy(scrollbar ? ScrollBarPolicy.AS_NEEDED : ScrollBarPolicy.NONE);
        if (thumbColor != null) {
            list.scrollbarThumbStyle(Style.EMPTY.fg(thumbColor));
        }
        list.build().render(area, context.frame().buffer(), state);
    }

    @Override
    protected EventResult onOwnKey(KeyEvent event) {
        if (event.isUp()) {
            move(-1);
        } else if (event.isDown()) {
            move(1);
        } else if (event.isPageUp()) {
            move(-visibleHeight);
        } else if (event.isPageDown()) {
            move(visibleHeight);
        } else if (event.isHome()) {
            move(-elements.size());
        } else if (event.isEnd()) {
            move(elements.size());
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    @Override
    protected EventResult onOwnMouse(MouseEvent event) {
        if (event.kind() == MouseEventKind.SCROLL_UP) {
            move(-WHEEL_STEP);
        } else if (event.kind() == MouseEventKind.SCROLL_DOWN) {
            move(WHEEL_STEP);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    @Override
    public boolean hasMouseBehaviour() {
        return true;
    }

    private void move(int delta) {
        if (autoScroll) {
            selected(Math.clamp((long) selected() + delta, 0, Math.max(0, elements.size() - 1)));
        } else {
            state.setOffset(Math.clamp((long) state.offset() + delta, 0, lastOffset()));
            following = state.offset() >= lastOffset();
        }
    }

    /** @return the top line of the view that shows the last line. */
    private int lastOffset() {
        return Math.max(0, elements.size() - viewHeight);
    }
}
