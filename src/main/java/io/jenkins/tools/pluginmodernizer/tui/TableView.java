/*
 * Wraps a toolkit table element with a selection that survives between frames and with keyboard
 * and mouse navigation. The caller calls render on each frame. render records the row count and
 * whether there is a header, clamps the kept selection onto the new rows and stores the element.
 * Key, wheel, click and page handling then rely on those values and on the area where the element
 * was last drawn. Keys reach the global actions handler before the table navigation sees them.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Style;
import dev.tamboui.toolkit.Toolkit;
import dev.tamboui.toolkit.elements.TableElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.toolkit.event.KeyEventHandler;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.MouseEventKind;
import dev.tamboui.widgets.table.Row;
import dev.tamboui.widgets.table.TableState;

import java.util.List;

/**
 * Tables of the TUI. The selection belongs to a {@link TableState}, kept from one frame to the
 * other. The arrows, {@code j}, {@code k}, the page keys, home, end, {@code g}, {@code G} and the
 * wheel move the selection.
 *
 */
final class TableView {

    /** Style of the highlighted row. */
    private static final Style HIGHLIGHT = Style.EMPTY.fg(Color.BLACK).bg(InteractiveApp.SKY).bold();

    /** Style of the header row. */
    private static final Style HEADER = Style.EMPTY.fg(Color.WHITE).bold();

    /** How far one notch of the wheel moves the selection. */
    private static final int WHEEL_STEP = 3;

    /** Identifier of the table. */
    private final String id;

    /** Global actions, consulted before the table navigation. */
    private final KeyEventHandler actions;

    /** Selection of the table, created once and kept from one frame to the other. */
    private final TableState state = new TableState();

    /** Element of the last frame, {@code null} before the first one, its area is where the mouse lands. */
    private TableElement element;

    /** Number of rows of the rendered table. */
    private int rowCount;

    /** Whether the rendered table has a header row, which shifts the rows down on the screen. */
    private boolean hasHeader;

    /**
     * @param id identifier of the table.
     * @param actions global actions, {@code null} to have only the navigation.
     */
    TableView(final String id, final KeyEventHandler actions) {
        this.id = id;
        this.actions = actions;
    }

    /**
     * @return the identifier of the table.
     */
    String id() {
        return id;
    }

    /**
     * @return the selected row, first row when nothing is selected yet.
     */
    int selected() {
        Integer selected = state.selected();
        // An unselected state reads as row 0, so the first move with nothing selected starts from
        // the top.
        return selected == null ? 0 : selected;
    }

    /**
     * Move the selection, clamped on the rows of the table. Without rows the selection does not
     * move.
     *
     * @param index row to select.
     */
    void select(final int index) {
        // rowCount comes from the last render. With zero rows nothing gets selected, which also
        // makes the end key a no-op on an empty table, since rowCount - 1 is -1.
        if (rowCount > 0) {
            state.select(Math.clamp(index, 0, rowCount - 1));
        }
    }

    /**
     * Select a row that may have been added since the last render, such as a task just queued;
     * the next render clamps it on the rows.
     *
     * @param index row to select.
     */
    void selectAdded(final int index) {
        state.select(Math.max(index, 0));
    }

    /**
     * Select the first row.
     */
    void reset() {
        // Not clamped here; the next render clamps it, or clears it if the table is empty.
        state.select(0);
    }

    /**
     * Render the table with the stored selection, clamped on the current rows.
     *
     * @param title table title.
     * @param border border color.
     * @param header header row of the table, {@code null} for no header.
     * @param rows rows to display.
     * @param widths columns widths.
     * @return the configured table element.
     */
    TableElement render(
            final String title,
            final Color border,
            final String[] header,
            final List<Row> rows,
            final Constraint... widths) {
        rowCount = rows.size();
        hasHeader = header != null;
        if (rowCount == 0) {
            state.clearSelection();
        } else {
            // Keeps the old position when possible: a selection of 7 with the rows shrunk to 5
            // becomes row 4.
            state.select(Math.clamp(selected(), 0, rowCount - 1));
        }
        TableElement table = Toolkit.table()
                .rows(rows)
                .widths(widths)
                .state(state)
                .title(title)
                .rounded()
                .borderColor(border)
                .highlightStyle(HIGHLIGHT)
                .highlightSymbol(" ")
                .columnSpacing(2);
        if (hasHeader) {
            table.header(Row.from(header).style(HEADER));
        }
        // The handlers are method references on this object, so they read rowCount, hasHeader and
        // element as of the latest render.
        table.id(id).focusable().onKeyEvent(this::onKey).onMouseEvent(this::onMouse);
        element = table;
        return table;
    }

    /**
     * The global actions go first on the keys, then the table navigation.
     *
     * @param event the key event.
     * @return handled when the key moved the selection or ran a global action, left unhandled otherwise.
     */
    private EventResult onKey(final KeyEvent event) {
        // Global actions run first, so a global binding on a key such as j wins over moving down.
        if (actions != null && actions.handle(event).isHandled()) {
            return EventResult.HANDLED;
        }
        // Ctrl+k is left out of the k binding and falls through to unhandled.
        if (event.isUp() || event.isChar('k') && !event.hasCtrl()) {
            move(-1);
        } else if (event.isDown() || event.isChar('j')) {
            move(1);
        } else if (event.isPageUp()) {
            move(-page());
        } else if (event.isPageDown()) {
            move(page());
        } else if (event.isHome() || event.isChar('g')) {
            select(0);
        } else if (event.isEnd() || event.isChar('G')) {
            select(rowCount - 1);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    /**
     * @param event the mouse event.
     * @return handled when the wheel scrolled, left unhandled otherwise.
     */
    private EventResult onMouse(final MouseEvent event) {
        if (event.kind() == MouseEventKind.SCROLL_UP) {
            move(-WHEEL_STEP);
        } else if (event.kind() == MouseEventKind.SCROLL_DOWN) {
            move(WHEEL_STEP);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    /**
     * @return the area of the table on the last frame, null before the first render.
     */
    Rect area() {
        return element == null ? null : element.renderedArea();
    }

    /**
     * Select the row at the given screen line of the last frame; lines above the first row or
     * past the last row are ignored.
     *
     * @param y row the mouse is on.
     */
    void click(final int y) {
        Rect area = area();
        if (area == null) {
            return;
        }
        int firstRow = area.top() + 1 + (hasHeader ? 1 : 0);
        int index = state.offset() + y - firstRow;
        // Clicks with y below firstRow are ignored, as are lines past the last row; select still
        // clamps the index.
        if (y >= firstRow && index < rowCount) {
            select(index);
        }
    }

    /**
     * @param delta rows to move by, clamped by {@link #select(int)}.
     */
    private void move(final int delta) {
        select(selected() + delta);
    }

    /**
     * @return rows of a page, computed from the last frame.
     */
    private int page() {
        Rect area = element == null ? null : element.renderedArea();
        // Two border lines, plus the header line when there is one, are not rows, and one more
        // line is subtracted. Example: height 20 with a header gives a page of 16 rows. Before any
        // render a page is 10 rows, and it is never less than 1.
        int chrome = 2 + (hasHeader ? 1 : 0);
        return area == null ? 10 : Math.max(1, area.height() - chrome - 1);
    }
}
