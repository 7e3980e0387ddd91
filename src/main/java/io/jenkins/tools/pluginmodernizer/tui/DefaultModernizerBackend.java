/*
 * The modernizer behind the console. Recipes come from the catalog shipped in the resources; the
 * sources of a plugin named by its name are cloned from the repository the update center gives,
 * those of a path are the folder itself. Recipes run through OpenRewrite's Maven plugin in a
 * subprocess; a run for real then commits on a branch of its own, forks the repository, pushes
 * and opens a pull request through the GitHub API. Status and my plugins read the update center,
 * the health scores and GitHub. Every URL is a setting, every log line and every line a
 * subprocess prints goes to the sink handed in, and an interrupt stops the running subprocess.
 */
package io.jenkins.tools.pluginmodernizer.tui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The backend the console runs on.
 */
public final class DefaultModernizerBackend implements ModernizerBackend {

    /** The branches this backend pushes start with this. */
    static final String BRANCH_PREFIX = "plugin-modernizer/";

    /** The OpenRewrite goal that applies the recipes. */
    private static final String REWRITE_RUN = "org.openrewrite.maven:rewrite-maven-plugin:6.46.1:run";

    /** The recipe catalog in the resources. */
    private static final String CATALOG = "/recipes.yml";

    /** A terminal escape sequence in a subprocess's output. */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;?]*[ -/]*[@-~]");

    /** How long a request to a service may take. */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * What the backend reads from the environment.
     *
     * @param cache folder of the sources, the metadata, the catalog and the tasks.
     * @param token GitHub token, {@code null} when none is set.
     * @param githubApi GitHub API.
     * @param updateCenter update center JSON.
     * @param healthScores health score service, its API under {@code /api/scores}.
     * @param draft open the pull requests as drafts.
     */
    public record Settings(Path cache, String token, String githubApi, String updateCenter, String healthScores, boolean draft) {

        /**
         * @param env the environment variables.
         * @return the settings, each with its default.
         */
        public static Settings fromEnvironment(final Map<String, String> env) {
            // A blank GH_TOKEN counts as no token, so every later check of token() against null
            // treats an empty or whitespace-only variable as unset; a real token loses its
            // surrounding whitespace.
            String token = env.get("GH_TOKEN");
            // Each setting falls back to its default when the variable is absent; the cache folder
            // is made absolute here, so the sources, metadata and catalog paths resolved from it
            // never depend on a later working folder.
            return new Settings(
                    Path.of(env.getOrDefault(
                            "MODERNIZER_CACHE", Path.of(System.getProperty("user.home"), ".cache", "plugin-modernizer").toString()))
                            .toAbsolutePath(),
                    token == null || token.isBlank() ? null : token.strip(),
                    trimSlash(env.getOrDefault("GITHUB_API_URL", "https://api.github.com")),
                    env.getOrDefault("UPDATE_CENTER_URL", "https://updates.jenkins.io/current/update-center.actual.json"),
                    trimSlash(env.getOrDefault("HEALTH_SCORE_URL", "https://plugin-health.jenkins.io")),
                    Boolean.parseBoolean(env.getOrDefault("MODERNIZER_DRAFT", "false")));
        }

        private static String trimSlash(final String url) {
            return url.replaceAll("/+$", "");
        }
    }

    /** The result of a subprocess. */
    private record Result(int exit, List<String> lines) {
        /**
         * Joins the captured lines and strips the ends; callers use this for single-line answers
         * such as a branch name or a remote URL.
         */
        String text() {
            return String.join("\n", lines).strip();
        }
    }

    private final Settings settings;

    private final Consumer<String> log;

    /**
     * The connect timeout bounds connection setup; request() also sets the same 30 seconds as a
     * timeout on each whole request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private final ObjectMapper json = new ObjectMapper();

    /** The update center's plugins as last read; a clone keeps this copy. */
    private volatile JsonNode updateCenter;

    /**
     * @param settings the settings.
     * @param log where the log lines go.
     */
    public DefaultModernizerBackend(final Settings settings, final Consumer<String> log) {
        this.settings = settings;
        this.log = log;
    }

    @Override
    public String version() {
        // Reads the version from the bundled properties resource; a missing resource or a read
        // failure both give "unknown" instead of an error.
        try (InputStream in = getClass().getResourceAsStream("/version.properties")) {
            Properties properties = new Properties();
            if (in != null) {
                properties.load(in);
            }
            return properties.getProperty("version", "unknown");
        } catch (IOException e) {
            return "unknown";
        }
    }

    @Override
    public List<RecipeInfo> recipes() {
        // The catalog is a multi-document YAML file: readValues walks it one document at a time,
        // and each document gives one recipe with its name and description.
        try (InputStream in = getClass().getResourceAsStream(CATALOG);
                MappingIterator<JsonNode> documents = new YAMLMapper().readerFor(JsonNode.class).readValues(in)) {
            List<RecipeInfo> recipes = new ArrayList<>();
            while (documents.hasNext()) {
                JsonNode recipe = documents.next();
                recipes.add(new RecipeInfo(recipe.path("name").asText(), recipe.path("description").asText()));
            }
            return recipes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<String> expandPlugins(final String plugins) {
        // A name stands for itself. A file is a list, one entry per line, with blank lines and
        // lines starting with # dropped. A folder holding a pom.xml is one plugin. Any other
        // folder yields those of its direct children that hold a pom.xml, sorted, which may be an
        // empty list.
        if (!isPath(plugins)) {
            return List.of(plugins);
        }
        Path path = Path.of(plugins).toAbsolutePath().normalize();
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("No such file or folder: " + plugins);
        }
        try {
            if (Files.isRegularFile(path)) {
                return Files.readAllLines(path).stream()
                        .map(String::strip)
                        .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                        .toList();
            }
            if (Files.isRegularFile(path.resolve("pom.xml"))) {
                return List.of(path.toString());
            }
            // Only direct children are looked at: with a/pom.xml and b/c/pom.xml, only a is
            // returned.
            try (Stream<Path> children = Files.list(path)) {
                return children.filter(child -> Files.isRegularFile(child.resolve("pom.xml")))
                        .map(Path::toString)
                        .sorted()
                        .toList();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + plugins + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Path sources(final String plugin) {
        // A path is used as given, while a name maps to cache/sources/<name>; checkout() clones
        // into that same folder, so the two must agree.
        return isPath(plugin) ? Path.of(plugin) : settings.cache().resolve("sources").resolve(plugin);
    }

    @Override
    public boolean fetchMetadata(final String plugin) throws Exception {
        // checkout clones or updates a named plugin first, so the metadata always reflects the
        // current remote sources.
        Path sources = checkout(plugin);
        Path pom = sources.resolve("pom.xml");
        log.accept("Reading " + pom);
        Element project = parsePom(pom);
        ObjectNode metadata = json.createObjectNode();
        metadata.put("artifactId", child(project, "artifactId"));
        metadata.put("version", child(project, "version"));
        Element parent = childElement(project, "parent");
        // The parent is written as groupId:artifactId:version, or as a JSON null when the pom has
        // no parent element.
        metadata.put("parent", parent == null ? null
                : child(parent, "groupId") + ":" + child(parent, "artifactId") + ":" + child(parent, "version"));
        Element properties = childElement(project, "properties");
        metadata.put("jenkinsVersion", properties == null ? null : child(properties, "jenkins.version"));
        // Takes the first Java release property found, in the order javaRelease() lists them.
        metadata.put("javaRelease", properties == null ? null : javaRelease(properties));
        metadata.put("hasJenkinsfile", Files.exists(sources.resolve("Jenkinsfile")));
        metadata.put("hasDependabot", Files.exists(sources.resolve(".github/dependabot.yml")));
        metadata.put("hasCodeOwners", Files.exists(sources.resolve(".github/CODEOWNERS")));
        // The file goes beside the sources, not inside them: for cache/sources/foo it is
        // cache/sources/foo-metadata.json, so it never shows up as a changed file in the
        // repository.
        Path file = sources.resolveSibling(sources.getFileName() + "-metadata.json");
        json.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), metadata);
        log.accept("Wrote the metadata of %s to %s".formatted(metadata.path("artifactId").asText(), file));
        return true;
    }

    @Override
    public boolean applyRecipe(final String recipe, final String plugin, final boolean dryRun) throws Exception {
        Path sources = checkout(plugin);
        // The shipped catalog is copied into the cache on each run because the Maven plugin reads
        // the recipe definitions from a file through rewrite.configLocation; REPLACE_EXISTING
        // keeps that file equal to the catalog in the resources.
        Path catalog = settings.cache().resolve("recipes.yml");
        Files.createDirectories(settings.cache());
        try (InputStream in = getClass().getResourceAsStream(CATALOG)) {
            Files.copy(in, catalog, StandardCopyOption.REPLACE_EXISTING);
        }
        log.accept("Applying %s on %s%s".formatted(recipe, sources, dryRun ? " (dry-run)" : ""));
        // Batch mode and colour off keep Maven's output to plain lines; the output is logged as it
        // arrives, and only the exit code is kept.
        int exit = exec(sources, true, "mvn", "-B", "-Dstyle.color=never", REWRITE_RUN,
                        "-Drewrite.activeRecipes=" + recipe, "-Drewrite.configLocation=" + catalog)
                .exit();
        if (exit != 0) {
            log.accept("ERROR Maven exited with code " + exit);
            return false;
        }
        // The changed files are listed before the dry-run check, so a dry run still logs what the
        // recipe would change.
        List<String> changed = changedFiles(sources);
        if (dryRun) {
            log.accept("Dry-run done, nothing is committed or pushed");
            return true;
        }
        if (changed.isEmpty()) {
            log.accept("The recipe changed nothing, no pull request to open");
            return true;
        }
        // Only a real run that changed at least one file reaches the commit, push and pull
        // request.
        return openPullRequest(recipe, sources);
    }

    @Override
    public boolean draft() {
        return settings.draft();
    }

    @Override
    public List<DoctorCheck> doctor() {
        List<DoctorCheck> checks = new ArrayList<>();
        String section = "Settings";
        // A missing token is a warning, not an error, because only my-plugins and real runs need
        // it.
        checks.add(settings.token() == null
                ? new DoctorCheck(section, "GitHub token", "GH_TOKEN is not set: my-plugins and run need it", DoctorCheck.Level.WARNING)
                : new DoctorCheck(section, "GitHub token", "set", DoctorCheck.Level.OK));
        Path cache = settings.cache();
        // A failure to create the folder is ignored here; the writability check that follows
        // reports it.
        try {
            Files.createDirectories(cache);
        } catch (IOException ignored) {
            // Reported as not writable below
        }
        checks.add(Files.isWritable(cache)
                ? new DoctorCheck(section, "Cache folder", cache.toString(), DoctorCheck.Level.OK)
                : DoctorCheck.error(section, "Cache folder", cache + " is not writable"));
        checks.add(new DoctorCheck(section, "GitHub API", settings.githubApi(), DoctorCheck.Level.INFO));
        checks.add(new DoctorCheck(section, "Update center", settings.updateCenter(), DoctorCheck.Level.INFO));
        checks.add(new DoctorCheck(section, "Health scores", settings.healthScores(), DoctorCheck.Level.INFO));
        // Each tool is checked by running its version command; the first line of output becomes
        // the detail.
        checks.add(tool("git", "git", "--version"));
        checks.add(tool("Maven", "mvn", "-B", "--version"));
        checks.addAll(jdks());
        return checks;
    }

    @Override
    public PluginStatusInfo status(final String plugin) {
        // A path is reported under the artifactId read from its pom, since the update center and
        // the health scores are keyed by artifactId.
        String name = isPath(plugin) ? artifactId(Path.of(plugin)) : plugin;
        List<String> errors = new ArrayList<>();
        JsonNode entry = null;
        try {
            // Each source is read in its own try block, so a failing service adds an error and the
            // others are still read; the result is a partial status, not an exception.
            entry = updateCenter().path("plugins").get(name);
            if (entry == null) {
                errors.add(name + " is not in the update center");
            }
        } catch (IOException | RuntimeException e) {
            errors.add("Update center: " + e.getMessage());
        }
        JsonNode health = null;
        try {
            health = healthScores().path("plugins").get(name);
        } catch (IOException | RuntimeException e) {
            errors.add("Health score: " + e.getMessage());
        }
        List<PluginStatusInfo.PullRequest> pulls = List.of();
        // Open pull requests are asked for only when the update center gave a repository URL for
        // the plugin.
        String scm = entry == null ? null : textOrNull(entry.get("scm"));
        if (scm != null) {
            try {
                pulls = pullRequests(scm);
            } catch (IOException | RuntimeException e) {
                errors.add("GitHub: " + e.getMessage());
            }
        }
        // The errors gathered above travel in the status, so the caller can show them beside
        // whatever was read.
        return info(name, entry, health, pulls, errors);
    }

    @Override
    public List<PluginStatusInfo> maintainedPlugins() {
        // The login comes from GitHub's authenticated-user endpoint, so without a token there is
        // no way to know whose plugins to list.
        if (settings.token() == null) {
            throw new IllegalStateException("GH_TOKEN is not set: it tells which GitHub login maintains which plugins");
        }
        try {
            String login = login();
            JsonNode scores = healthScores().path("plugins");
            List<PluginStatusInfo> plugins = new ArrayList<>();
            // Every plugin of the update center is scanned; a plugin counts as maintained when any
            // of its developers has a developerId equal to the login, ignoring case.
            for (Iterator<Map.Entry<String, JsonNode>> it = updateCenter().path("plugins").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> plugin = it.next();
                boolean maintained = false;
                for (JsonNode developer : plugin.getValue().path("developers")) {
                    maintained |= login.equalsIgnoreCase(developer.path("developerId").asText());
                }
                if (maintained) {
                    // Pull requests are not fetched here, one GitHub request per plugin, so each
                    // entry carries an empty list and no errors.
                    plugins.add(info(plugin.getKey(), plugin.getValue(), scores.get(plugin.getKey()), List.of(), List.of()));
                }
            }
            return plugins;
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /** Names never hold a separator, paths from the console are absolute. */
    private static boolean isPath(final String plugin) {
        // Plugin names never contain a separator, so any slash, backslash or absolute form marks a
        // path; "git" is a name, "./git" and "/work/git" are paths.
        return plugin.contains("/") || plugin.contains("\\") || Path.of(plugin).isAbsolute();
    }

    /** Gets the sources of a plugin: a path as it is, a name cloned or brought up to date. */
    private Path checkout(final String plugin) throws IOException, InterruptedException {
        // The path returned here is the same one sources() gives, which is where the clone below
        // lands.
        Path sources = sources(plugin);
        if (isPath(plugin)) {
            if (!Files.isRegularFile(sources.resolve("pom.xml"))) {
                throw new IllegalStateException("No pom.xml in " + sources);
            }
            log.accept("Using the sources in " + sources);
            return sources;
        }
        // An existing clone is reset to the remote: fetch prunes deleted branches, checkout -f -B
        // points the local branch at the remote default head, throwing away local changes, and
        // clean -f -d -x removes untracked and ignored files, so leftovers of an earlier recipe
        // are gone.
        if (Files.isDirectory(sources.resolve(".git"))) {
            log.accept("Updating the sources of %s in %s".formatted(plugin, sources));
            check(exec(sources, true, "git", "fetch", "--prune", "origin"), "git fetch");
            String remoteHead = exec(sources, false, "git", "symbolic-ref", "--short", "refs/remotes/origin/HEAD").text();
            // The short ref names the remote and the branch; for example "origin/main" gives the
            // local branch "main".
            String branch = remoteHead.substring(remoteHead.indexOf('/') + 1);
            check(exec(sources, true, "git", "checkout", "-f", "-B", branch, remoteHead), "git checkout");
            check(exec(sources, true, "git", "clean", "-f", "-d", "-x"), "git clean");
            return sources;
        }
        // The update center read last, by status or my-plugins, is reused when present; only a
        // first checkout downloads it here.
        JsonNode entry = (updateCenter != null ? updateCenter : updateCenter()).path("plugins").get(plugin);
        String scm = entry == null ? null : textOrNull(entry.get("scm"));
        if (scm == null) {
            throw new IllegalStateException(
                    entry == null ? plugin + " is not in the update center" : plugin + " has no repository in the update center");
        }
        Files.createDirectories(sources.getParent());
        // The clone is made aside and moved into place once whole, so a stopped clone is made again.
        Path clone = sources.resolveSibling(plugin + ".clone");
        // A half-made clone from an earlier stopped run is removed first, because git clone
        // refuses a target folder that already exists and is not empty.
        delete(clone);
        log.accept("Cloning %s into %s".formatted(scm, sources));
        check(exec(sources.getParent(), true, "git", "clone", scm, clone.toString()), "git clone");
        // The move happens only after git clone succeeded, so the sources folder exists only when
        // it holds a complete clone, which is what the .git test above relies on.
        Files.move(clone, sources);
        return sources;
    }

    /** Logs the files the recipe changed. */
    private List<String> changedFiles(final Path sources) throws IOException, InterruptedException {
        // Without git there is no way to tell what changed, so an empty list is returned, and a
        // real run then opens no pull request.
        if (!Files.isDirectory(sources.resolve(".git"))) {
            log.accept("WARN %s is not a git repository, the changed files cannot be listed".formatted(sources));
            return List.of();
        }
        // The pathspec covers the whole working tree except target, Maven's build folder, and
        // lists untracked files one by one; each line keeps git's two-letter status, such as " M
        // pom.xml".
        List<String> changed = exec(sources, false, "git", "status", "--porcelain", "--untracked-files=all", "--", ".", ":(exclude)target")
                .lines().stream()
                .filter(line -> !line.isBlank())
                .toList();
        log.accept(changed.isEmpty() ? "No file changed" : "Changed files:");
        changed.forEach(line -> log.accept("  " + line));
        return changed;
    }

    /** Commits on a branch of its own, forks, pushes and opens the pull request. */
    private boolean openPullRequest(final String recipe, final Path sources) throws IOException, InterruptedException {
        // The token is needed both to fork and open the pull request through the API and to push
        // to the fork.
        if (settings.token() == null) {
            throw new IllegalStateException("GH_TOKEN is not set: a run for real opens a pull request on GitHub");
        }
        Result remote = exec(sources, false, "git", "remote", "get-url", "origin");
        String origin = remote.text();
        // A failing get-url means the sources have no origin remote, so there is no repository to
        // fork.
        if (remote.exit() != 0) {
            throw new IllegalStateException("No GitHub repository for " + sources);
        }
        String[] ownerAndRepo = ownerAndRepo(origin);
        String owner = ownerAndRepo[0];
        String repo = ownerAndRepo[1];
        // The current branch is read before switching, and becomes the pull request's base; after
        // checkout() it is the remote's default branch.
        String base = exec(sources, false, "git", "rev-parse", "--abbrev-ref", "HEAD").text();
        // One branch per recipe: running the same recipe again reuses the branch name, and the
        // force push below replaces the earlier branch on the fork.
        String branch = BRANCH_PREFIX + recipe;
        check(exec(sources, true, "git", "checkout", "-B", branch), "git checkout");
        check(exec(sources, true, "git", "add", "-A"), "git add");
        // Maven's output stays out of the commit, as it stays out of the changed files.
        check(exec(sources, true, "git", "reset", "-q", "--", "target"), "git reset");
        List<String> commit = new ArrayList<>(List.of("git"));
        // git config exits non-zero when user.email is unset; the commit then gets a fixed
        // identity through -c, so it does not fail and the repository's config is left untouched.
        if (exec(sources, false, "git", "config", "user.email").exit() != 0) {
            commit.addAll(List.of("-c", "user.name=Plugin Modernizer", "-c", "user.email=plugin-modernizer@users.noreply.github.com"));
        }
        commit.addAll(List.of("commit", "-m", "Apply " + recipe));
        check(exec(sources, true, commit.toArray(String[]::new)), "git commit");
        String login = login();
        log.accept("Forking %s/%s for %s".formatted(owner, repo, login));
        JsonNode fork = request("POST", settings.githubApi() + "/repos/%s/%s/forks".formatted(owner, repo), json.createObjectNode());
        String cloneUrl = fork.path("clone_url").asText();
        // The token is placed in an https push URL as x-access-token so git can authenticate
        // without prompting; exec() masks the token as *** in anything it logs.
        String pushUrl = cloneUrl.startsWith("https://")
                ? "https://x-access-token:" + settings.token() + "@" + cloneUrl.substring("https://".length())
                : cloneUrl;
        // The force push lets a rerun overwrite the branch the fork already has for this recipe.
        check(exec(sources, true, "git", "push", "--force", pushUrl, "HEAD:refs/heads/" + branch), "git push");
        ObjectNode pull = json.createObjectNode()
                .put("title", "Apply " + recipe)
                .put("head", login + ":" + branch)
                .put("base", base)
                .put("body", "Applies the OpenRewrite recipe `%s`.".formatted(recipe))
                .put("draft", settings.draft());
        JsonNode opened = request("POST", settings.githubApi() + "/repos/%s/%s/pulls".formatted(owner, repo), pull);
        log.accept("Opened pull request #%d: %s".formatted(opened.path("number").asInt(), opened.path("html_url").asText()));
        return true;
    }

    /** @return the status of a plugin from its update center entry, health and pull requests. */
    private PluginStatusInfo info(
            final String name, final JsonNode entry, final JsonNode health, final List<PluginStatusInfo.PullRequest> pulls, final List<String> errors) {
        List<String> flags = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // An entry exists only after the update center was read, so the updateCenter field used
        // just below is set whenever this block runs.
        if (entry != null) {
            entry.path("labels").forEach(label -> labels.add(label.asText()));
            // A plugin counts as deprecated either through its own label or through the update
            // center's separate deprecations map.
            if (labels.contains("deprecated") || updateCenter.path("deprecations").has(name)) {
                flags.add("deprecated");
            }
            if (labels.contains("adopt-this-plugin")) {
                flags.add("up for adoption");
            }
        }
        String healthUrl = settings.healthScores() + "/scores/" + name;
        List<PluginStatusInfo.Category> categories = new ArrayList<>();
        if (health != null) {
            for (Iterator<Map.Entry<String, JsonNode>> it = health.path("details").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> category = it.next();
                List<String> reasons = new ArrayList<>();
                for (JsonNode component : category.getValue().path("components")) {
                    // Reasons are kept only for components below their maximum, taken as 100 when
                    // absent; a component at 60 of 100 adds its reasons, one at 100 adds none.
                    if (component.path("value").asDouble() < component.path("max").asDouble(100)) {
                        component.path("reasons").forEach(reason -> reasons.add(reason.asText()));
                    }
                }
                categories.add(new PluginStatusInfo.Category(
                        category.getKey(), category.getValue().path("value").asDouble(), String.join("; ", reasons), healthUrl + "#" + category.getKey()));
            }
        }
        // Every field that a source did not supply becomes null instead of a default, so a missing
        // popularity or score can be told from zero.
        return new PluginStatusInfo(
                name,
                entry == null ? null : textOrNull(entry.get("version")),
                entry == null || !entry.has("popularity") ? null : entry.get("popularity").asInt(),
                health == null || !health.has("value") ? null : health.get("value").asDouble(),
                health == null ? null : healthUrl,
                entry == null ? null : textOrNull(entry.get("scm")),
                flags,
                categories,
                pulls,
                errors,
                labels);
    }

    /** @return the open pull requests of the repository of an scm URL. */
    private List<PluginStatusInfo.PullRequest> pullRequests(final String scm) throws IOException {
        String[] ownerAndRepo = ownerAndRepo(scm);
        // A single page of up to 100 open pull requests is read.
        JsonNode pulls = request("GET", settings.githubApi() + "/repos/%s/%s/pulls?state=open&per_page=100"
                .formatted(ownerAndRepo[0], ownerAndRepo[1]), null);
        List<PluginStatusInfo.PullRequest> result = new ArrayList<>();
        for (JsonNode pull : pulls) {
            result.add(new PluginStatusInfo.PullRequest(
                    pull.path("number").asInt(),
                    pull.path("title").asText(),
                    pull.path("user").path("login").asText(),
                    pull.path("html_url").asText(),
                    pull.path("draft").asBoolean(),
                    age(pull.path("created_at").asText()),
                    pull.path("head").path("ref").asText().startsWith(BRANCH_PREFIX)));
        }
        return result;
    }

    /** @return the owner and the repository: the last two parts of a repository URL, {@code .git} left out. */
    static String[] ownerAndRepo(final String url) {
        String[] parts = url.replaceAll("/+$", "").replaceAll("\\.git$", "").split("[/:]");
        if (parts.length < 2) {
            throw new IllegalStateException("Not a repository URL: " + url);
        }
        return new String[] {parts[parts.length - 2], parts[parts.length - 1]};
    }

    /** @return a readable age, like 3d for three days. */
    static String age(final String createdAt) {
        try {
            Duration age = Duration.between(Instant.parse(createdAt), Instant.now());
            long days = age.toDays();
            // Each unit is truncated: 400 days gives 1y, 45 days 1mo, 3 days 3d, 5 hours 5h. A
            // creation time in the future gives negative hours and minutes, which end as 0m
            // through the max.
            return days >= 365 ? days / 365 + "y"
                    : days >= 30 ? days / 30 + "mo"
                    : days > 0 ? days + "d"
                    : age.toHours() > 0 ? age.toHours() + "h"
                    : Math.max(0, age.toMinutes()) + "m";
        } catch (RuntimeException e) {
            // An unparsable or empty timestamp shows as ? instead of failing the whole list.
            return "?";
        }
    }

    private String login() throws IOException {
        return request("GET", settings.githubApi() + "/user", null).path("login").asText();
    }

    /** @return the update center, read again on each call. */
    private JsonNode updateCenter() throws IOException {
        // Each read also stores the answer in the volatile field, which checkout() and info() read
        // later.
        updateCenter = request("GET", settings.updateCenter(), null);
        return updateCenter;
    }

    /** @return the health scores, read again on each call. */
    private JsonNode healthScores() throws IOException {
        return request("GET", settings.healthScores() + "/api/scores", null);
    }

    /** Sends a request, with the token when one is set, and reads the JSON answer. */
    private JsonNode request(final String method, final String url, final JsonNode body) throws IOException {
        // The GitHub Accept header is sent to every service; the update center and the health
        // scores read it too.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("Accept", "application/vnd.github+json")
                .method(method, body == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        // The token goes only to URLs under the GitHub API setting, so the update center and the
        // health score service never receive it.
        if (settings.token() != null && url.startsWith(settings.githubApi())) {
            request.header("Authorization", "Bearer " + settings.token());
        }
        HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while asking " + url, e);
        }
        // Any status of 300 or more fails, redirects included, since the client is built with the
        // default that does not follow them; the message carries the response body.
        if (response.statusCode() >= 300) {
            throw new IOException("%s %s answered %d %s".formatted(method, url, response.statusCode(), response.body().strip()));
        }
        return json.readTree(response.body());
    }

    /**
     * Runs a command in a folder. Its output is read on another thread, so an interrupt reaches
     * the wait; the process and its children are then destroyed and the interrupt goes on.
     */
    private Result exec(final Path folder, final boolean logOutput, final String... command) throws IOException, InterruptedException {
        if (logOutput) {
            log.accept("$ " + hideToken(String.join(" ", command)));
        }
        // Errors are merged into the output, so one reader thread gets all lines in the order the
        // process wrote them.
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true);
        // With prompting off, git fails on missing credentials instead of waiting for input on the
        // console.
        builder.environment().put("GIT_TERMINAL_PROMPT", "0");
        Process process = builder.start();
        // Closing the input right away means a command that reads it sees end of input instead of
        // waiting forever.
        process.getOutputStream().close();
        List<String> lines = new ArrayList<>();
        // A daemon thread never keeps the JVM alive if a process leaves its output open.
        Thread reader = Thread.ofPlatform().daemon(true).name("output").start(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String raw = output.readLine(); raw != null; raw = output.readLine()) {
                    // The logs are plain text: colour and cursor sequences are left out, tabs become spaces.
                    String line = ANSI.matcher(raw).replaceAll("").replace('\t', ' ');
                    // The reader thread adds lines while the caller later copies them, so both
                    // sides lock the same list.
                    synchronized (lines) {
                        lines.add(line);
                    }
                    if (logOutput) {
                        log.accept(hideToken(line));
                    }
                }
            } catch (IOException ignored) {
                // The process was destroyed
            }
        });
        try {
            int exit = process.waitFor();
            // Joining the reader makes sure every line has been read before the list is copied,
            // since the process can exit before its last output is consumed.
            reader.join();
            synchronized (lines) {
                return new Result(exit, List.copyOf(lines));
            }
        } catch (InterruptedException e) {
            // The command's children are destroyed before the command itself, so a process it
            // started does not keep running after the stop.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            log.accept("WARN Stopped " + command[0]);
            // The interrupt is rethrown so the caller's run stops as well.
            throw e;
        }
    }

    private String hideToken(final String text) {
        // Every log line of a command and of its output passes through here, which keeps the token
        // from the push URL out of the logs.
        return settings.token() == null ? text : text.replace(settings.token(), "***");
    }

    /** Deletes a folder and what it holds, when it exists. */
    private static void delete(final Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when it is deleted: clone/a/b.txt, then clone/a, then clone.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    private static void check(final Result result, final String step) {
        if (result.exit() != 0) {
            // The step name goes into the message, so a failure reads like "git fetch failed with
            // code 128".
            throw new IllegalStateException("%s failed with code %d".formatted(step, result.exit()));
        }
    }

    /** @return the check of a tool: its version, or an error when it cannot run. */
    private DoctorCheck tool(final String name, final String... command) {
        try {
            // A command that is not on the PATH fails to start with an IOException, reported as
            // not found; one that starts but exits non-zero is reported with its exit code and
            // first line.
            Result result = exec(Path.of(System.getProperty("user.dir")), false, command);
            String first = result.lines().isEmpty() ? "" : result.lines().getFirst();
            return result.exit() == 0
                    ? new DoctorCheck("Tools", name, first, DoctorCheck.Level.OK)
                    : DoctorCheck.error("Tools", name, "%s exited with code %d %s".formatted(command[0], result.exit(), first));
        } catch (IOException e) {
            return DoctorCheck.error("Tools", name, command[0] + " not found on the PATH");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return DoctorCheck.error("Tools", name, "interrupted");
        }
    }

    /** @return the JDKs of JAVA_HOME and of the usual folders, each with its version. */
    private List<DoctorCheck> jdks() {
        String section = "JDKs";
        List<DoctorCheck> checks = new ArrayList<>();
        // The running JDK is compared by real path, so it is marked even when reached through a
        // symlink.
        Path running = realPath(Path.of(System.getProperty("java.home")));
        // Keys are real paths, so a JDK reached through several links is listed once, under the
        // first path seen; JAVA_HOME is added first and so keeps its own path.
        Map<Path, Path> found = new LinkedHashMap<>();
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome == null || javaHome.isBlank()) {
            checks.add(new DoctorCheck(section, "JAVA_HOME", "not set", DoctorCheck.Level.INFO));
        } else {
            Path home = Path.of(javaHome);
            // A JDK home holds a release file; without one, JAVA_HOME is warned about but still
            // searched for a version below.
            checks.add(Files.isRegularFile(home.resolve("release"))
                    ? new DoctorCheck(section, "JAVA_HOME", javaHome, DoctorCheck.Level.OK)
                    : new DoctorCheck(section, "JAVA_HOME", javaHome + " is not a JDK", DoctorCheck.Level.WARNING));
            found.putIfAbsent(realPath(home), home);
        }
        String userHome = System.getProperty("user.home");
        for (Path folder : List.of(
                Path.of("/usr/lib/jvm"), Path.of(userHome, ".sdkman", "candidates", "java"), Path.of(userHome, ".jdks"))) {
            if (Files.isDirectory(folder)) {
                try (Stream<Path> children = Files.list(folder)) {
                    children.sorted().forEach(child -> found.putIfAbsent(realPath(child), child));
                } catch (IOException ignored) {
                    // An unreadable folder holds no JDK we can use
                }
            }
        }
        for (Map.Entry<Path, Path> jdk : found.entrySet()) {
            String version = releaseVersion(jdk.getKey());
            // A folder without JAVA_VERSION in a release file is not a JDK and is left out of the
            // list.
            if (version != null) {
                boolean current = jdk.getKey().equals(running);
                checks.add(new DoctorCheck(
                        section, "Java " + version, jdk.getValue() + (current ? " (running)" : ""), DoctorCheck.Level.OK));
            }
        }
        // The warning is added only when no folder gave a version, whatever JAVA_HOME reported.
        if (checks.stream().noneMatch(check -> check.name().startsWith("Java "))) {
            checks.add(new DoctorCheck(section, "JDKs", "none found", DoctorCheck.Level.WARNING));
        }
        return checks;
    }

    private static Path realPath(final Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            // A path that cannot be resolved, for example a broken link, still gets a normalized
            // key so it can be compared.
            return path.toAbsolutePath().normalize();
        }
    }

    /** @return the JAVA_VERSION of a JDK's release file, {@code null} when it has none. */
    private static String releaseVersion(final Path jdk) {
        try {
            for (String line : Files.readAllLines(jdk.resolve("release"))) {
                if (line.startsWith("JAVA_VERSION=")) {
                    // The quotes are removed from the value: JAVA_VERSION="21.0.2" gives 21.0.2.
                    return line.substring("JAVA_VERSION=".length()).replace("\"", "");
                }
            }
        } catch (IOException ignored) {
            // No release file, not a JDK
        }
        return null;
    }

    private static String artifactId(final Path folder) {
        try {
            // A pom that cannot be read falls back to a name made from the folder path.
            return child(parsePom(folder.resolve("pom.xml")), "artifactId");
        } catch (IOException e) {
            return InteractiveApp.displayName(folder.toString());
        }
    }

    private static Element parsePom(final Path pom) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom.toFile()).getDocumentElement();
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException("Cannot read " + pom + ": " + e.getMessage(), e);
        }
    }

    private static Element childElement(final Element parent, final String name) {
        // Only direct children are searched, so project's artifactId is found and not one nested
        // in a dependency or the parent.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getTagName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    private static String child(final Element parent, final String name) {
        Element element = childElement(parent, name);
        // A missing element gives null; a present one gives its text without surrounding
        // whitespace.
        return element == null ? null : element.getTextContent().strip();
    }

    /** @return the Java release the pom builds for, by the usual properties. */
    private static String javaRelease(final Element properties) {
        // The first property present wins, in this order: maven.compiler.release, then java.level,
        // then maven.compiler.target.
        return Arrays.stream(new String[] {"maven.compiler.release", "java.level", "maven.compiler.target"})
                .map(name -> child(properties, name))
                .filter(value -> value != null)
                .findFirst()
                .orElse(null);
    }

    private static String textOrNull(final JsonNode node) {
        // A JSON null counts as missing, so a null scm or version never turns into the text
        // "null".
        return node == null || node.isNull() ? null : node.asText();
    }
}
