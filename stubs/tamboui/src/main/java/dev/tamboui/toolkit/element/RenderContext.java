/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: what one frame's drawing
 * shares, the frame itself, the focused id, and the elements drawn in order, so that events can
 * be routed to what the frame shows.
 */
package dev.tamboui.toolkit.element;

import dev.tamboui.terminal.Frame;

import java.util.ArrayList;
import java.util.List;

/** The drawing of one frame. */
public final class RenderContext {

    private final Frame frame;

    private final String focusedId;

    private final List<StyledElement<?>> drawn = new ArrayList<>();

    public RenderContext(Frame frame, String focusedId) {
        this.frame = frame;
        this.focusedId = focusedId;
    }

    public Frame frame() {
        return frame;
    }

    public boolean isFocused(StyledElement<?> element) {
        return element.isFocusable() && element.id() != null && element.id().equals(focusedId);
    }

    void drawn(StyledElement<?> element) {
        drawn.add(element);
    }

    /** @return the elements drawn, parents before their children, later ones over earlier ones. */
    public List<StyledElement<?>> drawn() {
        return drawn;
    }

    /** @return the ids of the focusable elements in drawing order. */
    public List<String> focusOrder() {
        return drawn.stream()
                .filter(element -> element.isFocusable() && element.id() != null)
                .map(StyledElement::id)
                .distinct()
                .toList();
    }
}
