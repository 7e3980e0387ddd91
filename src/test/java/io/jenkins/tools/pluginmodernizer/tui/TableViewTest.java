package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tamboui.layout.Constraint;
import dev.tamboui.style.Color;
import dev.tamboui.widgets.table.Row;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The selection of a table across frames. */
class TableViewTest {

    private static void render(TableView table, int rows) {
        table.render(" t ", Color.GRAY, null, Collections.nCopies(rows, Row.from("x")), Constraint.fill());
    }

    @Test
    void aRowAddedSinceTheLastFrameCanBeSelected() {
        TableView table = new TableView("tasks", null);
        table.select(1);
        render(table, 2);
        assertEquals(1, table.selected());
        render(table, 1);
        table.select(1);
        render(table, 2);
        assertEquals(1, table.selected());
    }

    @Test
    void theNextFrameClampsTheSelectionOnItsRows() {
        TableView table = new TableView("tasks", null);
        render(table, 5);
        table.select(7);
        render(table, 3);
        assertEquals(2, table.selected());
        table.select(-4);
        assertEquals(0, table.selected());
        table.select(2);
        render(table, 0);
        assertEquals(0, table.selected());
    }
}
