/*
 * Stand-in for the TamboUI toolkit, which the registry does not serve: a bordered table with a
 * header, column widths, spacing and a highlighted selection, drawn by the served Table widget,
 * whose TableState keeps the offset on the selection.
 */
package dev.tamboui.toolkit.elements;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.toolkit.element.RenderContext;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.widgets.table.Row;
import dev.tamboui.widgets.table.Table;
import dev.tamboui.widgets.table.TableState;

import java.util.List;

/** A table. */
public final class TableElement extends StyledElement<TableElement> {

    private List<Row> rows = List.of();

    private Constraint[] widths = new Constraint[0];

    private TableState state = new TableState();

    private String title;

    private boolean rounded;

    private Color borderColor;

    private Style highlightStyle = Style.EMPTY;

    private String highlightSymbol = "";

    private int columnSpacing = 1;

    private Row header;

    public TableElement rows(List<Row> rows) {
        this.rows = rows;
        return this;
    }

    public TableElement widths(Constraint... widths) {
        this.widths = widths;
        return this;
    }

    public TableElement state(TableState state) {
        this.state = state;
        return this;
    }

    public TableElement title(String title) {
        this.title = title;
        return this;
    }

    public TableElement rounded() {
        rounded = true;
        return this;
    }

    public TableElement borderColor(Color color) {
        borderColor = color;
        return this;
    }

    public TableElement highlightStyle(Style style) {
        highlightStyle = style;
        return this;
    }

    public TableElement highlightSymbol(String symbol) {
        highlightSymbol = symbol;
        return this;
    }

    public TableElement columnSpacing(int spacing) {
        columnSpacing = spacing;
        return this;
    }

    public TableElement header(Row header) {
        this.header = header;
        return this;
    }

    @Override
    protected void renderContent(Rect area, RenderContext context) {
        Table.Builder table = Table.builder()
                .rows(rows)
                .widths(widths)
                .block(Blocks.bordered(title, rounded, borderColor))
                .style(style)
                .highlightStyle(highlightStyle)
                .highlightSymbol(highlightSymbol)
                .columnSpacing(columnSpacing);
        if (header != null) {
            table.header(header);
        }
        table.build().render(area, context.frame().buffer(), state);
    }
}
