/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: the factory methods that
 * build a frame's element tree.
 */
package dev.tamboui.toolkit;

import dev.tamboui.text.Text;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.elements.ContainerElement;
import dev.tamboui.toolkit.elements.ContainerElement.Kind;
import dev.tamboui.toolkit.elements.ListElement;
import dev.tamboui.toolkit.elements.RichTextElement;
import dev.tamboui.toolkit.elements.TableElement;
import dev.tamboui.toolkit.elements.TextElement;
import dev.tamboui.toolkit.elements.TextInputElement;
import dev.tamboui.widgets.input.TextInputState;

/** Builds elements. */
public final class Toolkit {

    private Toolkit() {}

    public static ContainerElement row(Element... children) {
        return new ContainerElement(Kind.ROW, null, children);
    }

    public static ContainerElement column(Element... children) {
        return new ContainerElement(Kind.COLUMN, null, children);
    }

    public static ContainerElement stack(Element... children) {
        return new ContainerElement(Kind.STACK, null, children);
    }

    public static ContainerElement panel(String title, Element... children) {
        return new ContainerElement(Kind.PANEL, title, children);
    }

    public static ContainerElement dialog(String title, Element... children) {
        return new ContainerElement(Kind.DIALOG, title, children);
    }

    /** Empty room that takes what is left. */
    public static ContainerElement spacer() {
        return column().fill();
    }

    /** Empty room of a fixed size. */
    public static ContainerElement spacer(int length) {
        return column().length(length);
    }

    public static TextElement text(String text) {
        return new TextElement(text);
    }

    public static RichTextElement richText(Text text) {
        return new RichTextElement(text);
    }

    public static TableElement table() {
        return new TableElement();
    }

    public static <T> ListElement<T> list() {
        return new ListElement<>();
    }

    public static TextInputElement textInput(TextInputState state) {
        return new TextInputElement(state);
    }
}
