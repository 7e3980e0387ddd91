/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: a text made of styled
 * spans, drawn by the served Paragraph widget.
 */
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Rect;
import dev.tamboui.text.Text;
import dev.tamboui.toolkit.element.RenderContext;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.widgets.paragraph.Paragraph;

/** A styled text. */
public final class RichTextElement extends StyledElement<RichTextElement> {

    private final Text text;

    public RichTextElement(Text text) {
        this.text = text;
    }

    @Override
    protected void renderContent(Rect area, RenderContext context) {
        Paragraph.builder().text(text).style(style).build().render(area, context.frame().buffer());
    }
}
