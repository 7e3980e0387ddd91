/*
 * Checks that a TableView keeps its selection between renders. Each render builds a fresh
 * TableElement over a given count of rows, keys on that element move the shared selection, and
 * selectAdded asks for a row that the next render clamps into range.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tamboui.layout.Constraint;
import dev.tamboui.style.Color;
import dev.tamboui.toolkit.elements.TableElement;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.widgets.table.Row;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The selection of a table across frames. */
class TableViewTest {

    private static TableElement render(TableView table, int rows) {
        return table.render(" t ", Color.GRAY, null, Collections.nCopies(rows, Row.from("x")), Constraint.fill());
    }

    @Test
    void movingDownPastTheLastRowStaysOnIt() {
        TableView table = new TableView("actions", null);
        TableElement element = render(table, 2);
        element.handleKey(KeyEvent.of(KeyEvent.Key.DOWN));
        element.handleKey(KeyEvent.of(KeyEvent.Key.DOWN));
        assertEquals(1, table.selected());
    }

    @Test
    void aRowAddedSinceTheLastFrameCanBeSelected() {
        TableView table = new TableView("tasks", null);
        render(table, 2);
        table.selectAdded(2);
        render(table, 3);
        // Index 2 did not exist when it was asked for, so it is held until the three-row frame
        // makes it valid.
        assertEquals(2, table.selected());
    }

    @Test
    void theNextFrameClampsTheSelectionOnItsRows() {
        TableView table = new TableView("tasks", null);
        table.selectAdded(7);
        render(table, 3);
        assertEquals(2, table.selected());
        render(table, 0);
        // With no rows, the selection falls to 0 rather than -1.
        assertEquals(0, table.selected());
    }
}
