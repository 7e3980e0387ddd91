/*
 * Runs DefaultModernizerBackend against real git and Maven processes and a local HTTP service.
 * startServices runs once for the class. It builds a git project with an unused import and clones
 * it bare under data/git/jenkinsci. It writes update-center, scores and pulls JSON that name that
 * clone as the scm, then starts ServicesStub on a free port over the data folder. Every test
 * shares that data and the static services URL and builds its backend through backend(), whose log
 * lines go to the logs list of the test instance. Tests that edit shared data files put them back
 * in finally blocks.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jenkins.tools.pluginmodernizer.tui.task.TaskSpec;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The backend, with git, Maven and the services stand-in as the console uses them. */
class BackendTest {

    /**
     * The recipe tests expect it to drop the unused java.util.Map import of Hello.java.
     */
    private static final String RECIPE = "io.jenkins.tools.pluginmodernizer.RemoveUnusedImports";

    /**
     * A dry run with it is expected to leave .github/dependabot.yml as an untracked file.
     */
    private static final String ADD_DEPENDABOT = "io.jenkins.tools.pluginmodernizer.AddDependabot";

    /**
     * Static, so one folder is created before startServices and shared by every test of the class.
     */
    @TempDir
    static Path data;

    /**
     * Base URL of the local service, set in startServices. The update-center and health URLs are
     * built from it.
     */
    private static String services;

    /**
     * Thread-safe because some tests read it while the backend runs on another thread.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();

    /** A plain Maven project under git, with an unused import. */
    static Path project(Path folder, String artifactId) throws Exception {
        // Hello.java imports List and Map but uses only List, so the recipe has something to
        // remove. The tests read back the pom's jenkins.version and compiler release through the
        // metadata.
        Files.createDirectories(folder.resolve("src/main/java/demo"));
        Files.writeString(folder.resolve("pom.xml"), """
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                  <modelVersion>4.0.0</modelVersion>
                  <groupId>demo</groupId>
                  <artifactId>%s</artifactId>
                  <version>1.0</version>
                  <properties><jenkins.version>2.479.3</jenkins.version><maven.compiler.release>17</maven.compiler.release></properties>
                  <build><plugins><plugin><artifactId>maven-compiler-plugin</artifactId><version>3.13.0</version></plugin></plugins></build>
                </project>
                """.formatted(artifactId));
        Files.writeString(folder.resolve("src/main/java/demo/Hello.java"),
                "package demo;\n\nimport java.util.List;\nimport java.util.Map;\n\npublic class Hello {\n    List<String> names;\n}\n");
        // Keeps target/ out of git. One test removes the file to check that target/ still stays
        // out of the pushed branch.
        Files.writeString(folder.resolve(".gitignore"), "target/\n");
        // Makes hasJenkinsfile true in the metadata.
        Files.writeString(folder.resolve("Jenkinsfile"), "buildPlugin()\n");
        // -b main fixes the branch name whatever git's default is.
        git(folder, "init", "-q", "-b", "main");
        git(folder, "add", "-A");
        // Gives the identity on the command line so the commit works without any global git
        // configuration.
        git(folder, "-c", "user.name=dev", "-c", "user.email=dev@example.test", "commit", "-qm", "init");
        return folder;
    }

    /**
     * Runs git in the folder with its output inherited, and fails the test with the command as the
     * message on any non-zero exit.
     */
    static void git(Path folder, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).directory(folder.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }

    @BeforeAll
    static void startServices() throws Exception {
        Path source = project(data.resolve("src/demo-plugin"), "demo-plugin");
        Files.createDirectories(data.resolve("git/jenkinsci"));
        // The bare clone acts as the upstream repository, and its file URI becomes the scm of
        // demo-plugin.
        git(data, "clone", "-q", "--bare", source.toString(), data.resolve("git/jenkinsci/demo-plugin.git").toString());
        String scm = data.resolve("git/jenkinsci/demo-plugin.git").toUri().toString();
        // demo-plugin carries popularity 1500, the adopt-this-plugin label and a deprecation,
        // which status turns into its installations and flags. other-plugin has another developer,
        // so maintainedPlugins for the stub's login returns only demo-plugin.
        Files.writeString(data.resolve("update-center.json"), """
                {"plugins": {
                  "demo-plugin": {"version": "1.2", "popularity": 1500, "scm": "%s", "labels": ["api-plugin", "adopt-this-plugin"],
                                  "developers": [{"developerId": "octocat"}]},
                  "other-plugin": {"version": "2.0", "scm": "https://github.com/jenkinsci/other-plugin", "developers": [{"developerId": "someone"}]}},
                 "deprecations": {"demo-plugin": {"url": "https://example.test"}}}
                """.formatted(scm));
        // The repository category scores 20. The status test expects its reason to join only the
        // reasons of components below their max, giving "No dependabot; Old parent".
        Files.writeString(data.resolve("scores.json"), """
                {"plugins": {"demo-plugin": {"value": 60, "details": {
                  "security": {"value": 100, "components": [{"value": 100, "max": 100, "reasons": ["fine"]}]},
                  "repository": {"value": 20, "components": [{"value": 0, "max": 100, "reasons": ["No dependabot"]},
                                                             {"value": 40, "max": 100, "reasons": ["Old parent"]},
                                                             {"value": 100, "max": 100, "reasons": ["Has a Jenkinsfile"]}]}}}}}
                """);
        // One open draft pull request, #4, by bot. The run-for-real test expects the next one
        // opened to be #5.
        Files.writeString(data.resolve("pulls.json"), """
                [{"number": 4, "state": "open", "title": "Bump junit", "draft": true, "created_at": "2020-01-01T00:00:00Z",
                  "html_url": "https://example.test/pull/4", "user": {"login": "bot"}, "head": {"ref": "bump"},
                  "base": {"ref": "main", "repo": {"full_name": "jenkinsci/demo-plugin"}}}]
                """);
        int port;
        // Port 0 lets the system pick a free port. The socket is closed so the stub can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Arguments are the port, the folder it serves from and the login it answers for.
        stubs.services.ServicesStub.main(new String[] {String.valueOf(port), data.toString(), "octocat"});
        services = "http://127.0.0.1:" + port;
    }

    /**
     * The third setting is the GitHub address, since statusJoins... replaces it with an
     * unreachable one to get a GitHub error.
     */
    private DefaultModernizerBackend backend(Path cache, String token) {
        return new DefaultModernizerBackend(
                new DefaultModernizerBackend.Settings(cache, token, services, services + "/update-center.json", services, false), logs::add);
    }

    @Test
    void expandPluginsTakesNamesFoldersAndFiles(@TempDir Path dir) throws Exception {
        DefaultModernizerBackend backend = backend(dir.resolve("cache"), null);
        Path one = project(dir.resolve("plugins/b-plugin"), "b-plugin");
        Files.createDirectories(dir.resolve("plugins/a-plugin"));
        Files.writeString(dir.resolve("plugins/a-plugin/pom.xml"), "<project/>");
        Files.createDirectories(dir.resolve("plugins/docs"));
        // The list file mixes a blank line, a comment and padded names, and only the trimmed names
        // are expected back.
        Files.writeString(dir.resolve("list.txt"), "git\n\n  # a comment\n  matrix-auth \n");
        assertEquals(List.of("git"), backend.expandPlugins("git"));
        assertEquals(List.of(one.toString()), backend.expandPlugins(one.toString()));
        // A folder expands to its subfolders that hold a pom.xml, in name order: docs has none and
        // is left out, and a-plugin comes before b-plugin although b-plugin was created first.
        assertEquals(List.of(dir.resolve("plugins/a-plugin").toString(), one.toString()), backend.expandPlugins(dir + "/plugins"));
        assertEquals(List.of("git", "matrix-auth"), backend.expandPlugins(dir + "/list.txt"));
        // A path that does not exist is refused, not taken as a plugin name, and the message names
        // it.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> backend.expandPlugins(dir + "/missing-folder"));
        assertTrue(missing.getMessage().contains("missing-folder"));
    }

    @Test
    void fetchMetadataOfAPathWritesItBesideTheSources(@TempDir Path dir) throws Exception {
        Path plugin = project(dir.resolve("my-plugin"), "my-plugin");
        // work returns a callable, and call runs the task on this thread.
        assertTrue(backend(dir.resolve("cache"), null).work(TaskSpec.fetchMetadata(plugin.toString())).call());
        // The metadata lands beside the plugin folder as <folder>-metadata.json, not in the cache.
        JsonNode metadata = new ObjectMapper().readTree(dir.resolve("my-plugin-metadata.json").toFile());
        assertEquals("my-plugin", metadata.path("artifactId").asText());
        assertEquals("2.479.3", metadata.path("jenkinsVersion").asText());
        assertEquals("17", metadata.path("javaRelease").asText());
        assertTrue(metadata.path("hasJenkinsfile").asBoolean());
        assertFalse(metadata.path("hasDependabot").asBoolean());
    }

    @Test
    void fetchMetadataOfANameClonesThenUpdates(@TempDir Path dir) throws Exception {
        // The cache is dir itself, so clones go under dir/sources.
        DefaultModernizerBackend backend = backend(dir, null);
        assertTrue(backend.fetchMetadata("demo-plugin"));
        assertTrue(Files.isRegularFile(dir.resolve("sources/demo-plugin-metadata.json")));
        // Overwrites the pom of the clone. The second fetch must still succeed and must log a git
        // fetch, so the existing clone is reused.
        Files.writeString(dir.resolve("sources/demo-plugin/pom.xml"), "broken");
        assertTrue(backend.fetchMetadata("demo-plugin"));
        assertTrue(logs.stream().anyMatch(line -> line.startsWith("$ git fetch")));
        // An unknown name makes fetchMetadata throw, while status further down reports the same
        // case in its errors.
        IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> backend.fetchMetadata("unknown-plugin"));
        assertTrue(unknown.getMessage().contains("not in the update center"));
        // A cache folder set relative to the working directory.
        String relative = Path.of("").toAbsolutePath().relativize(dir.resolve("relative")).toString();
        DefaultModernizerBackend fromEnvironment = new DefaultModernizerBackend(DefaultModernizerBackend.Settings.fromEnvironment(
                Map.of("MODERNIZER_CACHE", relative, "UPDATE_CENTER_URL", services + "/update-center.json")), logs::add);
        assertTrue(fromEnvironment.fetchMetadata("demo-plugin"));
        assertTrue(Files.isRegularFile(dir.resolve("relative/sources/demo-plugin-metadata.json")));
    }

    @Test
    void aCloneStoppedMidwayIsMadeAgain(@TempDir Path dir) throws Exception {
        // An object of the repository that blocks whoever reads it holds the clone midway.
        Path object;
        // Picks a loose object of the upstream: loose objects sit in folders with two-character
        // names.
        try (var files = Files.walk(data.resolve("git/jenkinsci/demo-plugin.git/objects"))) {
            object = files.filter(file -> Files.isRegularFile(file) && file.getParent().getFileName().toString().length() == 2)
                    .findFirst()
                    .orElseThrow();
        }
        Path kept = dir.resolve("object");
        // The real object is moved away and a FIFO takes its place. Reading a FIFO with no writer
        // blocks, so the clone hangs until it is interrupted. mkfifo needs a Unix-like system.
        Files.move(object, kept);
        DefaultModernizerBackend backend = backend(dir.resolve("cache"), null);
        try {
            assertEquals(0, new ProcessBuilder("mkfifo", object.toString()).start().waitFor());
            FutureTask<Boolean> clone = new FutureTask<>(() -> backend.fetchMetadata("demo-plugin"));
            Thread thread = new Thread(clone);
            thread.start();
            // Gives the clone time to reach the FIFO, then interrupts it. The fetch must end with
            // an exception.
            Thread.sleep(1500);
            thread.interrupt();
            assertThrows(ExecutionException.class, clone::get);
        } finally {
            // Removes the FIFO and puts the object back so later tests see an intact repository.
            Files.deleteIfExists(object);
            Files.move(kept, object);
        }
        // The half-made clone left in the cache must not stop the next fetch. On failure, the
        // message is the whole log.
        assertTrue(backend.fetchMetadata("demo-plugin"), String.join("\n", logs));
    }

    @Test
    void doctorChecksSettingsToolsAndJdks(@TempDir Path dir) {
        // A null token gives the token warning. The git and Maven checks expect both tools on the
        // machine running the tests.
        List<DoctorCheck> checks = backend(dir, null).doctor();
        assertEquals(DoctorCheck.Level.WARNING, checks.stream().filter(c -> c.name().equals("GitHub token")).findFirst().orElseThrow().level());
        assertTrue(checks.stream().anyMatch(c -> c.name().equals("git") && c.level() == DoctorCheck.Level.OK && c.value().startsWith("git version")));
        assertTrue(checks.stream().anyMatch(c -> c.name().equals("Maven") && c.level() == DoctorCheck.Level.OK));
        assertTrue(checks.stream().anyMatch(c -> c.section().equals("JDKs") && c.value().endsWith("(running)")));
    }

    @Test
    void statusJoinsUpdateCenterHealthAndPullRequests(@TempDir Path dir) {
        PluginStatusInfo status = backend(dir, "token").status("demo-plugin");
        assertEquals("1.2", status.version());
        assertEquals(1500, status.installations());
        assertEquals(60.0, status.healthScore());
        assertEquals(services + "/scores/demo-plugin", status.healthUrl());
        assertEquals(List.of("deprecated", "up for adoption"), status.flags());
        // Index 1 is repository because categories follow the order of scores.json.
        PluginStatusInfo.Category repository = status.categories().get(1);
        assertEquals("No dependabot; Old parent", repository.reason());
        PluginStatusInfo.PullRequest pull = status.pullRequests().getFirst();
        // Pull #4 from pulls.json: by bot, a draft, and not from the modernizer.
        assertEquals(List.of(4, "bot", true, false), List.of(pull.number(), pull.author(), pull.draft(), pull.fromModernizer()));
        assertTrue(status.errors().isEmpty());

        // Port 1 has nothing listening. status still returns the update-center and health data and
        // collects exactly one GitHub error instead of throwing.
        DefaultModernizerBackend noGitHub = new DefaultModernizerBackend(
                new DefaultModernizerBackend.Settings(dir, null, "http://127.0.0.1:1", services + "/update-center.json", services, false), logs::add);
        PluginStatusInfo partial = noGitHub.status("demo-plugin");
        assertEquals(60.0, partial.healthScore());
        assertEquals(1, partial.errors().size());
        assertTrue(partial.errors().getFirst().startsWith("GitHub: "), partial.errors().toString());
        assertTrue(backend(dir, null).status("nothing").errors().getFirst().contains("not in the update center"));
    }

    @Test
    void maintainedPluginsNeedATokenAndFollowTheLogin(@TempDir Path dir) throws Exception {
        // Without a token the list is refused, with a message naming GH_TOKEN.
        IllegalStateException noToken = assertThrows(IllegalStateException.class, () -> backend(dir, null).maintainedPlugins());
        assertTrue(noToken.getMessage().contains("GH_TOKEN"));
        DefaultModernizerBackend backend = backend(dir, "token");
        List<PluginStatusInfo> mine = backend.maintainedPlugins();
        assertEquals(List.of("demo-plugin"), mine.stream().map(PluginStatusInfo::name).toList());
        assertEquals(List.of("api-plugin", "adopt-this-plugin"), mine.getFirst().labels());
        // Entries of this list come without pull requests, although pulls.json holds one.
        assertTrue(mine.getFirst().pullRequests().isEmpty());
        Path scores = data.resolve("scores.json");
        String before = Files.readString(scores);
        try {
            // Raises the score in the shared file. The second call must see 65, so the scores are
            // read again on each call. finally restores the file for the other tests.
            Files.writeString(scores, before.replace("\"value\": 60", "\"value\": 65"));
            assertEquals(65.0, backend.maintainedPlugins().getFirst().healthScore());
        } finally {
            Files.writeString(scores, before);
        }
    }

    @Test
    void dryRunChangesTheSourcesAndRunForRealOpensAPullRequest(@TempDir Path dir) throws Exception {
        Path plugin = project(dir.resolve("local-plugin"), "local-plugin");
        // Nothing keeps Maven's output folder of this one out of git.
        git(plugin, "rm", "-q", ".gitignore");
        git(plugin, "-c", "user.name=dev", "-c", "user.email=dev@example.test", "commit", "-qm", "no ignore");
        DefaultModernizerBackend backend = backend(dir.resolve("cache"), "token");
        // A dry run on a local path changes the sources in place and logs each changed file as a
        // short git status line.
        assertTrue(backend.applyRecipe(RECIPE, plugin.toString(), true), String.join("\n", logs));
        assertFalse(Files.readString(plugin.resolve("src/main/java/demo/Hello.java")).contains("java.util.Map"));
        assertTrue(logs.contains("   M src/main/java/demo/Hello.java"), String.join("\n", logs));

        // A dry run by name works in the cached clone, where the new dependabot file shows as
        // untracked.
        assertTrue(backend.applyRecipe(ADD_DEPENDABOT, "demo-plugin", true), String.join("\n", logs));
        assertTrue(logs.contains("  ?? .github/dependabot.yml"), String.join("\n", logs));
        // Cleared so the next assertions see only the real run.
        logs.clear();
        assertTrue(backend.applyRecipe(RECIPE, "demo-plugin", false), String.join("\n", logs));
        // The dependabot file left by the earlier dry run must not show up in the real run.
        assertFalse(logs.contains("  ?? .github/dependabot.yml"), String.join("\n", logs));
        String branch = DefaultModernizerBackend.BRANCH_PREFIX + RECIPE;
        Path fork = data.resolve("git/octocat/demo-plugin.git");
        // The branch named by BRANCH_PREFIX plus the recipe must exist in the login's fork.
        // rev-parse fails, and git() with it, otherwise.
        git(fork, "rev-parse", "--verify", "-q", branch);
        assertTrue(logs.stream().anyMatch(line -> line.matches("Opened pull request #5: .*/jenkinsci/demo-plugin/pull/5")));
        // The new pull request comes last, by the login, marked as from the modernizer.
        PluginStatusInfo.PullRequest pull = backend.status("demo-plugin").pullRequests().getLast();
        assertEquals(List.of(5, "octocat", true), List.of(pull.number(), pull.author(), pull.fromModernizer()));

        // With the upstream as origin, a real run on a local path can push and open a pull request
        // too.
        git(plugin, "remote", "add", "origin", data.resolve("git/jenkinsci/demo-plugin.git").toUri().toString());
        assertTrue(backend.applyRecipe(RECIPE, plugin.toString(), false), String.join("\n", logs));
        Process tree = new ProcessBuilder("git", "ls-tree", "-r", "--name-only", branch).directory(fork.toFile()).start();
        String files = new String(tree.getInputStream().readAllBytes());
        // The pushed branch must hold the sources but not target/, even with no .gitignore in this
        // project.
        assertTrue(files.contains("src/main/java/demo/Hello.java") && !files.contains("target/"), files);
    }

    @Test
    void stoppingADryRunStopsMaven(@TempDir Path dir) throws Exception {
        Path plugin = project(dir.resolve("slow-plugin"), "slow-plugin");
        DefaultModernizerBackend backend = backend(dir.resolve("cache"), null);
        FutureTask<Boolean> run = new FutureTask<>(() -> backend.applyRecipe(RECIPE, plugin.toString(), true));
        Thread thread = new Thread(run);
        thread.start();
        // Waits until Maven has started, then lets it run a while before interrupting.
        while (logs.stream().noneMatch(line -> line.startsWith("$ mvn"))) {
            Thread.sleep(50);
        }
        Thread.sleep(1500);
        thread.interrupt();
        ExecutionException stopped = assertThrows(ExecutionException.class, run::get);
        // The interruption surfaces as the cause of the failed run.
        assertInstanceOf(InterruptedException.class, stopped.getCause());
        Thread.sleep(500);
        // Half a second later, no live child process of the test JVM may remain, so stopping the
        // run must also stop Maven.
        assertEquals(0, ProcessHandle.current().descendants().filter(ProcessHandle::isAlive).count());
    }
}
