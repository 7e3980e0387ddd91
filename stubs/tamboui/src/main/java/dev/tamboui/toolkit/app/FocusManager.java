/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: which element has the
 * focus. The focus is kept by id, so it may name an element that only shows in the next frame;
 * each frame hands in the ids of its focusable elements in drawing order, and the first of them
 * takes the focus when nothing has it.
 */
package dev.tamboui.toolkit.app;

import java.util.List;

/** The focus of an app. */
public final class FocusManager {

    private String focusedId;

    private List<String> focusOrder = List.of();

    public String focusedId() {
        return focusedId;
    }

    public void setFocus(String id) {
        focusedId = id;
    }

    /** @return the ids of the focusable elements of the last frame, in drawing order. */
    public List<String> focusOrder() {
        return focusOrder;
    }

    /** Called after each frame with its focusable ids. */
    void frameDrawn(List<String> ids) {
        focusOrder = List.copyOf(ids);
        if (focusedId == null && !ids.isEmpty()) {
            focusedId = ids.getFirst();
        }
    }

    /** Moves the focus along the order, wrapping at either end. */
    void move(int step) {
        if (focusOrder.isEmpty()) {
            return;
        }
        int index = focusOrder.indexOf(focusedId);
        int size = focusOrder.size();
        focusedId = focusOrder.get(index < 0 ? 0 : Math.floorMod(index + step, size));
    }
}
