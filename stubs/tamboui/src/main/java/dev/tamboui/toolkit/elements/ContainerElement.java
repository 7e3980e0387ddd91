/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: the elements that hold
 * others. A row or a column splits its area by the children's constraints with the served Layout;
 * a stack draws its children over one another; a panel is a bordered column with a title; a dialog
 * is a bordered column of its width and length, centred over what it is stacked on, drawn on a
 * cleared background.
 */
package dev.tamboui.toolkit.elements;

import dev.tamboui.buffer.Buffer;
import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Layout;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.element.RenderContext;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.widgets.Clear;
import dev.tamboui.widgets.block.Block;

import java.util.List;

/** A row, a column, a stack, a panel or a dialog. */
public final class ContainerElement extends StyledElement<ContainerElement> {

    /** How the children are placed. */
    public enum Kind {
        ROW,
        COLUMN,
        STACK,
        PANEL,
        DIALOG
    }

    private final Kind kind;

    private final String title;

    private final List<Element> children;

    private boolean rounded;

    private Color borderColor;

    private int width;

    public ContainerElement(Kind kind, String title, Element... children) {
        this.kind = kind;
        this.title = title;
        this.children = List.of(children);
    }

    public ContainerElement rounded() {
        rounded = true;
        return this;
    }

    public ContainerElement borderColor(Color color) {
        borderColor = color;
        return this;
    }

    /** The width of a dialog; its length is its height. */
    public ContainerElement width(int width) {
        this.width = width;
        return this;
    }

    /** @return whether this is a dialog, drawn over what it is stacked on. */
    public boolean isDialog() {
        return kind == Kind.DIALOG;
    }

    @Override
    protected void renderContent(Rect area, RenderContext context) {
        Buffer buffer = context.frame().buffer();
        if (style != Style.EMPTY) {
            buffer.setStyle(area, style);
        }
        switch (kind) {
            case ROW -> split(Layout.horizontal(), area, context);
            case COLUMN -> split(Layout.vertical(), area, context);
            case STACK -> children.forEach(child -> child.render(area, context));
            case PANEL -> {
                Block block = Blocks.bordered(title, rounded, borderColor);
                block.render(area, buffer);
                split(Layout.vertical(), block.inner(area), context);
            }
            case DIALOG -> {
                int height = constraint() instanceof Constraint.Length length ? length.value() : area.height();
                int w = Math.min(width > 0 ? width : area.width(), area.width());
                int h = Math.min(height, area.height());
                Rect box = new Rect(area.x() + (area.width() - w) / 2, area.y() + (area.height() - h) / 2, w, h);
                Clear.INSTANCE.render(box, buffer);
                Block block = Blocks.bordered(title, rounded, borderColor);
                block.render(box, buffer);
                split(Layout.vertical(), block.inner(box), context);
            }
        }
    }

    private void split(Layout layout, Rect area, RenderContext context) {
        if (children.isEmpty() || area.isEmpty()) {
            return;
        }
        List<Rect> areas = layout.constraints(children.stream().map(Element::constraint).toList()).split(area);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).render(areas.get(i), context);
        }
    }
}
