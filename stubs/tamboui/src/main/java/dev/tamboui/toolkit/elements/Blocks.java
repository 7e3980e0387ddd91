/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: the bordered block that
 * panels, dialogs, tables and text inputs share, drawn by the served Block widget.
 */
package dev.tamboui.toolkit.elements;

import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.widgets.block.Block;
import dev.tamboui.widgets.block.BorderType;
import dev.tamboui.widgets.block.Borders;

final class Blocks {

    private Blocks() {}

    /** A block with all borders, rounded when asked, its title in the border colour. */
    static Block bordered(String title, boolean rounded, Color color) {
        Block.Builder block = Block.builder()
                .borders(Borders.ALL)
                .borderType(rounded ? BorderType.ROUNDED : BorderType.PLAIN);
        if (color != null) {
            block.borderStyle(Style.EMPTY.fg(color));
        }
        if (title != null) {
            block.title(title);
        }
        return block.build();
    }
}
