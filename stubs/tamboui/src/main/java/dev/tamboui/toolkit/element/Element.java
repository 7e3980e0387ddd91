/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: a part of the frame that
 * draws itself in the area its parent gives it.
 */
package dev.tamboui.toolkit.element;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;

/** A node of the element tree that render() builds for each frame. */
public interface Element {

    /** Draws the element in its area. */
    void render(Rect area, RenderContext context);

    /** @return how much room the element takes in a row or a column. */
    default Constraint constraint() {
        return Constraint.fill();
    }
}
