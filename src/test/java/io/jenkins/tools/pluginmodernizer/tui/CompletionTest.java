/*
 * Drives an InputCompletion over a TextInputState the way the console does, with a
 * CommandCompleter that knows two fixed recipes and a path completer. Each step types text through
 * the type helper, then presses keys with onKey or accepts with acceptOnEnter, and reads the
 * input's text and cursor back. The cases cover Tab completing a command and moving on to recipes,
 * Enter on a command that is already whole, and Escape hiding the list until the text changes.
 * They also cover a highlight that wraps, and a path listing that puts folders first and descends
 * on Tab.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.widgets.input.TextInputState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The prompt's completion, as the console joins the command, recipe and path completers. */
class CompletionTest {

    private static final KeyEvent TAB = KeyEvent.of(KeyEvent.Key.TAB);

    @TempDir
    Path dir;

    private InputCompletion prompt(TextInputState input) {
        List<RecipeInfo> recipes = List.of(new RecipeInfo("io.example.AddJenkinsfile", "adds"), new RecipeInfo("io.example.AddDependabot", "adds"));
        // Both recipes share the prefix io.example.Add, so io. matches the two of them in this
        // order, while depend matches only AddDependabot.
        return new InputCompletion(input, new CommandCompleter(() -> recipes, PathCompleter.forCurrentDirectory()));
    }

    private static void type(TextInputState input, InputCompletion completion, String text) {
        input.insert(text);
        // refresh is called after each insert so that the choices follow the new text, as a
        // keystroke in the console would.
        completion.refresh();
    }

    @Test
    void tabCompletesCommandThenOffersRecipes() {
        TextInputState input = new TextInputState();
        InputCompletion completion = prompt(input);
        type(input, completion, "dr");
        assertTrue(completion.onKey(TAB).isHandled());
        assertEquals("dry-run ", input.text());
        // 8 is the length of dry-run plus the space that Tab appends, so the cursor ends just
        // after the completed word.
        assertEquals(8, input.cursorPosition());
        assertTrue(completion.active());
        type(input, completion, "depend");
        assertTrue(completion.acceptOnEnter(true));
        assertEquals("dry-run io.example.AddDependabot ", input.text());
    }

    @Test
    void enterOnCompleteCommandRunsIt() {
        TextInputState input = new TextInputState();
        InputCompletion completion = prompt(input);
        type(input, completion, "doctor");
        assertTrue(completion.active());
        // With true, Enter declines a word that already names a whole command, so the command can
        // run; the plain call below still accepts the word and adds the space.
        assertFalse(completion.acceptOnEnter(true));
        assertTrue(completion.acceptOnEnter());
        assertEquals("doctor ", input.text());
    }

    @Test
    void escHidesUntilTheTextChanges() {
        TextInputState input = new TextInputState();
        InputCompletion completion = prompt(input);
        type(input, completion, "s");
        assertTrue(completion.onKey(KeyEvent.of(KeyEvent.Key.ESCAPE)).isHandled());
        // The refresh that follows Escape does not bring the list back, and while the list is
        // hidden Tab is not handled.
        completion.refresh();
        assertFalse(completion.active());
        assertEquals(0, completion.height());
        assertFalse(completion.onKey(TAB).isHandled());
        type(input, completion, "t");
        assertTrue(completion.active());
    }

    @Test
    void upAndDownMoveTheHighlightAroundTheList() {
        TextInputState input = new TextInputState();
        InputCompletion completion = prompt(input);
        type(input, completion, "dry-run io.");
        // UP from the first highlight wraps to the last of the two recipes.
        completion.onKey(KeyEvent.of(KeyEvent.Key.UP));
        completion.onKey(TAB);
        assertEquals("dry-run io.example.AddDependabot ", input.text());
    }

    @Test
    void pathsListFoldersFirstAndDescend() throws Exception {
        Files.createDirectories(dir.resolve("plugins/git"));
        Files.writeString(dir.resolve("plugins.txt"), "git\n");
        Files.writeString(dir.resolve(".hidden"), "");
        PathCompleter paths = PathCompleter.forCurrentDirectory();
        TextInputState input = new TextInputState();
        InputCompletion completion = new InputCompletion(input, paths);
        type(input, completion, "x @" + dir + "/");
        assertEquals(dir.toString(), paths.title(paths.spanAt(input.text(), input.cursorPosition()).orElseThrow()));
        // Folders come first with a trailing slash, and .hidden is left out when no name has been
        // typed yet.
        assertEquals(
                List.of("plugins/", "plugins.txt"),
                paths.choices(paths.spanAt(input.text(), input.cursorPosition()).orElseThrow()).stream()
                        .map(InputCompletion.Choice::label)
                        .toList());
        completion.onKey(TAB);
        assertEquals("x @" + dir + "/plugins/", input.text());
        // After plugins/ is entered, the list stays open on that folder, and the next Tab takes
        // its only entry, git/.
        assertTrue(completion.active());
        completion.onKey(TAB);
        assertEquals("x @" + dir + "/plugins/git/", input.text());
        // A typed leading dot brings .hidden into the choices.
        input.setText("@" + dir + "/.h");
        completion.refresh();
        assertTrue(completion.acceptOnEnter());
        assertEquals("@" + dir + "/.hidden ", input.text());
    }

    @Test
    void resolveTakesRelativePaths() {
        PathCompleter paths = PathCompleter.forCurrentDirectory();
        assertEquals(Path.of("").toAbsolutePath().resolve("x"), paths.resolve("./x"));
        assertFalse(paths.spanAt("fetch git", 9).isPresent());
    }
}
