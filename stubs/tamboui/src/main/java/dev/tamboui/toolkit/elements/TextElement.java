/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: one text in one style,
 * aligned left, centred or right, clipped, wrapped or cut with an ellipsis, drawn by the served
 * Paragraph widget.
 */
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Alignment;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Overflow;
import dev.tamboui.text.Text;
import dev.tamboui.toolkit.element.RenderContext;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.widgets.paragraph.Paragraph;

/** A plain text. */
public final class TextElement extends StyledElement<TextElement> {

    private final String text;

    private Alignment alignment = Alignment.LEFT;

    private Overflow overflow = Overflow.CLIP;

    public TextElement(String text) {
        this.text = text;
    }

    public TextElement centered() {
        alignment = Alignment.CENTER;
        return this;
    }

    public TextElement right() {
        alignment = Alignment.RIGHT;
        return this;
    }

    public TextElement ellipsis() {
        overflow = Overflow.ELLIPSIS;
        return this;
    }

    public TextElement overflow(Overflow overflow) {
        this.overflow = overflow;
        return this;
    }

    @Override
    protected void renderContent(Rect area, RenderContext context) {
        Paragraph.builder()
                .text(Text.from(text))
                .style(style)
                .alignment(alignment)
                .overflow(overflow)
                .build()
                .render(area, context.frame().buffer());
    }
}
