/*
 * Drives the full-screen terminal console of the modernizer. Every frame, render() rebuilds the
 * whole element tree from this object's fields: the selected action, the focused pane id, the open
 * prompt or dialog, and the loaded data. Events go through onGlobalEvent and the per-pane key
 * handlers, and those handlers change the same fields. Work is submitted to the shared TaskQueue
 * as tasks built by the backend. Doctor checks, maintained plugins and plugin status are fetched
 * on daemon threads, which publish their results through volatile fields that the next frame
 * reads. Click targets and the filtered lists are captured while rendering, so the event handlers
 * act on what the last frame drew.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.layout.Size;
import dev.tamboui.style.Color;
import dev.tamboui.style.Overflow;
import dev.tamboui.style.Style;
import dev.tamboui.text.Line;
import dev.tamboui.text.Span;
import dev.tamboui.text.Text;
import dev.tamboui.toolkit.Toolkit;
import dev.tamboui.toolkit.app.ToolkitApp;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.toolkit.elements.ListElement;
import dev.tamboui.toolkit.elements.RichTextElement;
import dev.tamboui.toolkit.elements.TextElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.toolkit.event.KeyEventHandler;
import dev.tamboui.tui.TuiConfig;
import dev.tamboui.tui.event.Event;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.PasteEvent;
import dev.tamboui.widgets.input.TextInputState;
import dev.tamboui.widgets.table.Cell;
import dev.tamboui.widgets.table.Row;

import io.jenkins.tools.pluginmodernizer.tui.task.Task;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskQueue;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskSpec;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The full-screen console.
 *
 * <p>Actions sit on the left, the page of the selected action on the right, the tasks and the
 * logs of the selected task below. <kbd>:</kbd> opens the command prompt.
 */
public class InteractiveApp extends ToolkitApp {

    /** The actions on the left. */
    private static final String ACTIONS = "actions";
    /** The plugin input of the fetch-metadata page. */
    private static final String PLUGIN = "plugin";
    /** The table of recipes. */
    private static final String RECIPES = "recipes";
    /** The health checks, on the "Doctor" page. */
    private static final String DOCTOR = "doctor";
    /** The full status of one plugin. */
    private static final String STATUS = "status";
    /** The table of the plugins you maintain. */
    private static final String MY_PLUGINS = "my-plugins";
    /** The plugin name input on the status page. */
    private static final String STATUS_INPUT = "status-input";
    /** The queue. */
    private static final String TASKS = "tasks";
    /** The logs panel. */
    private static final String LOGS = "logs";
    /** The button to copy the logs to the system clipboard. */
    private static final String COPY_LOGS = "copy-logs";
    /** The button to empty the logs. */
    private static final String CLEAR_LOGS = "clear-logs";
    /** The command prompt. */
    private static final String PROMPT = "prompt";
    /** The plugin names input of the "apply a recipe" dialog. */
    private static final String APPLY_PLUGINS = "apply-plugins";
    /** The "dry-run" checkbox of the "apply a recipe" dialog. */
    private static final String APPLY_DRY_RUN = "apply-dry-run";
    /** The "quit anyway?" dialog. */
    private static final String CONFIRM_QUIT = "confirm-quit";
    /** The task details dialog. */
    private static final String TASK_DETAILS = "task-details";

    /** The panes where <kbd>esc</kbd> goes back to the previous page. */
    private static final Set<String> BACK_PANES = Set.of(
            STATUS,
            STATUS_INPUT,
            RECIPES,
            TASKS);

    /** Width of the task details and "apply a recipe" dialogs. */
    private static final int DETAILS_WIDTH = 86;
    /** Dark blue, the background of the header and of the key bands. */
    static final Color NAVY = Color.rgb(51, 80, 97);

    /**
     * Light blue for the labels on the key bands, for queued tasks and dry-run accents, and for
     * notifications. It is also the focus ACCENT.
     */
    static final Color SKY = Color.rgb(129, 176, 196);

    /**
     * Used for the "too small" warning, the prompt border, search matches, interrupted tasks, real
     * runs and marked plugins.
     */
    private static final Color ORANGE = Color.rgb(230, 130, 40);

    /**
     * Used for the logo, links in the logs, section headings of the tables, and a sources path
     * that exists on disk.
     */
    private static final Color LIGHT_BLUE = Color.rgb(160, 210, 235);

    /**
     * Used for the quit dialog border, and for the apply dialog when dry-run is off, so a run that
     * pushes stands out.
     */
    private static final Color JENKINS_RED = Color.rgb(210, 73, 57);
    /** Border and scrollbar color of the focused pane. */
    private static final Color ACCENT = SKY;
    /** A link in the logs, underlined in {@link #LIGHT_BLUE} so it only shows where one is. */
    private static final Style LINK_STYLE =
            Style.EMPTY.fg(LIGHT_BLUE).underlined();
    /** A match of the log search. */
    private static final Style MATCH_STYLE =
            Style.EMPTY.fg(Color.BLACK).bg(ORANGE).bold();
    /** The collapsed tasks panel, a single line that names the newest task. */
    private static final String TASKS_STRIP = "tasks-strip";
    /** Smallest usable size. Below it the dialogs can not be drawn. */
    static final int MIN_WIDTH = 80;

    /**
     * When the terminal is narrower than MIN_WIDTH or shorter than this, render() draws tooSmall
     * instead of the layout.
     */
    static final int MIN_HEIGHT = 20;
    /** All the keys, shown behind <kbd>?</kbd>, in order, key then what it does. */
    static final List<String[]> HELP = List.of(
            new String[] {"tab / shift-tab", "next / previous pane"},
            new String[] {"esc", "back, clear a filter or a search"},
            new String[] {"↑↓ j k", "move in a list"},
            new String[] {"g / G", "top / bottom of the recipes"},
            new String[] {":", "command prompt, with completion"},
            new String[] {"/", "filter recipes or plugins, search the logs"},
            new String[] {"n / N", "next / previous match in the logs"},
            new String[] {"x / y", "clear / copy the logs shown"},
            new String[] {"o", "open the last link of the logs"},
            new String[] {"v", "select text with the mouse"},
            new String[] {"K / J", "run a queued task earlier / later"},
            new String[] {":tasks  :logs", "show the tasks or the logs"},
            new String[] {"?", "this help"},
            new String[] {"q / ctrl-c", "quit"});
    /** Background of the {@code <key>} chips. */
    private static final Color KEY_BLUE = Color.rgb(45, 105, 160);
    /** How long a notification stays on the status line. */
    private static final Duration FLASH_DURATION = Duration.ofSeconds(6);

    /** The logo, two rows of block characters. */
    private static final List<String> LOGO = List.of(
            " █▀█ █▀▄▀█  ",
            " █▀▀ █ ▀ █  ");

    /**
     * Gives the version, the recipes, the doctor checks, plugin status, plugin expansion and the
     * work each queued task runs.
     */
    private final ModernizerBackend backend;
    /**
     * Read on every frame for counts, rows and logs. Keys change it through submit, cancel,
     * remove, move, restart and clearFinished.
     */
    private final TaskQueue queue;

    /** The modal input layered over the body, at most one at a time. */
    private enum Prompt {
        /**
         * No prompt is drawn, and closePrompt has already given the focus back.
         */
        NONE,
        /**
         * A command line, run by runCommand on enter. Command and path completion only apply here.
         */
        COMMAND,
        /**
         * Filters the recipes live while typing, and enter stores the text in filter.
         */
        FILTER,
        /**
         * Filters the maintained plugins live, and enter stores the text in pluginFilter.
         */
        PLUGIN_FILTER
    }

    /**
     * The index of an action in this list is its row in actionsTable, so actionsTable.selected()
     * maps straight back to the page to draw.
     */
    private final List<Action> actions = List.of(Action.values());
    /**
     * One input state per text field, kept across frames so typed text and cursor position survive
     * each rebuild of the tree.
     */
    private final TextInputState pluginInput = new TextInputState();
    private final TextInputState promptInput = new TextInputState();
    private final TextInputState applyPlugins = new TextInputState();
    private final TextInputState statusInput = new TextInputState();
    /**
     * Resolves @ paths for resolvePlugins and feeds the path completion of every input.
     */
    private final PathCompleter completer = PathCompleter.forCurrentDirectory();
    /**
     * The clipboard hands this lambda the raw sequence to write to the terminal. runner() is only
     * evaluated inside the lambda, at copy time, so building this field before the app starts does
     * not touch the runner.
     */
    private final Clipboard clipboard =
            Clipboard.forCurrentPlatform(sequence -> runner().tuiRunner().backend().writeRaw(sequence));
    /**
     * Each completion is bound to its own input state, so opening the list in one input never
     * changes another.
     */
    private final InputCompletion pluginCompletion = new InputCompletion(pluginInput, completer);
    private final InputCompletion applyCompletion = new InputCompletion(applyPlugins, completer);
    private final InputCompletion statusCompletion = new InputCompletion(statusInput, completer);
    /**
     * The prompt completion also offers commands and recipe names. It reads them through
     * this::recipes, so the recipes load only when first needed.
     */
    private final InputCompletion promptCompletion =
            new InputCompletion(promptInput, new CommandCompleter(this::recipes, completer));
    /**
     * Page tables go through tabbing so tab at either end of the focus cycle can reach the hidden
     * tasks or logs. The tasks table is part of that workspace itself, so its handler is not
     * wrapped.
     */
    private final TableView actionsTable = new TableView(ACTIONS, tabbing(this::onActionsKey));
    private final TableView recipesTable = new TableView(RECIPES, tabbing(this::onRecipesKey));
    private final TableView tasksTable = new TableView(TASKS, this::onTasksKey);
    /** The {@link #DOCTOR} checks, <kbd>r</kbd> checks again. */
    private final TableView doctorTable = new TableView(DOCTOR, tabbing(this::onDoctorKey));
    /** Selecting a row here and pressing <kbd>enter</kbd> or <kbd>o</kbd> opens its link in the browser. */
    private final TableView statusTable = new TableView(STATUS, tabbing(this::onStatusKey));
    /** Pressing <kbd>enter</kbd> on a row here opens its status. */
    private final TableView myPluginsTable = new TableView(MY_PLUGINS, tabbing(this::onMyPluginsKey));
    /**
     * The logs, and the same list with the selected line highlighted, used while searching.
     */
    private final ListElement<?> logsList;

    /**
     * Shares the LOGS id with logsList. logsPane puts exactly one of the two into each frame,
     * depending on whether a search is active.
     */
    private final ListElement<?> searchList;
    /**
     * The status each task had at the previous frame, so notifyFinishedTasks can see which tasks
     * changed since then.
     */
    private final Map<Task, TaskStatus> lastStatus = new HashMap<>();
    /** The highest batch number handed out, to tell what was queued together. {@code 0} when nothing ran yet. */
    private int batches;
    /** The rendered frame, pane names and screen areas, rebuilt by every {@link #render()}. */
    private final List<Map.Entry<String, StyledElement<?>>> clickTargets = new ArrayList<>();
    /** The rendered log lines, kept apart to map a click back to the link it was on. */
    private final List<Map.Entry<String, StyledElement<?>>> logLines = new ArrayList<>();
    /** How {@code o} and the clicks reach a link. */
    private final Browser browser = Browser.forCurrentPlatform();
    /** {@code null} until the recipes are loaded, see {@link #recipes()}. */
    private List<RecipeInfo> recipes;
    /** The recipes shown after the last {@link #render()} filter, so navigation keys pick a matching one. */
    private List<RecipeInfo> shownRecipes = List.of();
    /** {@code null} until the first run of {@link #refreshDoctor()}. */
    private volatile List<DoctorCheck> doctorChecks;

    /**
     * Set before the check thread starts and cleared by that thread, so refreshDoctor starts at
     * most one run at a time.
     */
    private volatile boolean doctorRunning;
    /**
     * Written just before doctorChecks, so once the title sees checks it also has a time to print.
     */
    private volatile Instant doctorCheckedAt;
    /** {@code null} until a plugin is looked up on the {@link #STATUS} page. */
    private volatile PluginStatusInfo statusInfo;
    /** The plugin being looked up on the {@link #STATUS} page, lookups may overlap, only the newest wins. */
    private volatile String statusLoading;

    /**
     * The raw value last looked up, which may be a path. The r, a and f keys on the status page
     * reuse it, while statusInfo holds only the display name.
     */
    private String statusPlugin;
    /**
     * Bumped by every loadStatus. A lookup thread stores its result only if the counter still
     * holds the number it started with.
     */
    private volatile int statusGeneration;
    /** The URL behind each row of the {@link #statusTable}, {@code null} when the row opens nothing. */
    private List<String> statusLinks = List.of();
    /** On the {@link #STATUS} page, show every pull request or only the ones opened by the modernizer. */
    private boolean allPullRequests;
    /** The plugins you maintain, {@code null} until they are loaded. */
    private volatile List<PluginStatusInfo> myPlugins;

    /**
     * Guards loadMyPlugins against overlapping loads, and tells the pane to say loading or
     * reloading.
     */
    private volatile boolean myPluginsLoading;
    /**
     * The message of the last failed load, shown in the pane. It is cleared only by a successful
     * load.
     */
    private volatile String myPluginsError;
    /** The label typed in the {@link Prompt#PLUGIN_FILTER} prompt, kept across prompts. */
    private String pluginFilter = "";
    /** The plugins shown after the last {@link #render()} filter, so navigation keys pick a matching one. */
    private List<PluginStatusInfo> shownMyPlugins = List.of();
    /** The plugins marked with <kbd>space</kbd>, in the order they were marked. */
    private final Set<String> markedPlugins = new LinkedHashSet<>();

    /** A page and its focused pane, to come back to with <kbd>esc</kbd>. */
    private record Back(Action action, String focus) {}

    /** Where <kbd>esc</kbd> goes back to. */
    private final Deque<Back> backStack = new ArrayDeque<>();

    /** The modernizer version, read once from the backend. {@code null} until the first header render. */
    private String version;
    /** Kept across runs, a dry-run is usually followed by running the same plugins. */
    private String lastPlugins = "";
    /** The recipe being applied, {@code null} when no dialog is open. */
    private RecipeInfo applyRecipe;
    /** Defaults on, applying for real opens a pull request on GitHub. */
    private boolean applyDryRun = true;
    /** Where the dialog takes the focus from, and gives it back to on close. */
    private String focusBeforeDialog;
    /** The modal input layered over the body. {@link Prompt#NONE} when closed. */
    private Prompt prompt = Prompt.NONE;
    /** Where the prompt takes the focus from, and gives it back to on close. */
    private String focusBeforePrompt;
    /** The "filter:" applied in the recipes list (via {@code /}), {@code ""} when no filter is typed. */
    private String filter = "";
    /** A status sentence shown on the bottom line, in {@link #flashColor}. */
    private String flash;

    /**
     * Paired with flash and set together in notify().
     */
    private Color flashColor;
    /** When the {@link #flash} stops showing. */
    private Instant flashUntil = Instant.MIN;
    /** Mouse capture is released so the terminal can select text. */
    private boolean selectingText;

    /**
     * While true, onGlobalEvent swallows every event except pastes, so only the quit dialog's own
     * key handler acts.
     */
    private boolean confirmQuit;
    /** The keys dialog, open until a key closes it. */
    private boolean showHelp;
    /** The task open in the details dialog, {@code null} when closed. */
    private Task detailsTask;
    /** The search of the logs, matching lines are highlighted and <kbd>n</kbd> and <kbd>N</kbd> jump between them. */
    private String logSearch = "";
    /** The task the search position was last computed for. */
    private Task searchTask;
    /** The list jumps to the first match on the next repaint. */
    private boolean searchJump;
    /** The pane to come back to once the confirm quit dialog closes. */
    private String focusBeforeQuit;

    /** The pane to come back to once the details dialog closes. */
    private String focusBeforeDetails;

    /**
     * The queue may already hold tasks when the console opens. Starting batches from the highest
     * batch among them means queueRecipe hands out a number that no existing task uses. Tasks
     * without a spec are skipped.
     */
    public InteractiveApp(ModernizerBackend backend, TaskQueue queue) {
        this.backend = backend;
        this.queue = queue;
        batches = queue.tasks().stream()
                .map(Task::spec)
                .filter(Objects::nonNull)
                .mapToInt(TaskSpec::batch)
                .max()
                .orElse(0);
        // Tasks restored from an earlier session are known from the start, so they are not announced.
        queue.tasks().forEach(task -> lastStatus.put(task, task.status()));
        // The plain logs list, used when no search is active. It has no highlight, so the
        // selection is invisible while scrolling.
        logsList = Toolkit.list()
                .id(LOGS)
                .focusable()
                .highlightSymbol("")
                .stickyScroll()
                .scrollbar()
                .scrollbarThumbColor(ACCENT);
        // Used while a search is active. The selected line gets a NAVY background, so the current
        // match stands out among the orange matches.
        searchList = Toolkit.list()
                .id(LOGS)
                .focusable()
                .highlightSymbol("")
                .highlightStyle(Style.EMPTY.bg(NAVY))
                .autoScroll()
                .scrollbar()
                .scrollbarThumbColor(ACCENT);
    }

    @Override
    protected TuiConfig configure() {
        // Mouse capture lets onClick receive clicks. Bracketed paste delivers pasted text as one
        // PasteEvent to onPaste, rather than as separate key presses.
        return TuiConfig.builder().mouseCapture(true).bracketedPaste(true).build();
    }

    @Override
    protected void onStart() {
        setWindowTitle("Plugin Modernizer");
        // Every event reaches onGlobalEvent, which decides whether a dialog, the prompt or a
        // global key takes it before the pane handlers.
        runner().eventRouter().addGlobalHandler(this::onGlobalEvent);
    }

    @Override
    protected Element render() {
        // clickTarget() appends while the tree is built, so entries from the previous frame must
        // go first. When tooSmall is returned, the list stays empty and clicks do nothing.
        clickTargets.clear();
        Size size = terminalSize();
        // When the size can not be read, the full layout is drawn anyway.
        if (size != null && (size.width() < MIN_WIDTH || size.height() < MIN_HEIGHT)) {
            return tooSmall(size);
        }
        // Runs once per frame, so task transitions are announced on the first redraw after they
        // happen.
        notifyFinishedTasks();
        Action action = actions.get(actionsTable.selected());
        List<Element> rows = new ArrayList<>();
        rows.add(header());
        if (prompt != Prompt.NONE) {
            rows.add(promptBar());
        }
        // The actions column is a fixed 26 cells wide. The page and the workspace share the
        // remaining height in a 2 to 3 ratio through their fill weights.
        rows.add(Toolkit.row(
                        actionsPane().length(26),
                        switch (action) {
                            case FETCH_METADATA -> fetchMetadataPane();
                            case RECIPES -> recipesPane();
                            case DOCTOR -> doctorPane();
                            case STATUS -> statusPane();
                            case MY_PLUGINS -> myPluginsPane();
                        })
                .fill(2));
        // The one-line strip is only added when tasks exist, because tasksStrip reads the last
        // task.
        if (showsWorkspace(action)) {
            rows.add(Toolkit.row(tasksPane().length(44), logsPane()).fill(3));
        } else if (!queue.tasks().isEmpty()) {
            rows.add(tasksStrip());
        }
        rows.add(statusLine(action));
        rows.add(keyBar());
        Element body = Toolkit.column(rows.toArray(Element[]::new));
        // The overlays are stacked in this order, so the quit dialog covers help, which covers
        // task details, which covers the apply dialog.
        if (applyRecipe != null) {
            body = Toolkit.stack(body, applyDialog());
        }
        if (detailsTask != null) {
            body = Toolkit.stack(body, taskDialog());
        }
        if (showHelp) {
            body = Toolkit.stack(body, helpDialog());
        }
        return confirmQuit ? Toolkit.stack(body, quitDialog()) : body;
    }

    /** {@code null} when the terminal size can not be read. */
    private Size terminalSize() {
        try {
            return runner().tuiRunner().terminal().size();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Shown instead of the app when the terminal is below the minimum size. */
    private static Element tooSmall(Size size) {
        return Toolkit.column(
                Toolkit.spacer(),
                Toolkit.text("Terminal too small")
                        .fg(ORANGE)
                        .bold()
                        .centered()
                        .length(1),
                Toolkit.text("%d×%d, needs at least %d×%d"
                                .formatted(size.width(), size.height(), MIN_WIDTH, MIN_HEIGHT))
                        .fg(Color.GRAY)
                        .centered()
                        .length(1),
                Toolkit.spacer());
    }

    private Element helpDialog() {
        // The key column is as wide as the longest key plus two cells. The longest key is "tab /
        // shift-tab" at 15 characters, which gives 17.
        int keyWidth = HELP.stream().mapToInt(line -> line[0].length()).max().orElse(0) + 2;
        List<Element> lines = new ArrayList<>();
        for (String[] help : HELP) {
            lines.add(Toolkit.row(
                            Toolkit.text(" ").length(1),
                            Toolkit.text(help[0])
                                    .fg(SKY)
                                    .bold()
                                    .length(keyWidth),
                            Toolkit.text(help[1]).fg(Color.WHITE).fill())
                    .length(1));
        }
        lines.add(Toolkit.spacer(1));
        lines.add(Toolkit.row(Toolkit.text(" ").length(1), keyHint("esc", "close"), Toolkit.spacer())
                .length(1));
        // The height is the number of content rows plus two for the borders. That is 14 help rows,
        // a spacer and the close row, 18 in total.
        return Toolkit.dialog(" Keys ", lines.toArray(Element[]::new))
                .rounded()
                .borderColor(ACCENT)
                .width(64)
                .length(lines.size() + 2);
    }

    private Element header() {
        // Stopping tasks still occupy the runner, so they count as running in the header and in
        // the quit checks.
        long running = queue.count(TaskStatus.RUNNING) + queue.count(TaskStatus.CANCELLING);
        long queued = queue.count(TaskStatus.QUEUED);
        long failed = queue.count(TaskStatus.FAILED);
        return Toolkit.column(
                        Toolkit.row(
                                        titleSegment(LOGO.get(0), LIGHT_BLUE, true),
                                        titleSegment("Jenkins Plugin Modernizer", Color.WHITE, true),
                                        Toolkit.text("").bg(NAVY).fill(),
                                        titleSegment("▶ " + running + " running  ", Color.YELLOW, false),
                                        titleSegment("◷ " + queued + " queued  ", Color.WHITE, false),
                                        titleSegment("✗ " + failed + " failed ", failed > 0 ? Color.LIGHT_RED : Color.WHITE, false))
                                .length(1),
                        Toolkit.row(
                                        titleSegment(LOGO.get(1), LIGHT_BLUE, true),
                                        titleSegment(version() + " · Java " + System.getProperty("java.version"), SKY, false),
                                        Toolkit.text("").bg(NAVY).fill())
                                .length(1))
                .length(2);
    }

    private String version() {
        // The backend is asked only once, on the first header render, and the header is redrawn
        // every frame after that.
        if (version == null) {
            version = backend.version();
        }
        return version;
    }

    private static Element titleSegment(String label, Color color, boolean bold) {
        // Each segment is exactly as wide as its label. In the first row, the NAVY fill between
        // the segments pushes the counters to the right edge.
        TextElement segment = Toolkit.text(label).fg(color).bg(NAVY).length(label.length());
        return bold ? segment.bold() : segment;
    }

    private static Element keyHint(String key, String description) {
        return keyHint(key, description, false);
    }

    /** On a band, the label is drawn on {@link #NAVY}. */
    private static Element keyHint(String key, String description, boolean band) {
        // The key is padded with a space on each side, and the description ends with two spaces
        // that separate it from the next hint. "esc" with "close" takes 5 + 8 = 13 cells, the
        // width that taskDialog assumes.
        String chip = " " + key + " ";
        String label = " " + description + "  ";
        TextElement labelText = Toolkit.text(label).fg(band ? SKY : Color.GRAY).length(label.length());
        return Toolkit.row(
                        Toolkit.text(chip)
                                .fg(Color.WHITE)
                                .bg(KEY_BLUE)
                                .bold()
                                .length(chip.length()),
                        band ? labelText.bg(NAVY) : labelText)
                .length(chip.length() + label.length());
    }

    /**
     * Two lines of key hints, what the focused pane does, then what works everywhere.
     */
    private List<List<String[]>> hints() {
        // The quit dialog replaces every hint. The empty second group still makes keyBar draw an
        // empty band row, so the layout keeps its height.
        if (confirmQuit) {
            return List.of(
                    List.of(new String[] {"y", "quit"}, new String[] {"n", "keep working"}),
                    List.of());
        }
        if (detailsTask != null) {
            return List.of(
                    detailsHints(),
                    List.<String[]>of(new String[] {"ctrl-c", "quit"}));
        }
        List<String[]> hints = new ArrayList<>();
        String focused = focusedId();
        // With no focused pane, the empty string falls to the default branch, and only the global
        // hints are shown.
        switch (focused == null ? "" : focused) {
            case ACTIONS -> {
                hints.add(new String[] {"enter", "open"});
                hints.add(new String[] {"↑↓", "select"});
            }
            case PLUGIN -> addInputHints(hints, pluginCompletion, "queue task", "back");
            case STATUS_INPUT -> addInputHints(hints, statusCompletion, "show status", "back");
            case STATUS -> {
                if (selectedStatusLink() != null) {
                    hints.add(new String[] {"enter", "open link"});
                }
                if (statusInfo != null) {
                    hints.add(new String[] {"p", allPullRequests ? "modernizer PRs only" : "all PRs"});
                    hints.add(new String[] {"a", "apply a recipe"});
                    hints.add(new String[] {"f", "fetch metadata"});
                    hints.add(new String[] {"r", "refresh"});
                }
                hints.add(new String[] {"i", "other plugin"});
                // Tells whether esc pops backStack or only returns to the actions, matching the
                // esc cascade in onGlobalEvent.
                hints.add(new String[] {"esc", backStack.isEmpty() ? "back" : "go back"});
            }
            case MY_PLUGINS -> {
                if (!shownMyPlugins.isEmpty()) {
                    hints.add(new String[] {"enter", "status"});
                    hints.add(new String[] {"space", "mark"});
                    hints.add(new String[] {"a", markedPlugins.isEmpty() ? "apply a recipe" : "apply to marked"});
                    hints.add(new String[] {"f", markedPlugins.isEmpty() ? "fetch metadata" : "fetch marked"});
                    if (!markedPlugins.isEmpty()) {
                        hints.add(new String[] {"u", "unmark all"});
                    }
                }
                hints.add(new String[] {"/", "filter by label"});
                hints.add(new String[] {"r", "reload"});
                hints.add(new String[] {"esc", pluginFilter.isEmpty() ? "back" : "clear filter"});
            }
            case APPLY_PLUGINS -> {
                addInputHints(hints, applyCompletion, applyDryRun ? "dry-run" : "run", "cancel");
                hints.add(new String[] {"tab", "dry-run option"});
            }
            case APPLY_DRY_RUN -> {
                hints.add(new String[] {"space", "toggle"});
                hints.add(new String[] {"enter", applyDryRun ? "dry-run" : "run"});
                hints.add(new String[] {"tab", "plugins"});
                hints.add(new String[] {"esc", "cancel"});
            }
            case RECIPES -> {
                hints.add(new String[] {"enter", "apply"});
                hints.add(new String[] {"/", "filter"});
                hints.add(new String[] {"esc", !filter.isEmpty() ? "clear filter" : backStack.isEmpty() ? "back" : "go back"});
                hints.add(new String[] {"g/G", "top/bottom"});
            }
            case DOCTOR -> {
                hints.add(new String[] {"r", "check again"});
                hints.add(new String[] {"↑↓", "select"});
                hints.add(new String[] {"esc", "back"});
            }
            case TASKS -> {
                if (selectedTask() != null) {
                    hints.add(new String[] {"enter", "details"});
                }
                // Only a recipe dry-run that succeeded can be run for real. succeededDryRun
                // returns null for every other task.
                if (succeededDryRun(selectedTask()) != null) {
                    hints.add(new String[] {"r", "run for real"});
                }
                // Only finished tasks can be restarted.
                if (selectedTask() != null && selectedTask().status().isDone()) {
                    hints.add(new String[] {"R", "restart"});
                }
                addOpenLinkHint(hints);
                if (selectedTask() != null && plugin(selectedTask()) != null) {
                    hints.add(new String[] {"i", "plugin status"});
                }
                hints.add(new String[] {"s", "skip/stop"});
                hints.add(new String[] {"d", "delete"});
                hints.add(new String[] {"c", "clear finished"});
                hints.add(new String[] {"K/J", "run earlier/later"});
            }
            case LOGS -> {
                addOpenLinkHint(hints);
                if (logSearch.isEmpty()) {
                    hints.add(new String[] {"↑↓", "scroll"});
                    hints.add(new String[] {"end", "follow"});
                } else {
                    hints.add(new String[] {"n/N", "next/previous match"});
                    hints.add(new String[] {"↑↓", "move"});
                    hints.add(new String[] {"esc", "clear search"});
                }
            }
            case PROMPT -> {
                if (prompt == Prompt.COMMAND && promptCompletion.active()) {
                    hints.add(new String[] {"tab", "complete"});
                    hints.add(new String[] {"↑↓", "select"});
                }
                hints.add(new String[] {"enter", prompt == Prompt.COMMAND ? "run" : "apply"});
                hints.add(new String[] {"esc", "cancel"});
            }
            default -> {}
        }
        List<String[]> global = new ArrayList<>();
        // While typing, the character keys go to the input.
        boolean typing = typing();
        if (!typing) {
            global.add(new String[] {"?", "help"});
            global.add(new String[] {":", "command"});
            // "/" searches the logs when they have the focus. The recipes and my plugins panes
            // list their own "/" hint, so the global one is left out there.
            if (LOGS.equals(focused)) {
                global.add(new String[] {"/", "search logs"});
            } else if (!RECIPES.equals(focused) && !MY_PLUGINS.equals(focused)) {
                global.add(new String[] {"/", "filter recipes"});
            }
            // The same test onGlobalEvent uses, so x and y are only offered when they would act.
            if (showsWorkspace(actions.get(actionsTable.selected()))) {
                global.add(new String[] {"x", "clear logs"});
                global.add(new String[] {"y", "copy logs"});
            }
            global.add(new String[] {"v", selectingText ? "end selection" : "select text"});
        }
        // The "apply a recipe" dialog and the prompt use tab for themselves.
        if (applyRecipe == null && !PROMPT.equals(focused)) {
            global.add(new String[] {"tab", "next pane"});
        }
        // While an input has the focus, q would be typed, so ctrl-c is shown as the way to quit.
        global.add(new String[] {typing ? "ctrl-c" : "q", "quit"});
        return List.of(hints, global);
    }

    private void addOpenLinkHint(List<String[]> hints) {
        // Scans every shown log line each frame, so the hint appears as soon as a link is logged.
        if (Links.last(shownLogs()) != null) {
            hints.add(new String[] {"o", "open last link"});
        }
    }

    /** Either the path completion list is open, or there is no list and no reason to open one. */
    private static void addInputHints(List<String[]> hints, InputCompletion completion, String submit, String cancel) {
        if (completion.active()) {
            hints.add(new String[] {"↑↓", "select"});
            hints.add(new String[] {"tab", "complete"});
            hints.add(new String[] {"enter", "pick"});
            hints.add(new String[] {"esc", "hide list"});
        } else {
            hints.add(new String[] {"enter", submit});
            hints.add(new String[] {"@", "complete a path"});
            hints.add(new String[] {"esc", cancel});
        }
    }

    private Element promptBar() {
        String title =
                switch (prompt) {
                    case NONE -> "";
                    case COMMAND -> " › command ";
                    case FILTER -> " › filter recipes ";
                    case PLUGIN_FILTER -> " › filter my plugins by label or name ";
                };
        String placeholder =
                switch (prompt) {
                    case COMMAND ->
                        "my-plugins [label] | status <plugin> | fetch-metadata <plugins> | dry-run|run <recipe> [plugins] | recipes [filter] | search [text] | doctor | quit";
                    case PLUGIN_FILTER -> "label like api-plugin, or a part of the name";
                    default -> "name or description";
                };
        boolean command = prompt == Prompt.COMMAND;
        // Only the command prompt completes, so only it refreshes the candidates before drawing.
        if (command) {
            promptCompletion.refresh();
        }
        Element input = clickTarget(PROMPT, Toolkit.textInput(promptInput)
                .id(PROMPT)
                .title(title)
                .placeholder(placeholder)
                .rounded()
                .borderColor(ORANGE)
                .focusedBorderColor(ORANGE)
                .onSubmit(this::submitPrompt)
                .onKeyEvent(event -> command ? promptCompletion.onKey(event) : EventResult.UNHANDLED)
                .length(3));
        // The completion list is drawn under the input, and the prompt bar grows by the list's
        // height.
        if (command && promptCompletion.active()) {
            return Toolkit.column(input, promptCompletion.render()).length(3 + promptCompletion.height());
        }
        return input;
    }

    private Element quitDialog() {
        long running = queue.count(TaskStatus.RUNNING) + queue.count(TaskStatus.CANCELLING);
        long queued = queue.count(TaskStatus.QUEUED);
        List<String> pending = new ArrayList<>();
        if (running > 0) {
            // Gives the verb its number, for example 1 running and 3 queued becomes "1 task is
            // running and 3 tasks are queued".
            pending.add("%d task%s running".formatted(running, running == 1 ? " is" : "s are"));
        }
        if (queued > 0) {
            pending.add("%d task%s queued".formatted(queued, queued == 1 ? " is" : "s are"));
        }
        String message =
                pending.isEmpty()
                        ? "All tasks are finished."
                        : String.join(" and ", pending) + ". Quitting interrupts them, restart them in the next session.";
        // The message is the focusable element with the CONFIRM_QUIT id, so requestQuit can move
        // the focus there and onConfirmQuitKey receives the keys.
        return Toolkit.dialog(
                        " Quit? ",
                        clickTarget(
                                CONFIRM_QUIT,
                                Toolkit.text(message)
                                        .fg(Color.WHITE)
                                        .overflow(Overflow.WRAP_WORD)
                                        .id(CONFIRM_QUIT)
                                        .focusable()
                                        .onKeyEvent(this::onConfirmQuitKey)
                                        .length(2)),
                        Toolkit.spacer(1),
                        Toolkit.row(keyHint("y", "quit"), keyHint("n", "keep working"), Toolkit.spacer())
                                .length(1))
                .rounded()
                .borderColor(JENKINS_RED)
                .width(64)
                .length(6);
    }

    /** Quits at once when nothing is running or queued, else asks first. */
    private void requestQuit() {
        // Cancelling tasks count as busy too, so quitting while a task stops still asks first.
        boolean busy = queue.count(TaskStatus.RUNNING)
                        + queue.count(TaskStatus.CANCELLING)
                        + queue.count(TaskStatus.QUEUED)
                > 0;
        if (!busy) {
            quit();
            return;
        }
        // A second quit request while the dialog is open returns early, so focusBeforeQuit is
        // never overwritten with the dialog's own id.
        if (!confirmQuit) {
            confirmQuit = true;
            focusBeforeQuit = focusedId();
            focus(CONFIRM_QUIT);
        }
    }

    private EventResult onConfirmQuitKey(KeyEvent event) {
        // Enter and ctrl-c confirm like y does. Every key is reported handled, so nothing reaches
        // the panes behind the dialog.
        if (event.isChar('y') || event.isChar('Y') || event.isConfirm() || event.isCtrlC()) {
            quit();
        } else if (event.isChar('n') || event.isChar('N') || event.isCancel()) {
            confirmQuit = false;
            // Falls back to the actions when the dialog opened with nothing focused.
            focus(focusBeforeQuit == null ? ACTIONS : focusBeforeQuit);
            focusBeforeQuit = null;
        }
        return EventResult.HANDLED;
    }

    /**
     * The keys of the task details dialog, only the ones that apply to the task.
     */
    private List<String[]> detailsHints() {
        // Mirrors the keys onTaskDetailsKey acts on, each listed only when it would do something
        // for this task.
        List<String[]> hints = new ArrayList<>();
        if (succeededDryRun(detailsTask) != null) {
            hints.add(new String[] {"r", "run for real"});
        }
        if (detailsTask.status().isDone()) {
            hints.add(new String[] {"R", "restart"});
        }
        if (Links.last(detailsTask.logs().snapshot()) != null) {
            hints.add(new String[] {"o", "open last link"});
        }
        if (plugin(detailsTask) != null) {
            hints.add(new String[] {"p", "copy path"});
        }
        hints.add(new String[] {"y", "copy logs"});
        hints.add(new String[] {"esc", "close"});
        return hints;
    }

    /**
     * The details of a task. A task with a plugin comes with a sources row, a recipe run also
     * shows its mode and recipe.
     */
    private Element taskDialog() {
        Task task = detailsTask;
        TaskSpec run = recipeRun(task);
        // The status color is used both for the status field and for the dialog border.
        Color color = statusColor(task.status());
        // The text is wrapped with a margin inside the borders.
        int textWidth = DETAILS_WIDTH - 4;
        List<Element> parts = new ArrayList<>();
        parts.add(clickTarget(
                TASK_DETAILS,
                detailField("Status", statusLabel(task), color)
                        .id(TASK_DETAILS)
                        .focusable()
                        .onKeyEvent(this::onTaskDetailsKey)));
        parts.add(detailField("Time", elapsed(task), Color.WHITE));
        // height counts the content rows above the key rows. It starts at two, for the status and
        // time fields.
        int height = 2;
        if (run == null) {
            // Not a recipe run, only the task name.
            parts.add(detailField("Name", task.name(), Color.WHITE));
            height++;
            if (plugin(task) != null) {
                parts.add(sourcesField(task, textWidth));
                height++;
            }
        } else {
            parts.add(detailField("Mode", run.dryRun() ? "dry-run, nothing is pushed" : "run", run.dryRun() ? SKY : ORANGE));
            parts.add(detailField("Plugin", run.plugin(), Color.WHITE));
            parts.add(sourcesField(task, textWidth));
            // Mode, plugin and sources add three rows. This increment and the four below account
            // for them, plus the spacer and the "Recipe" label.
            height++;
            parts.add(Toolkit.spacer(1));
            parts.add(Toolkit.text("Recipe").fg(Color.GRAY).length(1));
            int nameLines = wrappedLines(run.recipe(), textWidth);
            parts.add(Toolkit.text(run.recipe())
                    .fg(Color.WHITE)
                    .bold()
                    .overflow(Overflow.WRAP_WORD)
                    .length(nameLines));
            height += 4 + nameLines;
            String description = recipeDescription(run.recipe());
            if (!description.isBlank()) {
                // The description is capped at eight wrapped lines, so a long one can not push the
                // dialog past the minimum terminal height.
                int descriptionLines = Math.min(wrappedLines(description, textWidth), 8);
                parts.add(Toolkit.text(description)
                        .fg(Color.GRAY)
                        .overflow(Overflow.WRAP_WORD)
                        .length(descriptionLines));
                height += descriptionLines;
            }
        }
        parts.add(Toolkit.spacer(1));
        // The controls wrap like the rest, a key that would not fit moves to the next row.
        List<Element> keys = new ArrayList<>();
        int used = 0;
        for (String[] hint : detailsHints()) {
            // Matches keyHint's width, which is two spaces around the key and three cells around
            // the description. For example "run for real" with "r" needs 1 + 12 + 5 = 18 cells.
            int hintWidth = hint[0].length() + hint[1].length() + 5;
            // used > 0 keeps a single hint wider than the text on a row of its own, instead of
            // producing an empty row.
            if (used > 0 && used + hintWidth > textWidth) {
                keys.add(Toolkit.spacer());
                parts.add(Toolkit.row(keys.toArray(Element[]::new)).length(1));
                height++;
                keys = new ArrayList<>();
                used = 0;
            }
            keys.add(keyHint(hint[0], hint[1]));
            used += hintWidth;
        }
        keys.add(Toolkit.spacer());
        parts.add(Toolkit.row(keys.toArray(Element[]::new)).length(1));
        // The final length adds four rows to the counted height: the spacer, the last row of keys
        // and the two borders.
        return Toolkit.dialog(" Task #%d ".formatted(task.id()), parts.toArray(Element[]::new))
                .rounded()
                .borderColor(color)
                .width(DETAILS_WIDTH)
                .length(height + 4);
    }

    /** One line of the details dialog, kept under its width. */
    private RichTextElement sourcesField(Task task, int width) {
        // backend.sources gives the path whether or not it exists, so the directory check decides
        // the color and the suffix.
        Path sources = backend.sources(plugin(task));
        // Says when the sources are not there yet instead of showing a path to nothing.
        boolean cloned = Files.isDirectory(sources);
        String suffix = cloned ? "" : " (not cloned yet)";
        // The room for the path is the width less the 8-cell label less the suffix. At 82 cells, a
        // path not cloned yet gets 82 - 8 - 17 = 57 cells.
        String path = shortenLeft(sources.toString(), width - 8 - suffix.length());
        return Toolkit.richText(Text.from(Line.from(
                        Span.styled("%-8s".formatted("Sources"), Style.EMPTY.fg(Color.GRAY)),
                        Span.styled(path, Style.EMPTY.fg(cloned ? LIGHT_BLUE : Color.GRAY)),
                        Span.styled(suffix, Style.EMPTY.fg(Color.DARK_GRAY)))))
                .length(1);
    }

    /** Keeps the end of a value too wide for {@code width}, with an ellipsis in front. */
    static String shortenLeft(String value, int width) {
        if (value.length() <= width) {
            return value;
        }
        // A 10-character value at width 5 becomes "…" followed by its last 4 characters. At width
        // 1 or below, only the ellipsis is left.
        return "…" + value.substring(value.length() - Math.max(width - 1, 0));
    }

    /** Copies the sources directory of the plugin of the task to the clipboard. */
    private void copySourcesPath(Task task) {
        String plugin = plugin(task);
        if (plugin == null) {
            notify("This task has no plugin sources", Color.GRAY);
            return;
        }
        String path = backend.sources(plugin).toString();
        try {
            // copy() returns a description of how the text was copied, and that description goes
            // into the notification.
            String via = clipboard.copy(path);
            notify("Copied %s to the clipboard (%s)".formatted(path, via), Color.GREEN);
        } catch (IOException e) {
            notify("Cannot copy the path: " + e.getMessage(), Color.RED);
        }
    }

    /**
     * The label is padded to 8 cells, so values in every field of the dialog line up.
     */
    private static RichTextElement detailField(String label, String value, Color color) {
        return Toolkit.richText(Text.from(Line.from(
                        Span.styled("%-8s".formatted(label), Style.EMPTY.fg(Color.GRAY)),
                        Span.styled(value, Style.EMPTY.fg(color)))))
                .length(1);
    }

    /** Loaded from the backend, {@code ""} when the recipe is not in it. */
    private String recipeDescription(String recipe) {
        // The first recipe with exactly this name wins. Calling recipes() loads the list if it has
        // not been loaded yet.
        return recipes().stream()
                .filter(candidate -> candidate.name().equals(recipe))
                .map(RecipeInfo::description)
                .findFirst()
                .orElse("");
    }

    /**
     * The number of lines a text takes when wrapped at word boundaries on a given width, so the
     * dialog height is known ahead of rendering.
     */
    static int wrappedLines(String text, int width) {
        // Counts greedy word wrapping. "aaa bbb" at width 5 needs 2 lines, since 3 + 1 + 3 > 5. A
        // 12-character word at width 5 needs 3 lines, through the while loop below. Blank text
        // counts as one line.
        int lines = 1;
        int used = 0;
        for (String word : text.strip().split("\\s+")) {
            int length = word.length();
            if (used > 0 && used + 1 + length > width) {
                lines++;
                used = 0;
            }
            used += (used > 0 ? 1 : 0) + length;
            // A word longer than the width is broken across lines, width cells at a time.
            while (used > width) {
                lines++;
                used -= width;
            }
        }
        return lines;
    }

    /**
     * The pane to return to is saved before the focus moves into the dialog.
     */
    private void openDetails(Task task) {
        detailsTask = task;
        focusBeforeDetails = focusedId();
        focus(TASK_DETAILS);
    }

    private void closeDetails() {
        detailsTask = null;
        // Falls back to the tasks, where details are usually opened from.
        focus(focusBeforeDetails == null ? TASKS : focusBeforeDetails);
        focusBeforeDetails = null;
    }

    private EventResult onTaskDetailsKey(KeyEvent event) {
        if (event.isCancel() || event.isConfirm() || event.isChar('q')) {
            closeDetails();
        } else if (event.isChar('r')) {
            // {@link #runForReal(Task)} opens another dialog, the details dialog has to be closed first.
            Task task = detailsTask;
            closeDetails();
            runForReal(task);
        } else if (event.isChar('R')) {
            // R on a task that is still running does nothing, and the dialog stays open.
            if (detailsTask.status().isDone()) {
                Task task = detailsTask;
                closeDetails();
                restart(task);
            }
        } else if (event.isChar('o')) {
            openLastLink();
        } else if (event.isChar('y')) {
            copyLogs();
        } else if (event.isChar('p')) {
            // onGlobalEvent swallows every event while the dialog is open, so the dialog's own key
            // handler is the only place these keys act.
            copySourcesPath(detailsTask);
        }
        return EventResult.HANDLED;
    }

    /**
     * The "apply a recipe" dialog, stacked over the layout.
     */
    private Element applyDialog() {
        // Refreshed before drawing, so the path suggestions follow the text typed since the last
        // frame.
        applyCompletion.refresh();
        Color color = applyDryRun ? SKY : JENKINS_RED;
        // A focused checkbox is drawn inverted, black on the mode color, because the checkbox has
        // no border to show the focus.
        boolean checkboxFocused = APPLY_DRY_RUN.equals(focusedId());
        TextElement checkbox = Toolkit.text((applyDryRun ? " [x]" : " [ ]") + " Dry-run ")
                .fg(checkboxFocused ? Color.BLACK : color)
                .bold();
        if (checkboxFocused) {
            checkbox = checkbox.bg(color);
        }
        String effect =
                applyDryRun
                        ? "Applies the recipe locally, nothing is pushed."
                        : "Forks each repository, pushes a branch and opens %s on GitHub."
                                .formatted(backend.draft() ? "a draft pull request" : "a pull request");
        return Toolkit.dialog(
                        " Apply " + applyRecipe.name() + " ",
                        Toolkit.text(applyRecipe.description())
                                .fg(Color.GRAY)
                                .overflow(Overflow.WRAP_WORD)
                                .length(2),
                        clickTarget(
                                APPLY_PLUGINS,
                                Toolkit.textInput(applyPlugins)
                                        .id(APPLY_PLUGINS)
                                        .title(" Plugins ")
                                        .placeholder("names, @folder or @plugins.txt")
                                        .rounded()
                                        .borderColor(Color.DARK_GRAY)
                                        .focusedBorderColor(color)
                                        .onSubmit(this::submitApply)
                                        .onKeyEvent(this::onApplyPluginsKey)
                                        .length(3)),
                        applyCompletion.render(),
                        // What the checkbox does, a dry-run and a push are very different decisions.
                        Toolkit.row(
                                        clickTarget(
                                                APPLY_DRY_RUN,
                                                checkbox.id(APPLY_DRY_RUN)
                                                        .focusable()
                                                        .onKeyEvent(this::onDryRunKey)
                                                        .length(13)),
                                        Toolkit.text(" " + effect)
                                                .fg(applyDryRun ? Color.GRAY : JENKINS_RED)
                                                .fill())
                                .length(1),
                        Toolkit.spacer(1),
                        Toolkit.row(
                                        keyHint("enter", applyDryRun ? "dry-run" : "run"),
                                        keyHint("tab", "next field"),
                                        keyHint("space", "toggle dry-run"),
                                        keyHint("esc", "cancel"),
                                        Toolkit.spacer())
                                .length(1))
                .rounded()
                .borderColor(color)
                .width(DETAILS_WIDTH)
                .length(11 + applyCompletion.height());
    }

    private StyledElement<?> actionsPane() {
        // Each action shows its label and, in a dim 4-cell column, the alias that runCommand
        // accepts.
        List<Row> rows = actions.stream()
                .map(action -> Row.from(
                        Cell.from(action.label()), Cell.from(action.alias()).style(Style.EMPTY.fg(Color.DARK_GRAY))))
                .toList();
        return clickTarget(
                ACTIONS,
                actionsTable.render(" Actions ", borderColor(ACTIONS), null, rows, Constraint.fill(), Constraint.length(4)));
    }

    private Element fetchMetadataPane() {
        // Refreshed each frame for the same reason as in the apply dialog.
        pluginCompletion.refresh();
        return clickTarget(
                PLUGIN,
                Toolkit.panel(
                                " " + Action.FETCH_METADATA.label() + " ",
                                Toolkit.text(Action.FETCH_METADATA.description()).fg(Color.GRAY).length(1),
                                Toolkit.spacer(1),
                                Toolkit.textInput(pluginInput)
                                        .id(PLUGIN)
                                        .title(" Plugin name or path ")
                                        .placeholder("e.g. login-theme, @./my-plugin or @plugins.txt")
                                        .rounded()
                                        .borderColor(Color.DARK_GRAY)
                                        .focusedBorderColor(ACCENT)
                                        .onSubmit(this::submitPluginInput)
                                        .onKeyEvent(tabbing(pluginCompletion::onKey))
                                        .length(3),
                                pluginCompletion.render(),
                                Toolkit.row(keyHint("enter", "adds a task to the queue"), Toolkit.spacer())
                                        .length(1))
                        .rounded()
                        .borderColor(borderColor(PLUGIN))
                        .fill());
    }

    private Element recipesPane() {
        List<RecipeInfo> recipes = recipes();
        // While the FILTER prompt is open, the typed text filters the list live. Otherwise the
        // saved filter is used. Both are stripped and lowercased for a case-insensitive substring
        // match.
        String query = (prompt == Prompt.FILTER ? promptInput.text() : filter).strip().toLowerCase(Locale.ROOT);
        // The list is filtered in place while the query is typed.
        List<RecipeInfo> shown = recipes.stream()
                .filter(recipe -> query.isEmpty()
                        || recipe.name().toLowerCase(Locale.ROOT).contains(query)
                        || recipe.description().toLowerCase(Locale.ROOT).contains(query))
                .toList();
        // Saved so selectedRecipe picks from the rows actually drawn, not from the full list.
        shownRecipes = shown;
        // The names are as wide as the longest shown one, at most 48 cells, the descriptions
        // get the rest of the pane.
        int nameWidth = Math.min(
                48, shown.stream().mapToInt(recipe -> recipe.name().length()).max().orElse(10));
        List<Row> rows = shown.stream()
                .map(recipe -> Row.from(
                        Cell.from(recipe.name()).style(Style.EMPTY.fg(Color.WHITE)),
                        Cell.from(recipe.description()).style(Style.EMPTY.fg(Color.GRAY))))
                .toList();
        // For example " Recipes · filter: java · 3/120 ", the shown count over the total.
        String title = " Recipes%s · %d/%d ".formatted(query.isEmpty() ? "" : " · filter: " + query, shown.size(), recipes.size());
        return clickTarget(
                RECIPES,
                recipesTable
                        .render(
                                title,
                                borderColor(RECIPES),
                                new String[] {"NAME", "DESCRIPTION"},
                                rows,
                                Constraint.length(nameWidth),
                                Constraint.fill())
                        .fill());
    }

    private Element doctorPane() {
        // The first draw of the page starts the checks. They run on another thread, so
        // doctorChecks is usually still null just after this call.
        if (doctorChecks == null) {
            refreshDoctor();
        }
        List<DoctorCheck> checks = doctorChecks == null ? List.of() : doctorChecks;
        List<Row> rows = new ArrayList<>();
        // Until the first checks are done, say what happens instead of showing an empty pane.
        if (doctorChecks == null) {
            rows.add(Row.from(
                    Cell.from("Validating the configuration and looking for installed JDKs…")
                            .style(Style.EMPTY.fg(Color.GRAY)),
                    Cell.from("")));
        }
        String section = null;
        // A heading row is added whenever the section differs from the one before. Checks of the
        // same section are expected to come next to each other.
        for (DoctorCheck check : checks) {
            if (!check.section().equals(section)) {
                section = check.section();
                rows.add(Row.from(
                        Cell.from(section).style(Style.EMPTY.fg(LIGHT_BLUE).bold()), Cell.from("")));
            }
            rows.add(Row.from(
                    Cell.from(doctorSymbol(check.level()) + " " + check.name())
                            .style(Style.EMPTY.fg(doctorColor(check.level()))),
                    Cell.from(check.value()).style(Style.EMPTY.fg(Color.WHITE))));
        }
        return clickTarget(
                DOCTOR,
                doctorTable
                        .render(doctorTitle(checks), borderColor(DOCTOR), null, rows, Constraint.length(24), Constraint.fill())
                        .fill());
    }

    /** The title, with a summary and the time of the checks once they are done. */
    private String doctorTitle(List<DoctorCheck> checks) {
        // A re-check in progress also shows "checking…", even though the old results stay listed.
        if (doctorChecks == null || doctorRunning) {
            return " Doctor · checking… ";
        }
        long errors = checks.stream().filter(check -> check.level() == DoctorCheck.Level.ERROR).count();
        long warnings = checks.stream()
                .filter(check -> check.level() == DoctorCheck.Level.WARNING)
                .count();
        String summary =
                errors == 0 && warnings == 0
                        ? "all good"
                        : "%d error%s · %d warning%s"
                                .formatted(
                                        errors, errors == 1 ? "" : "s", warnings, warnings == 1 ? "" : "s");
        // %tT prints the epoch milliseconds as hours, minutes and seconds in the default time
        // zone.
        return " Doctor · %s · checked at %tT ".formatted(summary, doctorCheckedAt.toEpochMilli());
    }

    private static String doctorSymbol(DoctorCheck.Level level) {
        return switch (level) {
            case OK -> "✓";
            case INFO -> "·";
            case WARNING -> "!";
            case ERROR -> "✗";
        };
    }

    private static Color doctorColor(DoctorCheck.Level level) {
        return switch (level) {
            case OK -> Color.GREEN;
            case INFO -> Color.GRAY;
            case WARNING -> Color.YELLOW;
            case ERROR -> Color.RED;
        };
    }

    private Element statusPane() {
        statusCompletion.refresh();
        // The volatile fields are read once, so the whole frame uses one consistent value even if
        // the lookup thread writes in between.
        PluginStatusInfo info = statusInfo;
        String loading = statusLoading;
        List<Row> rows = new ArrayList<>();
        List<String> links = new ArrayList<>();
        if (info == null) {
            rows.add(Row.from(
                    Cell.from(loading == null ? "Type a plugin name, then enter" : "Looking up " + loading + "…")
                            .style(Style.EMPTY.fg(Color.GRAY)),
                    Cell.from("")));
            // statusLinks must have one entry per row, so the placeholder row gets a null link.
            links.add(null);
        } else {
            addStatusRows(info, allPullRequests, rows, links);
        }
        statusLinks = links;
        // While a lookup runs over a shown result, the title names the plugin being refreshed.
        String title = info == null ? " Status " : " Status · %s%s ".formatted(info.name(), loading == null ? "" : " · refreshing " + loading + "…");
        return Toolkit.column(
                clickTarget(
                        STATUS_INPUT,
                        Toolkit.textInput(statusInput)
                                .id(STATUS_INPUT)
                                .title(" Plugin name or path ")
                                .placeholder("e.g. login-theme or @./my-plugin")
                                .rounded()
                                .borderColor(Color.DARK_GRAY)
                                .focusedBorderColor(ACCENT)
                                .onSubmit(this::submitStatusInput)
                                .onKeyEvent(tabbing(statusCompletion::onKey))
                                .length(3)),
                statusCompletion.render(),
                clickTarget(
                        STATUS,
                        statusTable
                                .render(
                                        title,
                                        borderColor(STATUS),
                                        null,
                                        rows,
                                        Constraint.length(30),
                                        Constraint.fill())
                                .fill()))
                .fill();
    }

    /**
     * Every row added comes with exactly one link, so statusLinks stays indexed by row for
     * selectedStatusLink.
     */
    private static void addStatusRows(PluginStatusInfo info, boolean allPullRequests, List<Row> rows, List<String> links) {
        Style label = Style.EMPTY.fg(Color.GRAY);
        Style section = Style.EMPTY.fg(LIGHT_BLUE).bold();
        List<String> summary = new ArrayList<>();
        if (info.version() != null) {
            summary.add(info.version());
        }
        if (info.installations() != null) {
            // %,d groups the thousands, for example 12345 becomes 12,345 in an English locale.
            summary.add("%,d installs".formatted(info.installations()));
        }
        summary.addAll(info.flags());
        if (info.healthScore() != null) {
            double score = info.healthScore();
            rows.add(Row.from(
                    Cell.from("Health score").style(section),
                    Cell.from("%s/100   %s".formatted(score(score), String.join(" · ", summary)))
                            .style(Style.EMPTY.fg(scoreColor(score)).bold())));
            links.add(info.healthUrl());
            for (PluginStatusInfo.Category category : info.categories()) {
                // A category at 100 or more counts as full. It is drawn with a check mark and its
                // reason is left out.
                boolean max = category.value() >= 100;
                rows.add(Row.from(
                        Cell.from((max ? "✓ " : "✗ ") + category.name())
                                .style(Style.EMPTY.fg(max ? Color.GREEN : scoreColor(category.value()))),
                        Cell.from("%5s  %s".formatted(score(category.value()), max ? "" : category.reason()))
                                .style(Style.EMPTY.fg(max ? Color.DARK_GRAY : Color.WHITE))));
                // A category without a link of its own opens the health score page.
                links.add(category.link() == null ? info.healthUrl() : category.link());
            }
        } else if (!summary.isEmpty()) {
            rows.add(Row.from(Cell.from("Plugin").style(section), Cell.from(String.join(" · ", summary))));
            links.add(info.repositoryUrl());
        }
        if (info.repositoryUrl() != null) {
            long fromModernizer = info.pullRequests().stream()
                    .filter(PluginStatusInfo.PullRequest::fromModernizer)
                    .count();
            rows.add(Row.from(
                    Cell.from("Pull requests").style(section),
                    Cell.from("%d open · %d from the modernizer · showing %s"
                                    .formatted(info.pullRequests().size(), fromModernizer, allPullRequests ? "all" : "the modernizer ones"))
                            .style(label)));
            links.add(info.repositoryUrl() + "/pulls");
            for (PluginStatusInfo.PullRequest pr : info.pullRequests()) {
                // Only the rows are filtered. The header still counts every open pull request.
                if (!allPullRequests && !pr.fromModernizer()) {
                    continue;
                }
                Color color = pr.draft() ? Color.GRAY : pr.fromModernizer() ? ORANGE : Color.WHITE;
                rows.add(Row.from(
                        Cell.from("%s #%d · %s".formatted(pr.fromModernizer() ? "★" : " ", pr.number(), pr.age()))
                                .style(Style.EMPTY.fg(color)),
                        Cell.from("%s%s · %s".formatted(pr.draft() ? "[draft] " : "", pr.title(), pr.author()))
                                .style(Style.EMPTY.fg(color))));
                links.add(pr.url());
            }
        }
        for (String error : info.errors()) {
            rows.add(Row.from(
                    Cell.from("! Not available").style(Style.EMPTY.fg(Color.YELLOW)),
                    Cell.from(error).style(Style.EMPTY.fg(Color.YELLOW))));
            links.add(null);
        }
    }

    /** A whole score is {@code 100} rather than {@code 100.0}. */
    static String score(double value) {
        // 100.0 prints as "100", and 72.5 as "72.5". Locale.ROOT keeps the decimal point, whatever
        // the default locale.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /** Green from 80, yellow from 50, red below. */
    private static Color scoreColor(double value) {
        // 80 is green, 79.9 is yellow, and 49.9 is red.
        return value >= 80 ? Color.GREEN : value >= 50 ? Color.YELLOW : Color.RED;
    }

    private String selectedStatusLink() {
        List<String> links = statusLinks;
        if (links.isEmpty()) {
            return null;
        }
        // The selection is clamped to the last row, in case the table holds a position from a
        // longer list.
        return links.get(Math.min(statusTable.selected(), links.size() - 1));
    }

    private StyledElement<?> tasksPane() {
        List<Task> tasks = queue.tasks();
        // An empty queue still shows one row, with the message in the name column.
        List<Row> rows = tasks.isEmpty()
                ? List.of(Row.from("", "", "No tasks yet", "").style(Style.EMPTY.fg(Color.DARK_GRAY)))
                : tasks.stream().map(InteractiveApp::taskRow).toList();
        return clickTarget(
                TASKS,
                tasksTable.render(
                        " Tasks · %d ".formatted(tasks.size()),
                        borderColor(TASKS),
                        new String[] {"ID", "", "NAME", "TIME"},
                        rows,
                        Constraint.length(4),
                        Constraint.length(1),
                        Constraint.fill(),
                        Constraint.length(6)));
    }

    /**
     * The tasks and the logs show on the recipes and fetch metadata pages, and on any page while
     * one of them has the focus.
     */
    private boolean showsWorkspace(Action action) {
        String focused = focusedId();
        // Keeps the workspace on screen once tab or a command has moved the focus into it, on any
        // page.
        return action == Action.RECIPES
                || action == Action.FETCH_METADATA
                || TASKS.equals(focused)
                || LOGS.equals(focused);
    }

    /** The newest task is the one most likely to be looked at next. */
    private Element tasksStrip() {
        List<Task> tasks = queue.tasks();
        // render() only calls this when the queue is not empty, so getLast has an element to
        // return.
        Task last = tasks.getLast();
        String label = " Tasks · %d ".formatted(tasks.size());
        String hint = " :tasks to show ";
        return clickTarget(
                TASKS_STRIP,
                Toolkit.row(
                                Toolkit.text(label).fg(SKY).bold().length(label.length()),
                                Toolkit.text("· #%d %s %s".formatted(last.id(), statusLabel(last), last.name()))
                                        .fg(statusColor(last.status()))
                                        .ellipsis()
                                        .fill(),
                                Toolkit.text(hint).fg(Color.GRAY).length(hint.length()))
                        .length(1));
    }

    /**
     * Lets <kbd>tab</kbd> leave the ends of the focus cycle into the hidden tasks or logs.
     */
    private KeyEventHandler tabbing(KeyEventHandler handler) {
        return event -> {
            // The pane handler runs first. Only a tab or shift-tab it leaves unhandled can move
            // into the workspace.
            EventResult result = handler.handle(event);
            if (result.isUnhandled()
                    && (event.isFocusNext() || event.isFocusPrevious())
                    && cycleIntoWorkspace(event)) {
                return EventResult.HANDLED;
            }
            return result;
        };
    }

    /**
     * Moves the focus to the tasks after the last pane, or to the logs before the first one,
     * when they are not on screen. {@code true} when the focus moved.
     */
    private boolean cycleIntoWorkspace(KeyEvent key) {
        if (prompt != Prompt.NONE) {
            return false;
        }
        // When the workspace is already shown, tasks and logs are in the normal focus order, and
        // the toolkit's own tab handling applies.
        if (showsWorkspace(actions.get(actionsTable.selected()))) {
            return false;
        }
        List<String> order = runner().focusManager().focusOrder();
        String focused = focusedId();
        if (order.isEmpty() || focused == null) {
            return false;
        }
        if (key.isFocusNext() && focused.equals(order.getLast())) {
            // Focusing TASKS makes showsWorkspace true, so the panes appear on the next frame.
            focus(TASKS);
            return true;
        }
        if (key.isFocusPrevious() && focused.equals(order.getFirst())) {
            focus(LOGS);
            return true;
        }
        return false;
    }

    /**
     * {@code true} while text goes into an input, so the character keys are typed there.
     */
    private boolean typing() {
        String focused = focusedId();
        // The whole apply dialog counts as typing, and so does its checkbox, so global character
        // hints stay hidden while it is open.
        return PLUGIN.equals(focused) || STATUS_INPUT.equals(focused) || PROMPT.equals(focused) || applyRecipe != null;
    }

    private Element logsPane() {
        Task task = selectedTask();
        List<String> lines = shownLogs();
        String query = activeSearch();
        // Exactly one of the two lists with the LOGS id goes into the frame.
        ListElement<?> list = query.isEmpty() ? logsList : searchList;
        // Rebuilt in the same order as the list elements, so openLinkAt can map a clicked element
        // back to its raw text.
        logLines.clear();
        // A queued task with no output shows what it waits for, instead of an empty list.
        if (task != null && task.status() == TaskStatus.QUEUED && lines.isEmpty()) {
            // Say what the queued task waits for.
            String waiting = queue.running()
                    .map(running -> "Queued, starts after #%d %s".formatted(running.id(), running.name()))
                    .orElse("Queued");
            list.elements(Toolkit.text(waiting).fg(Color.GRAY));
        } else {
            for (String line : lines) {
                logLines.add(Map.entry(line, logLine(line, query)));
            }
            list.elements(logLines.stream().map(Map.Entry::getValue).toArray(StyledElement[]::new));
        }
        String title = task == null ? " Logs " : " Logs · #%d %s ".formatted(task.id(), task.name());
        if (!query.isEmpty()) {
            // Adds the query and its position, for example · search "error" 2/5.
            title += "· search \"%s\" %s ".formatted(query, searchPosition(task, lines, query));
        }
        // Buttons for the mouse, next to the keys.
        String clearButton = " ✕ clear logs (x) ";
        String copyButton = " ⧉ copy logs (y) ";
        Element toolbar = Toolkit.row(
                        Toolkit.spacer(),
                        clickTarget(
                                CLEAR_LOGS,
                                Toolkit.text(clearButton)
                                        .fg(Color.WHITE)
                                        .bg(KEY_BLUE)
                                        .bold()
                                        .length(clearButton.length())),
                        Toolkit.text(" ").length(1),
                        clickTarget(
                                COPY_LOGS,
                                Toolkit.text(copyButton)
                                        .fg(Color.WHITE)
                                        .bg(KEY_BLUE)
                                        .bold()
                                        .length(copyButton.length())))
                .length(1);
        // The toolbar buttons are registered as click targets before this panel, so onClick finds
        // them first.
        return clickTarget(
                LOGS,
                Toolkit.panel(title, toolbar, list.fill())
                        .rounded()
                        .borderColor(borderColor(LOGS))
                        .fill());
    }

    /**
     * While a search command is typed in the prompt, its text is searched for as it is typed.
     */
    private String activeSearch() {
        if (prompt == Prompt.COMMAND) {
            // Splits off the first word, so "search foo bar" searches for "foo bar". A known alias
            // of the search command counts as well.
            String[] parts = promptInput.text().stripLeading().split("\\s+", 2);
            if (parts.length == 2 && !parts[1].isBlank() && isSearchCommand(parts[0])) {
                return parts[1];
            }
        }
        return logSearch;
    }

    /** Whether the word names the search command. */
    private static boolean isSearchCommand(String word) {
        return CommandCompleter.find(word)
                .filter(command -> command.name().equals("search"))
                .isPresent();
    }

    private void searchLogs(String text) {
        // A blank text clears the search. searchJump makes the next frame select the first match.
        logSearch = text.isBlank() ? "" : text;
        searchJump = true;
        focus(LOGS);
        if (!logSearch.isEmpty() && LogSearch.matchingLines(shownLogs(), logSearch).isEmpty()) {
            notify("No match for " + logSearch, Color.GRAY);
        }
    }

    /** Where the selection is among the matches. Re-computed on every frame, so it follows. */
    private String searchPosition(Task task, List<String> lines, String query) {
        // Runs on every frame. Switching to another task restarts from the first match.
        List<Integer> matches = LogSearch.matchingLines(lines, query);
        if (task != searchTask) {
            searchTask = task;
            searchJump = true;
        }
        // While the query is typed in the prompt, the first match stays selected.
        boolean typing = prompt == Prompt.COMMAND && !query.equals(logSearch);
        if ((searchJump || typing) && !matches.isEmpty()) {
            searchList.selected(matches.getFirst());
            searchJump = false;
        }
        if (matches.isEmpty()) {
            return "no match";
        }
        int index = matches.indexOf(searchList.selected());
        // When the selection is not on a match, for example after scrolling, only the count is
        // shown. Otherwise its place among the matches is shown, such as 2/5.
        return index < 0 ? "%d matches".formatted(matches.size()) : "%d/%d".formatted(index + 1, matches.size());
    }

    private void jumpToMatch(boolean forward) {
        List<Integer> matches = LogSearch.matchingLines(shownLogs(), logSearch);
        int current = searchList.selected();
        // A negative line means no match. A result at or behind the current line in the search
        // direction means the search went around the end.
        int line = forward ? LogSearch.next(matches, current) : LogSearch.previous(matches, current);
        if (line < 0) {
            notify("No match for " + logSearch, Color.GRAY);
            return;
        }
        if (forward ? line <= current : line >= current) {
            notify(forward ? "Search wrapped to the top" : "Search wrapped to the bottom", Color.GRAY);
        }
        searchList.selected(line);
    }

    /** The logs of the selected task, or the shared logs when no task is selected. */
    private List<String> shownLogs() {
        Task task = selectedTask();
        // A snapshot, so the lines do not change while one frame or one command works on them.
        return task == null ? queue.globalLogs().snapshot() : task.logs().snapshot();
    }

    /** Copies the logs shown to the clipboard. */
    private void copyLogs() {
        List<String> lines = shownLogs();
        if (lines.isEmpty()) {
            notify("No logs to copy", Color.GRAY);
            return;
        }
        try {
            // Each line ends with the platform line separator, the last one included.
            String via = clipboard.copy(String.join(System.lineSeparator(), lines) + System.lineSeparator());
            notify("Copied %d log lines to the clipboard (%s)".formatted(lines.size(), via), Color.GREEN);
        } catch (IOException e) {
            notify("Cannot copy the logs: " + e.getMessage(), Color.RED);
        }
    }

    /** Empties the logs shown. */
    private void clearLogs() {
        List<String> lines = shownLogs();
        if (lines.isEmpty()) {
            notify("No logs to clear", Color.GRAY);
            return;
        }
        Task task = selectedTask();
        (task == null ? queue.globalLogs() : task.logs()).clear();
        notify("Cleared %d log lines".formatted(lines.size()), Color.GREEN);
    }

    /** The page, then the focused pane when it is not one of the page, and the last notification. */
    private Element statusLine(Action action) {
        String focused = focusedId();
        String path = " " + action.label();
        // Panes that belong to a page are left out. The others are appended, for example "Recipes
        // › tasks", or "plugin-filter" for that prompt.
        if (focused != null && !(focused.equals(ACTIONS) || focused.equals(PLUGIN) || focused.equals(STATUS) || focused.equals(MY_PLUGINS) || focused.equals(STATUS_INPUT) || focused.equals(RECIPES) || focused.equals(DOCTOR))) {
            path += " › " + switch (focused) {
                case PROMPT -> prompt.name().toLowerCase(Locale.ROOT).replace('_', '-');
                case APPLY_PLUGINS, APPLY_DRY_RUN -> "apply " + applyRecipe.name();
                default -> focused;
            };
        }
        // Nothing clears the flash. Each frame after flashUntil simply leaves it out.
        boolean showFlash = flash != null && Instant.now().isBefore(flashUntil);
        return Toolkit.row(
                        Toolkit.text(path).fg(SKY).bold().length(path.length()),
                        Toolkit.text(showFlash ? flash + " " : "")
                                .fg(showFlash ? flashColor : Color.GRAY)
                                .right()
                                .fill())
                .length(1);
    }

    /** The key hints, one line per group, the lines after the first on a {@link #NAVY} band. */
    private Element keyBar() {
        List<Element> lines = new ArrayList<>();
        for (List<String[]> group : hints()) {
            // Only the first group is drawn without a band. Each later group gets a NAVY row with
            // a one-cell margin.
            boolean band = !lines.isEmpty();
            List<Element> parts = new ArrayList<>();
            if (band) {
                parts.add(Toolkit.text(" ").bg(NAVY).length(1));
            }
            for (String[] hint : group) {
                parts.add(keyHint(hint[0], hint[1], band));
            }
            parts.add(band ? Toolkit.text("").bg(NAVY).fill() : Toolkit.spacer());
            lines.add(Toolkit.row(parts.toArray(Element[]::new)).length(1));
        }
        return Toolkit.column(lines.toArray(Element[]::new)).length(lines.size());
    }

    private static Row taskRow(Task task) {
        return Row.from("#" + task.id(), statusIcon(task), task.name(), elapsed(task))
                .style(Style.EMPTY.fg(statusColor(task.status())));
    }

    /** {@code -} while the task has not started. */
    private static String elapsed(Task task) {
        Duration time = task.elapsed();
        // 125 seconds shows as "2m05s", 42 seconds as "42s", and a task that has not started as
        // "-".
        return !task.hasStarted()
                ? "-"
                : time.toMinutes() > 0 ? "%dm%02ds".formatted(time.toMinutes(), time.toSecondsPart()) : "%ds".formatted(time.toSeconds());
    }

    private static String statusLabel(Task task) {
        return statusIcon(task) + " "
                + switch (task.status()) {
                    case QUEUED -> "queued";
                    case RUNNING -> "running";
                    case CANCELLING -> "stopping";
                    case SUCCEEDED -> "done";
                    case FAILED -> "failed";
                    // A cancelled task that had started was stopped, one that had not was skipped.
                    case CANCELLED -> task.hasStarted() ? "stopped" : "skipped";
                    case INTERRUPTED -> "interrupted";
                };
    }

    private static String statusIcon(Task task) {
        return switch (task.status()) {
            case QUEUED -> "…";
            case RUNNING, CANCELLING -> "⟳";
            case SUCCEEDED -> "✓";
            case FAILED -> "✗";
            case CANCELLED -> task.hasStarted() ? "■" : "-";
            case INTERRUPTED -> "↯";
        };
    }

    private static Color statusColor(TaskStatus status) {
        return switch (status) {
            case QUEUED -> SKY;
            case RUNNING, CANCELLING -> Color.YELLOW;
            case SUCCEEDED -> Color.GREEN;
            case FAILED -> Color.RED;
            case CANCELLED -> Color.DARK_GRAY;
            case INTERRUPTED -> ORANGE;
        };
    }

    /**
     * Errors in red and warnings in yellow, by the level the line starts with, links underlined
     * and search matches highlighted.
     */
    private static StyledElement<?> logLine(String line, String query) {
        Style base = Style.EMPTY;
        // The color depends only on how the line starts. A level in the middle of the line is
        // ignored.
        if (line.startsWith("ERROR") || line.startsWith("SEVERE") || line.startsWith("[ERROR]")) {
            base = base.fg(Color.RED);
        } else if (line.startsWith("WARN") || line.startsWith("[WARNING]")) {
            base = base.fg(Color.YELLOW);
        }
        List<Links.Link> links = Links.find(line);
        List<LogSearch.Range> matches = LogSearch.find(line, query);
        if (links.isEmpty() && matches.isEmpty()) {
            return Toolkit.text(line).style(base);
        }
        // A line can carry several links, all of them underlined.
        Style[] styles = new Style[line.length()];
        Arrays.fill(styles, base);
        for (Links.Link link : links) {
            Arrays.fill(styles, link.start(), link.end(), LINK_STYLE);
        }
        // A match is drawn over a link.
        for (LogSearch.Range match : matches) {
            Arrays.fill(styles, match.start(), match.end(), MATCH_STYLE);
        }
        List<Span> spans = new ArrayList<>();
        int start = 0;
        // Closes a span where the style changes. A line with one link covering characters 4 to 12
        // becomes two spans, plain then link.
        for (int i = 1; i <= line.length(); i++) {
            if (i == line.length() || !styles[i].equals(styles[start])) {
                spans.add(Span.styled(line.substring(start, i), styles[start]));
                start = i;
            }
        }
        return Toolkit.richText(Text.from(Line.from(spans)));
    }

    /** Clicking anywhere else on the line only selects it, so the picking stays usable. */
    private void openLinkAt(int x, int y) {
        for (Map.Entry<String, StyledElement<?>> line : logLines) {
            Rect area = line.getValue().renderedArea();
            if (area != null && area.contains(x, y)) {
                // The column is relative to the line's rendered area, and it is compared with link
                // positions found in the raw text.
                int column = x - area.left();
                Links.find(line.getKey()).stream()
                        .filter(link -> link.contains(column))
                        .findFirst()
                        .ifPresent(link -> openLink(link.url()));
                return;
            }
        }
    }

    private void openLink(String url) {
        try {
            // open() returns what it used to open the link, and that goes into the notification.
            notify("Opening %s with %s".formatted(url, browser.open(url)), SKY);
        } catch (IOException e) {
            notify("Cannot open the link: " + e.getMessage(), Color.RED);
        }
    }

    /** Opens the last link of the logs shown. */
    private void openLastLink() {
        String url = Links.last(shownLogs());
        if (url == null) {
            notify("No link in these logs", Color.GRAY);
        } else {
            openLink(url);
        }
    }

    private EventResult onGlobalEvent(Event event) {
        // Pastes are handled first, so text can be pasted into the apply dialog's input even
        // though every other event there is swallowed.
        if (event instanceof PasteEvent paste) {
            return onPaste(paste);
        }
        // The order of the checks below sets precedence: quit dialog, help, task details,
        // quitting, the apply dialog, clicks, then the global keys.
        if (confirmQuit) {
            // The keys go to the quit dialog.
            return EventResult.HANDLED;
        }
        if (showHelp) {
            if (event instanceof KeyEvent key) {
                // Any key closes the help and does nothing more.
                if (key.isCtrlC()) {
                    requestQuit();
                }
                showHelp = false;
            }
            return EventResult.HANDLED;
        }
        if (detailsTask != null) {
            // Keys go to the task details dialog while it is open, q and r included.
            if (event instanceof KeyEvent key && key.isCtrlC()) {
                requestQuit();
            }
            return EventResult.HANDLED;
        }
        // q is ignored while the apply dialog is open, since it can be typed into the plugins.
        // ctrl-c always asks to quit.
        if (event instanceof KeyEvent key && (key.isCtrlC() || (key.isQuit() && applyRecipe == null))) {
            requestQuit();
            return EventResult.HANDLED;
        }
        if (applyRecipe != null) {
            return onDialogEvent(event);
        }
        if (event instanceof MouseEvent mouse && mouse.isPress() && mouse.isLeftButton()) {
            return onClick(mouse);
        }
        if (event instanceof KeyEvent keyEvent) {
            // Esc undoes the innermost thing first: the prompt, the recipe filter, the plugin
            // filter, the log search, the back stack, and otherwise the actions.
            if (keyEvent.isCancel()) {
                if (PROMPT.equals(focusedId())) {
                    closePrompt();
                } else if (RECIPES.equals(focusedId()) && !filter.isEmpty()) {
                    filter = "";
                } else if (MY_PLUGINS.equals(focusedId()) && !pluginFilter.isEmpty()) {
                    pluginFilter = "";
                } else if (LOGS.equals(focusedId()) && !logSearch.isEmpty()) {
                    logSearch = "";
                } else if (!backStack.isEmpty() && BACK_PANES.contains(String.valueOf(focusedId()))) {
                    goBack();
                } else {
                    focus(ACTIONS);
                }
                return EventResult.HANDLED;
            }
            if (keyEvent.isChar('?') && !typing()) {
                showHelp = true;
                return EventResult.HANDLED;
            }
            if (keyEvent.isChar('v')) {
                toggleTextSelection();
                return EventResult.HANDLED;
            }
            boolean logsShown = showsWorkspace(actions.get(actionsTable.selected()));
            if (keyEvent.isChar('y') && logsShown) {
                copyLogs();
                return EventResult.HANDLED;
            }
            if (keyEvent.isChar('x') && logsShown) {
                clearLogs();
                return EventResult.HANDLED;
            }
            if (keyEvent.isChar('o') && (LOGS.equals(focusedId()) || TASKS.equals(focusedId()))) {
                openLastLink();
                return EventResult.HANDLED;
            }
            if (keyEvent.isChar(':')) {
                openPrompt(Prompt.COMMAND, "");
                return EventResult.HANDLED;
            }
            if (LOGS.equals(focusedId()) && !logSearch.isEmpty() && (keyEvent.isChar('n') || keyEvent.isChar('N'))) {
                jumpToMatch(keyEvent.isChar('n'));
                return EventResult.HANDLED;
            }
            if (keyEvent.isChar('/') && LOGS.equals(focusedId())) {
                openPrompt(Prompt.COMMAND, "search " + logSearch);
                return EventResult.HANDLED;
            }
            if (keyEvent.isChar('/') && MY_PLUGINS.equals(focusedId())) {
                openPrompt(Prompt.PLUGIN_FILTER, pluginFilter);
                return EventResult.HANDLED;
            }
            // "/" anywhere else switches to the recipes page and opens the filter prompt.
            // focusBeforePrompt is set to RECIPES so that closing the prompt lands on the list.
            if (keyEvent.isChar('/')) {
                actionsTable.select(actions.indexOf(Action.RECIPES));
                focusBeforePrompt = RECIPES;
                openPrompt(Prompt.FILTER, filter);
                return EventResult.HANDLED;
            }
            // Keys not used here are returned unhandled.
            return EventResult.UNHANDLED;
        }
        return EventResult.UNHANDLED;
    }

    /**
     * Pasted text goes into the focused input, its line breaks become spaces.
     */
    private EventResult onPaste(PasteEvent event) {
        TextInputState input =
                switch (focusedId() == null ? "" : focusedId()) {
                    case PLUGIN -> pluginInput;
                    case STATUS_INPUT -> statusInput;
                    case PROMPT -> promptInput;
                    case APPLY_PLUGINS -> applyPlugins;
                    default -> null;
                };
        if (input == null) {
            return EventResult.UNHANDLED;
        }
        // "a\n  b\r\nc" is inserted as "a b c", one line for the single-line input.
        input.insert(event.text().strip().replaceAll("\\s*\\R\\s*", " "));
        return EventResult.HANDLED;
    }

    /**
     * Stops capturing the mouse so a drag selects text instead of clicking, and captures it
     * again when pressed a second time.
     */
    private void toggleTextSelection() {
        try {
            if (selectingText) {
                runner().tuiRunner().backend().enableMouseCapture();
                notify("Mouse captured again", SKY);
            } else {
                runner().tuiRunner().backend().disableMouseCapture();
                notify("Select text with the mouse to copy it, press v when done", SKY);
            }
            // selectingText flips only after the backend calls and the flush succeed, so an
            // IOException leaves the flag as it was.
            runner().tuiRunner().backend().flush();
            selectingText = !selectingText;
        } catch (IOException e) {
            notify("Cannot change mouse capture: " + e.getMessage(), Color.RED);
        }
    }

    private EventResult onActionsKey(KeyEvent event) {
        // Right arrow and enter both open the page. openAction also clears the back stack.
        if (event.isRight() || event.isConfirm()) {
            openAction(actions.get(actionsTable.selected()));
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    private EventResult onRecipesKey(KeyEvent event) {
        RecipeInfo recipe = selectedRecipe();
        if (recipe == null) {
            return EventResult.UNHANDLED;
        }
        if (event.isConfirm()) {
            // Opens the dialog with the last plugins used, and dry-run on.
            openApply(recipe, lastPlugins, true);
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    private EventResult onDialogEvent(Event event) {
        if (event instanceof MouseEvent mouse && mouse.isPress() && mouse.isLeftButton()) {
            // Only clicks on the dialog's input or checkbox do anything. A click on the checkbox
            // toggles dry-run and focuses it.
            for (Map.Entry<String, StyledElement<?>> target : clickTargets) {
                Rect area = target.getValue().renderedArea();
                boolean inDialog = target.getKey().equals(APPLY_PLUGINS) || target.getKey().equals(APPLY_DRY_RUN);
                if (inDialog && area != null && area.contains(mouse.x(), mouse.y())) {
                    if (target.getKey().equals(APPLY_DRY_RUN)) {
                        applyDryRun = !applyDryRun;
                    }
                    focus(target.getKey());
                }
            }
            return EventResult.HANDLED;
        }
        if (event instanceof KeyEvent key) {
            if (key.isCancel()) {
                closeApply();
            }
            // Every key event is reported handled, and esc also closes the dialog.
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    /**
     * Tab moves from the plugins input to the dry-run checkbox.
     */
    private EventResult onApplyPluginsKey(KeyEvent event) {
        // The completion list takes its keys first. With only two fields, tab and shift-tab both
        // go to the checkbox.
        if (applyCompletion.onKey(event).isHandled()) {
            return EventResult.HANDLED;
        }
        if (event.isFocusNext() || event.isFocusPrevious()) {
            focus(APPLY_DRY_RUN);
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    private EventResult onDryRunKey(KeyEvent event) {
        // Space toggles, enter submits, and tab goes back to the plugins input.
        if (event.isChar(' ') || event.isSelect()) {
            applyDryRun = !applyDryRun;
        } else if (event.isConfirm()) {
            submitApply();
        } else if (event.isFocusNext() || event.isFocusPrevious()) {
            focus(APPLY_PLUGINS);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    private EventResult onDoctorKey(KeyEvent event) {
        if (event.isChar('r')) {
            refreshDoctor();
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    /**
     * {@code c} works whatever the selection, it only touches finished tasks.
     */
    private EventResult onTasksKey(KeyEvent event) {
        Task task = selectedTask();
        // c comes before the check for a selected task, so it also works when the queue shown is
        // empty.
        if (event.isChar('c')) {
            notify("Cleared %d finished tasks".formatted(queue.clearFinished()), Color.GREEN);
            return EventResult.HANDLED;
        }
        if (task == null) {
            return EventResult.UNHANDLED;
        }
        if (event.isConfirm()) {
            openDetails(task);
            return EventResult.HANDLED;
        }
        if (event.isChar('r')) {
            runForReal(task);
            return EventResult.HANDLED;
        }
        if (event.isChar('R')) {
            restart(task);
            return EventResult.HANDLED;
        }
        if (event.isChar('i')) {
            String plugin = plugin(task);
            if (plugin == null) {
                notify("#%d has no plugin".formatted(task.id()), Color.GRAY);
            } else {
                showStatus(plugin);
            }
            return EventResult.HANDLED;
        }
        if (event.isChar('s')) {
            // cancel() returns false for a finished task. A running task becomes CANCELLING, while
            // a queued one is skipped at once.
            if (queue.cancel(task)) {
                notify(
                        task.status() == TaskStatus.CANCELLING
                                ? "Stopping #%d, it ends once the current step is done".formatted(task.id())
                                : "Skipped #%d".formatted(task.id()),
                        Color.YELLOW);
            } else {
                notify("#%d is already finished".formatted(task.id()), Color.GRAY);
            }
            return EventResult.HANDLED;
        }
        if (event.isChar('d') || event.isDeleteForward()) {
            // remove() returns false for a task still running, which must be stopped first.
            if (queue.remove(task)) {
                notify("Deleted #%d".formatted(task.id()), Color.GREEN);
            } else {
                notify("#%d is running, press <s> to stop it first".formatted(task.id()), Color.RED);
            }
            return EventResult.HANDLED;
        }
        // K or shift-up runs the task earlier, J or shift-down runs it later. After the move, the
        // selection follows the task to its new index.
        boolean earlier = event.isChar('K') || (event.isUp() && event.hasShift());
        boolean later = event.isChar('J') || (event.isDown() && event.hasShift());
        if (earlier || later) {
            if (queue.move(task, earlier ? -1 : 1)) {
                tasksTable.select(queue.tasks().indexOf(task));
            } else {
                notify("Only queued tasks can be reordered", Color.GRAY);
            }
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    /** Always starts over, esc would bring back a page left behind a long time ago. */
    private void openAction(Action action) {
        // Opening a page from the actions starts a fresh history.
        backStack.clear();
        showAction(action);
    }

    /** Remembers the current page in {@link #backStack} when going to another one. */
    private void navigate(Action action) {
        Action current = actions.get(actionsTable.selected());
        String focused = focusedId();
        // History is only recorded when the page changes and a pane had the focus.
        if (focused != null && current != action) {
            backStack.push(new Back(current, focused));
        }
        showAction(action);
    }

    private void goBack() {
        // Callers only call this when backStack is not empty, since pop() throws on an empty
        // deque.
        Back back = backStack.pop();
        actionsTable.select(actions.indexOf(back.action()));
        focus(back.focus());
    }

    private void showAction(Action action) {
        actionsTable.select(actions.indexOf(action));
        focus(switch (action) {
            case MY_PLUGINS -> MY_PLUGINS;
            case STATUS ->
                // The input, until a plugin is looked up.
                statusInfo == null && statusLoading == null ? STATUS_INPUT : STATUS;
            case FETCH_METADATA -> PLUGIN;
            case RECIPES -> RECIPES;
            case DOCTOR -> DOCTOR;
        });
        if (action == Action.DOCTOR) {
            refreshDoctor();
        }
        // The maintained plugins load on the first visit only. r reloads them.
        if (action == Action.MY_PLUGINS && myPlugins == null) {
            loadMyPlugins();
        }
    }

    /** Runs the checks on a daemon thread, never on the render thread, one run at a time. */
    private void refreshDoctor() {
        if (doctorRunning) {
            return;
        }
        // The flag is set before the thread starts, so a second call in between returns early.
        doctorRunning = true;
        Thread.ofPlatform().daemon(true).name("doctor").start(TaskQueue.silent(() -> {
            List<DoctorCheck> checks;
            try {
                // A failure becomes a single ERROR check, so the page shows the message instead of
                // "checking…" forever.
                checks = List.copyOf(backend.doctor());
            } catch (RuntimeException e) {
                checks = List.of(
                        DoctorCheck.error("Doctor", "Checks failed", String.valueOf(e.getMessage())));
            }
            doctorCheckedAt = Instant.now();
            doctorChecks = checks;
            doctorRunning = false;
        }));
    }

    /**
     * A lookup only runs when asked for, <kbd>enter</kbd> from the plugin input or <kbd>r</kbd>.
     */
    private EventResult onStatusKey(KeyEvent event) {
        PluginStatusInfo info = statusInfo;
        // Enter and o work without a result, because the placeholder row's link is null.
        if (event.isConfirm() || event.isChar('o')) {
            String link = selectedStatusLink();
            if (link == null) {
                notify("No link on this row", Color.GRAY);
            } else {
                openLink(link);
            }
            return EventResult.HANDLED;
        }
        if (event.isChar('i')) {
            focus(STATUS_INPUT);
            return EventResult.HANDLED;
        }
        // The other keys need a looked up plugin.
        if (info == null || statusPlugin == null) {
            return EventResult.UNHANDLED;
        }
        if (event.isChar('r')) {
            loadStatus(statusPlugin);
        } else if (event.isChar('p')) {
            allPullRequests = !allPullRequests;
            // The number of rows changes, so the selection goes back to the top.
            statusTable.reset();
        } else if (event.isChar('a')) {
            pickRecipeFor(List.of(statusPlugin));
        } else if (event.isChar('f')) {
            submitFetchMetadata(statusPlugin);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    /** Enter picks the highlighted completion, or looks the plugin up. */
    private void submitStatusInput() {
        // acceptOnEnter is true when enter picked a suggestion. In that case no lookup is started.
        if (!statusCompletion.acceptOnEnter()) {
            submitStatus(statusInput.text());
        }
    }

    /** Shows the status of the first plugin of the value and clears the input. */
    private void submitStatus(String value) {
        List<String> plugins = resolvePlugins(value);
        // null means resolvePlugins has already shown an error.
        if (plugins == null) {
            return;
        }
        if (plugins.isEmpty()) {
            notify("A plugin name or path is required", Color.RED);
            return;
        }
        if (plugins.size() > 1) {
            notify(
                    "Showing the status of %s, the first of %d plugins".formatted(plugins.getFirst(), plugins.size()),
                    Color.YELLOW);
        }
        statusInput.clear();
        showStatus(plugins.getFirst());
    }

    /** From the input of the status page and from the rows of the plugins you maintain. */
    private void showStatus(String plugin) {
        // loadStatus runs first, so statusLoading is set and showAction focuses the table rather
        // than the input.
        loadStatus(plugin);
        if (actions.get(actionsTable.selected()) == Action.STATUS) {
            focus(STATUS);
        } else {
            // navigate records the current page, so esc returns there from the status page.
            navigate(Action.STATUS);
            focus(STATUS);
        }
    }

    /** Opens the recipes with the plugins ready for the apply dialog. */
    private void pickRecipeFor(List<String> plugins) {
        // lastPlugins is set, so enter on a recipe opens the apply dialog with these plugins. The
        // filter is cleared so every recipe is listed.
        lastPlugins = String.join(" ", plugins);
        filter = "";
        navigate(Action.RECIPES);
        notify(
                plugins.size() == 1
                        ? "Pick a recipe to apply to " + displayName(plugins.getFirst())
                        : "Pick a recipe to apply to %d plugins".formatted(plugins.size()),
                SKY);
    }

    /** Loads the plugins you maintain on a daemon thread, never on the render thread. */
    private void loadMyPlugins() {
        if (myPluginsLoading) {
            return;
        }
        myPluginsLoading = true;
        Thread.ofPlatform().daemon(true).name("my-plugins").start(TaskQueue.silent(() -> {
            try {
                // A failed reload keeps the previous list and only sets the error message.
                myPlugins = List.copyOf(backend.maintainedPlugins());
                myPluginsError = null;
            } catch (RuntimeException e) {
                myPluginsError = String.valueOf(e.getMessage());
            } finally {
                myPluginsLoading = false;
            }
        }));
    }

    private Element myPluginsPane() {
        // A failed load is not retried on every frame. Only r retries it.
        if (myPlugins == null && !myPluginsLoading && myPluginsError == null) {
            loadMyPlugins();
        }
        // The same live filtering as in recipesPane, with the typed prompt text winning over the
        // saved filter.
        String query = prompt == Prompt.PLUGIN_FILTER ? promptInput.text() : pluginFilter;
        List<PluginStatusInfo> all = myPlugins == null ? List.of() : sortedByScore(myPlugins);
        List<PluginStatusInfo> plugins = all.stream()
                .filter(plugin -> matchesPluginFilter(plugin, query))
                .toList();
        shownMyPlugins = plugins;
        // A plugin that is no longer listed does not stay marked.
        markedPlugins.retainAll(all.stream().map(PluginStatusInfo::name).collect(Collectors.toSet()));
        List<Row> rows = new ArrayList<>();
        if (plugins.isEmpty()) {
            // A message row when there is no plugin to show.
            String message = myPluginsLoading
                    ? "Loading your plugins and their health scores…"
                    : myPluginsError != null
                            ? myPluginsError
                            : all.isEmpty()
                                    ? "No plugin found"
                                    : "No plugin matches " + query.strip();
            rows.add(Row.from(
                    Cell.from(message).style(Style.EMPTY.fg(myPluginsError != null ? Color.YELLOW : Color.GRAY)),
                    Cell.from(""),
                    Cell.from(""),
                    Cell.from(""),
                    Cell.from(""),
                    Cell.from("")));
        }
        for (PluginStatusInfo plugin : plugins) {
            boolean marked = markedPlugins.contains(plugin.name());
            Double score = plugin.healthScore();
            rows.add(Row.from(
                    Cell.from((marked ? "● " : "  ") + plugin.name())
                            .style(Style.EMPTY.fg(marked ? ORANGE : Color.WHITE)),
                    Cell.from(score == null ? "?" : score(score))
                            .style(Style.EMPTY.fg(score == null ? Color.GRAY : scoreColor(score))),
                    Cell.from(plugin.installations() == null ? "?" : "%,d".formatted(plugin.installations()))
                            .style(Style.EMPTY.fg(Color.GRAY)),
                    Cell.from(String.join(" · ", plugin.flags())).style(Style.EMPTY.fg(Color.YELLOW)),
                    Cell.from(String.join(", ", plugin.labels())).style(Style.EMPTY.fg(SKY)),
                    Cell.from(toImprove(plugin)).style(Style.EMPTY.fg(Color.GRAY))));
        }
        String title = " My plugins · %s%s%s ".formatted(
                query.isBlank()
                        ? String.valueOf(plugins.size())
                        : "%d/%d · filter: %s".formatted(plugins.size(), all.size(), query.strip()),
                markedPlugins.isEmpty() ? "" : " · %d marked".formatted(markedPlugins.size()),
                myPluginsLoading
                        ? (myPlugins != null ? " · reloading…" : " · loading…")
                        : "");
        if (plugins.isEmpty()) {
            // The message spans the whole width, in a single column.
            return clickTarget(
                    MY_PLUGINS,
                    myPluginsTable
                            .render(
                                    title,
                                    borderColor(MY_PLUGINS),
                                    null,
                                    List.of(Row.from(rows.getFirst().cells().getFirst())),
                                    Constraint.fill())
                            .fill());
        }
        // Two extra cells for the mark, capped at 40.
        int nameWidth = Math.min(40, 2 + plugins.stream().mapToInt(plugin -> plugin.name().length()).max().orElse(10));
        return clickTarget(
                MY_PLUGINS,
                myPluginsTable
                        .render(
                                title,
                                borderColor(MY_PLUGINS),
                                new String[] {"  PLUGIN", "SCORE", "INSTALLS", "", "LABELS", "TO IMPROVE"},
                                rows,
                                Constraint.length(nameWidth),
                                Constraint.length(5),
                                Constraint.length(9),
                                Constraint.length(10),
                                Constraint.length(22),
                                Constraint.fill())
                        .fill());
    }

    /** Every space separated word has to match, and how: a word starting a label, or the name, anywhere. */
    static boolean matchesPluginFilter(PluginStatusInfo plugin, String query) {
        // "api git" matches a plugin with a label starting with "api" whose name contains "git". A
        // blank query gives one empty word, which is skipped, so everything matches.
        for (String word : query.strip().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()
                    && plugin.labels().stream()
                            .noneMatch(label -> label.toLowerCase(Locale.ROOT).startsWith(word))
                    && !plugin.name().toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Lowest scores first, unknown scores before them, ties broken by name. */
    static List<PluginStatusInfo> sortedByScore(List<PluginStatusInfo> plugins) {
        return plugins.stream()
                .sorted(Comparator.comparingDouble((PluginStatusInfo plugin) -> plugin.healthScore() == null ? -1 : plugin.healthScore())
                        .thenComparing(PluginStatusInfo::name))
                .toList();
    }

    /** The errors when there are any, else the categories below the full score. */
    static String toImprove(PluginStatusInfo plugin) {
        // Errors win, because a plugin without data has no meaningful categories.
        if (!plugin.errors().isEmpty()) {
            return "! " + String.join("; ", plugin.errors());
        }
        return plugin.categories().stream()
                .filter(category -> category.value() < 100)
                .map(PluginStatusInfo.Category::name)
                .collect(Collectors.joining(", "));
    }

    private PluginStatusInfo selectedMyPlugin() {
        List<PluginStatusInfo> plugins = shownMyPlugins;
        // Clamped like the other table lookups, since the filtered list can shrink under the
        // selection.
        return plugins.isEmpty() ? null : plugins.get(Math.min(myPluginsTable.selected(), plugins.size() - 1));
    }

    /** What <kbd>a</kbd> and <kbd>f</kbd> act on, the marked plugins win over the one under the cursor. */
    private List<String> targetPlugins() {
        if (!markedPlugins.isEmpty()) {
            // Copied in marking order, so tasks are queued in the order the plugins were marked.
            return List.copyOf(markedPlugins);
        }
        PluginStatusInfo selected = selectedMyPlugin();
        return selected == null ? List.of() : List.of(selected.name());
    }

    private EventResult onMyPluginsKey(KeyEvent event) {
        // Reloading comes before the selection check, so it also works when no plugin is shown.
        if (event.isChar('r')) {
            loadMyPlugins();
            return EventResult.HANDLED;
        }
        PluginStatusInfo selected = selectedMyPlugin();
        if (selected == null) {
            return EventResult.UNHANDLED;
        }
        if (event.isConfirm()) {
            showStatus(selected.name());
            return EventResult.HANDLED;
        }
        if (event.isChar(' ')) {
            // remove() returns false when the plugin was not marked, so the same key marks and
            // unmarks.
            if (!markedPlugins.remove(selected.name())) {
                markedPlugins.add(selected.name());
            }
            // The cursor steps to the next row, so rows can be marked one after another.
            myPluginsTable.select(myPluginsTable.selected() + 1);
            return EventResult.HANDLED;
        }
        if (event.isChar('u')) {
            markedPlugins.clear();
            return EventResult.HANDLED;
        }
        if (event.isChar('a')) {
            pickRecipeFor(targetPlugins());
            return EventResult.HANDLED;
        }
        if (event.isChar('f')) {
            // One task per plugin.
            submitFetchMetadata(String.join(" ", targetPlugins()));
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    /**
     * Looks the plugin up on a daemon thread, only the result of the newest lookup is kept.
     */
    private void loadStatus(String plugin) {
        int generation = ++statusGeneration;
        statusPlugin = plugin;
        statusLoading = displayName(plugin);
        // A result for the same plugin stays shown while it refreshes.
        if (statusInfo != null && !statusInfo.name().equals(displayName(plugin))) {
            // Keeping the result of another plugin while this one loads would look like this one's.
            statusInfo = null;
        }
        statusTable.reset();
        Thread.ofPlatform().daemon(true).name("status").start(TaskQueue.silent(() -> {
            PluginStatusInfo info;
            try {
                info = backend.status(plugin);
            } catch (RuntimeException e) {
                // A failure becomes a result holding only the error, so the page shows it as a
                // "Not available" row.
                info = new PluginStatusInfo(
                        displayName(plugin),
                        null,
                        null,
                        null,
                        null,
                        null,
                        List.of(),
                        List.of(),
                        List.of(),
                        List.of(String.valueOf(e.getMessage())),
                        List.of());
            }
            // Lookups started later have bumped the counter, so this result is dropped.
            if (generation == statusGeneration) {
                statusInfo = info;
                statusLoading = null;
            }
        }));
    }

    /**
     * Opens the "apply a recipe" dialog with the plugins filled in.
     */
    private void openApply(RecipeInfo recipe, String plugins, boolean dryRun) {
        applyRecipe = recipe;
        applyDryRun = dryRun;
        applyPlugins.setText(plugins);
        // The cursor goes to the end, so more plugins can be typed after the prefilled ones.
        applyPlugins.moveCursorToEnd();
        focusBeforeDialog = focusedId();
        focus(APPLY_PLUGINS);
    }

    private void closeApply() {
        applyRecipe = null;
        // Falls back to the recipes, where the dialog is normally opened.
        focus(focusBeforeDialog == null ? RECIPES : focusBeforeDialog);
        focusBeforeDialog = null;
    }

    private void submitApply() {
        // The first enter on a highlighted suggestion only completes the path.
        if (applyCompletion.acceptOnEnter()) {
            return;
        }
        List<String> plugins = resolvePlugins(applyPlugins.text());
        if (plugins == null) {
            return;
        }
        if (plugins.isEmpty()) {
            notify("At least one plugin name or path is required", Color.RED);
            return;
        }
        // The raw text is kept, not the resolved names, so @ paths are offered again as typed.
        lastPlugins = applyPlugins.text().strip();
        // The recipe and the mode are copied before closeApply clears applyRecipe.
        RecipeInfo recipe = applyRecipe;
        boolean dryRun = applyDryRun;
        closeApply();
        queueRecipe(recipe.name(), plugins, dryRun);
        focus(TASKS);
    }

    /**
     * The spec of a recipe dry-run that succeeded, {@code null} for any other task.
     */
    private TaskSpec succeededDryRun(Task task) {
        TaskSpec run = recipeRun(task);
        return run != null && run.dryRun() && task.status() == TaskStatus.SUCCEEDED ? run : null;
    }

    private void runForReal(Task task) {
        TaskSpec dryRun = succeededDryRun(task);
        if (dryRun == null) {
            notify("Only a successful dry-run can be run for real", Color.GRAY);
            return;
        }
        // A recipe no longer in the list still opens the dialog, with an empty description.
        RecipeInfo recipe = recipes().stream()
                .filter(candidate -> candidate.name().equals(dryRun.recipe()))
                .findFirst()
                .orElse(new RecipeInfo(dryRun.recipe(), ""));
        // Every plugin of the batch whose dry-run succeeded.
        String plugins = queue.tasks().stream()
                .filter(other -> {
                    TaskSpec run = succeededDryRun(other);
                    return run != null && run.batch() == dryRun.batch();
                })
                .map(other -> other.spec().plugin())
                .distinct()
                .collect(Collectors.joining(" "));
        openApply(recipe, plugins, false);
    }

    /** Queues the finished task again and selects the new one. */
    private void restart(Task task) {
        // restart() returns empty when the task is not finished.
        queue.restart(task)
                .ifPresentOrElse(
                        again -> {
                            selectBatch(again);
                            focus(TASKS);
                            notify("Queued #%d %s".formatted(again.id(), again.name()), SKY);
                        },
                        () -> notify("#%d is not finished, only finished tasks can be restarted".formatted(task.id()), Color.GRAY));
    }

    private void openPrompt(Prompt kind, String text) {
        // A prompt opening on top of another prompt must keep where the previous one opened
        // from, so closing does not land on an already closed one.
        if (prompt == Prompt.NONE && focusBeforePrompt == null) {
            focusBeforePrompt = focusedId();
        }
        // Every prompt kind uses the same input, refilled with the given text.
        prompt = kind;
        promptInput.setText(text);
        promptInput.moveCursorToEnd();
        focus(PROMPT);
    }

    private void closePrompt() {
        prompt = Prompt.NONE;
        // When the prompt had been opened from itself, or from no pane, the focus goes to the
        // actions.
        focus(focusBeforePrompt == null || focusBeforePrompt.equals(PROMPT) ? ACTIONS : focusBeforePrompt);
        focusBeforePrompt = null;
    }

    private void submitPrompt() {
        // The first Enter only fills in the highlighted command.
        if (prompt == Prompt.COMMAND && promptCompletion.acceptOnEnter(true)) {
            return;
        }
        // The kind is saved first, because closePrompt resets prompt to NONE.
        String value = promptInput.text().strip();
        Prompt kind = prompt;
        closePrompt();
        switch (kind) {
            case FILTER -> {
                filter = value;
                // The filter changed the rows, so the selection goes back to the first one.
                recipesTable.select(0);
                focus(RECIPES);
            }
            case PLUGIN_FILTER -> {
                pluginFilter = value;
                myPluginsTable.select(0);
                focus(MY_PLUGINS);
            }
            default -> runCommand(value);
        }
    }

    private void runCommand(String line) {
        if (line.isEmpty()) {
            return;
        }
        // The first word is the command and the rest is its argument. "dry-run a b" gives
        // "dry-run" and "a b".
        String[] parts = line.split("\\s+", 2);
        String command = parts[0];
        String argument = parts.length > 1 ? parts[1].strip() : "";
        switch (command) {
            case "q", "quit", "exit" -> requestQuit();
            case "t", "tasks" -> focus(TASKS);
            case "l", "logs" -> focus(LOGS);
            case "s", "search" -> searchLogs(argument);
            case "a", "actions" -> focus(ACTIONS);
            case "clear" -> {
                // "clear logs" empties the logs shown. "clear" with any other argument clears the
                // finished tasks.
                if (argument.equals(LOGS)) {
                    clearLogs();
                } else {
                    notify("Cleared %d finished tasks".formatted(queue.clearFinished()), Color.GREEN);
                }
            }
            case "dry-run", "dr", "run" -> {
                // dry-run and dr keep dry-run on. Only run opens the dialog for a real run.
                if (!openRecipeCommand(argument, !command.equals("run"))) {
                    String recipe = argument.split("\\s+", 2)[0];
                    notify(
                            recipe.isEmpty()
                                    ? "Usage: %s <recipe> [plugins]".formatted(command)
                                    : "Unknown recipe: " + recipe,
                            Color.RED);
                }
            }
            // Any other word is looked up as an action, such as "status git" or "my-plugins api".
            default ->
                Action.fromCommand(command)
                        .ifPresentOrElse(
                                action -> {
                                    openAction(action);
                                    if (action == Action.MY_PLUGINS) {
                                        // An empty argument clears the plugin filter.
                                        pluginFilter = argument;
                                        myPluginsTable.select(0);
                                    } else if (action == Action.STATUS && !argument.isEmpty()) {
                                        submitStatus(argument);
                                    } else if (action == Action.FETCH_METADATA && !argument.isEmpty()) {
                                        submitFetchMetadata(argument);
                                        focus(TASKS);
                                    } else if (action == Action.RECIPES && !openRecipeCommand(argument, true)) {
                                        filter = argument;
                                        recipesTable.select(0);
                                    }
                                },
                                () -> notify("Unknown command: " + command, Color.RED));
        }
    }

    /**
     * Opens the apply dialog on the first word being a recipe, with the plugins after it (or
     * {@link #lastPlugins} when there are none), keeping dry-run on unless {@code dryRun} says to
     * go live.
     */
    private boolean openRecipeCommand(String argument, boolean dryRun) {
        // The first word is matched against recipe names, ignoring case. An empty argument matches
        // nothing, so this returns false.
        String[] recipeAndPlugins = argument.strip().split("\\s+", 2);
        Optional<RecipeInfo> recipe = recipes().stream()
                .filter(candidate -> candidate.name().equalsIgnoreCase(recipeAndPlugins[0]))
                .findFirst();
        recipe.ifPresent(found ->
                openApply(found, recipeAndPlugins.length > 1 ? recipeAndPlugins[1] : lastPlugins, dryRun));
        return recipe.isPresent();
    }

    /** Enter picks the highlighted completion, or queues the fetch-metadata tasks. */
    private void submitPluginInput() {
        if (!pluginCompletion.acceptOnEnter()) {
            submitFetchMetadata(pluginInput.text());
        }
    }

    /** One fetch-metadata task per plugin of the value. */
    private void submitFetchMetadata(String value) {
        List<String> plugins = resolvePlugins(value);
        if (plugins == null) {
            return;
        }
        if (plugins.isEmpty()) {
            notify("A plugin name or path is required", Color.RED);
            return;
        }
        // The fetch-metadata input is cleared even when the request came from another page.
        pluginInput.clear();
        Task first = null;
        Task last = null;
        for (String plugin : plugins) {
            TaskSpec spec = TaskSpec.fetchMetadata(plugin);
            last = queue.submit(Action.FETCH_METADATA.label() + " " + displayName(plugin), spec, backend.work(spec));
            first = first == null ? last : first;
        }
        // The selection moves to the first new task, whose logs then show.
        selectBatch(first);
        notify(
                plugins.size() == 1
                        ? "Queued #%d %s".formatted(last.id(), last.name())
                        : "Queued %d fetch-metadata tasks".formatted(plugins.size()),
                SKY);
    }

    /**
     * Splits the text on spaces and commas, resolves {@code @} paths and expands each value
     * through the backend. {@code null} once an error was shown.
     */
    private List<String> resolvePlugins(String text) {
        List<String> plugins = new ArrayList<>();
        // Commas and spaces both separate values, so "a, b" and "a b" are the same.
        for (String value : text.split("[\\s,]+")) {
            if (!value.isBlank()) {
                // An @ value is resolved through the completer, relative to the current directory.
                String plugin = value.charAt(0) == '@' ? completer.resolve(value.substring(1)).toString() : value;
                try {
                    plugins.addAll(backend.expandPlugins(plugin));
                } catch (IllegalArgumentException e) {
                    notify(e.getMessage(), Color.RED);
                    return null;
                }
            }
        }
        // Repeated names are dropped after expansion, keeping the first occurrence.
        return plugins.stream().distinct().toList();
    }

    /**
     * One task per plugin, all in a new batch.
     */
    private void queueRecipe(String recipe, List<String> plugins, boolean dryRun) {
        String mode = dryRun ? "dry-run" : "run";
        // Every call gets a new batch number, which runForReal later uses to find the dry-runs
        // queued together.
        int batch = ++batches;
        Task first = null;
        for (String plugin : plugins) {
            TaskSpec spec = TaskSpec.recipe(recipe, plugin, dryRun, batch);
            // Names look like "dry-run <recipe> <plugin>", using the short display name of a path.
            Task task = queue.submit("%s %s %s".formatted(mode, recipe, displayName(plugin)), spec, backend.work(spec));
            first = first == null ? task : first;
        }
        selectBatch(first);
        notify(
                "Queued %d %s task%s for %s".formatted(plugins.size(), mode, plugins.size() > 1 ? "s" : "", recipe),
                dryRun ? SKY : ORANGE);
    }

    private void selectBatch(Task first) {
        tasksTable.selectAdded(queue.tasks().indexOf(first));
    }

    /** Loaded from the backend on first use. */
    private List<RecipeInfo> recipes() {
        // Loaded from the backend once and kept for the whole session.
        if (recipes == null) {
            recipes = backend.recipes();
        }
        return recipes;
    }

    private RecipeInfo selectedRecipe() {
        return shownRecipes.isEmpty() ? null : shownRecipes.get(Math.min(recipesTable.selected(), shownRecipes.size() - 1));
    }

    /** Announces the tasks that finished since the last frame. */
    private void notifyFinishedTasks() {
        List<Task> tasks = queue.tasks();
        // Removed tasks are forgotten, so the map does not grow with deleted tasks.
        lastStatus.keySet().retainAll(tasks);
        for (Task task : tasks) {
            TaskStatus status = task.status();
            TaskStatus previous = lastStatus.put(task, status);
            // A task that ends straight from the queue, without starting, is not announced.
            if (previous != status && status.isDone() && task.hasStarted()) {
                notify("#%d %s: %s".formatted(task.id(), task.name(), statusLabel(task)), statusColor(status));
            }
        }
    }

    private void notify(String message, Color color) {
        // Only one notification shows at a time, and the newest replaces the last.
        flash = message;
        flashColor = color;
        flashUntil = Instant.now().plus(FLASH_DURATION);
    }

    private static String plugin(Task task) {
        return task != null && task.spec() != null ? task.spec().plugin() : null;
    }

    private static TaskSpec recipeRun(Task task) {
        return task != null && task.spec() != null && task.spec().isRecipe() ? task.spec() : null;
    }

    private Task selectedTask() {
        List<Task> tasks = queue.tasks();
        // Clamped so a selection left beyond the end after deletions still picks the last task.
        return tasks.isEmpty() ? null : tasks.get(Math.min(tasksTable.selected(), tasks.size() - 1));
    }

    private String focusedId() {
        return runner().focusManager().focusedId();
    }

    private EventResult onClick(MouseEvent event) {
        // The first target in build order that contains the point wins. Buttons are added before
        // the panel around them, so they take the click.
        for (Map.Entry<String, StyledElement<?>> target : clickTargets) {
            Rect area = target.getValue().renderedArea();
            if (area == null || !area.contains(event.x(), event.y())) {
                continue;
            }
            if (target.getKey().equals(COPY_LOGS)) {
                copyLogs();
            } else if (target.getKey().equals(CLEAR_LOGS)) {
                clearLogs();
            } else if (target.getKey().equals(TASKS_STRIP)) {
                focus(TASKS);
            } else {
                focus(target.getKey());
                // A click in the logs focuses them and can also open a link under the pointer.
                if (target.getKey().equals(LOGS)) {
                    openLinkAt(event.x(), event.y());
                }
                for (TableView table :
                        List.of(actionsTable, recipesTable, tasksTable, doctorTable, statusTable, myPluginsTable)) {
                    if (table.id().equals(target.getKey())) {
                        // The table is given the row of the click, so a click selects a row as
                        // well as focusing the pane.
                        table.click(event.y());
                    }
                }
            }
            break;
        }
        return EventResult.HANDLED;
    }

    private <T extends StyledElement<?>> T clickTarget(String id, T element) {
        // Returns the element unchanged, so registration fits inside the builder expressions.
        clickTargets.add(Map.entry(id, element));
        return element;
    }

    private void focus(String id) {
        runner().focusManager().setFocus(id);
    }

    private Color borderColor(String id) {
        return id.equals(focusedId()) ? ACCENT : Color.DARK_GRAY;
    }

    /** {@code /tmp/plugins/cas-plugin} becomes {@code cas-plugin}, the full path is not worth the width. */
    static String displayName(String plugin) {
        // Trailing slashes of either kind are removed, then everything up to the last separator.
        // "plugins\\git\\" gives "git", and a plain name stays as it is.
        String trimmed = plugin.replaceAll("[/\\\\]+$", "");
        return trimmed.substring(Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\')) + 1);
    }

    private static String escape(String value) {
        return value == null ? "?" : value.replace("[", "[[").replace("]", "]]");
    }
}
