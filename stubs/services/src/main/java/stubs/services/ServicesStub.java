/*
 * Stand-in for the services the console talks to and that cannot be reached here: GitHub, the
 * Jenkins update center and the plugin health score service. It listens on 127.0.0.1 and serves a
 * data folder: update-center.json and scores.json as they are written there, and GitHub's part for
 * real on the bare repositories under <data>/git/<owner>/<repo>.git: the login it was started with
 * for any token, the open pull requests kept in <data>/pulls.json, forks as bare copies under the
 * login, and new pull requests numbered after the ones already kept.
 *
 * Usage: ServicesStub <port> <data folder> <login>
 */
package stubs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The services stand-in. */
public final class ServicesStub {

    private static final Pattern REPO_PATH = Pattern.compile("/repos/([^/]+)/([^/]+)/(pulls|forks)");

    private final Path data;

    private final String login;

    private final int port;

    private final ObjectMapper json = new ObjectMapper();

    private ServicesStub(Path data, String login, int port) {
        this.data = data;
        this.login = login;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: ServicesStub <port> <data folder> <login>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        ServicesStub stub = new ServicesStub(Path.of(args[1]).toAbsolutePath(), args[2], port);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Serving " + stub.data + " on http://127.0.0.1:" + port + " as " + stub.login);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher repo = REPO_PATH.matcher(path);
            if (method.equals("GET") && path.equals("/update-center.json")) {
                file(exchange, data.resolve("update-center.json"));
            } else if (method.equals("GET") && path.equals("/api/scores")) {
                file(exchange, data.resolve("scores.json"));
            } else if (method.equals("GET") && path.equals("/user")) {
                send(exchange, 200, json.createObjectNode().put("login", login));
            } else if (repo.matches() && method.equals("GET") && repo.group(3).equals("pulls")) {
                send(exchange, 200, openPulls(repo.group(1) + "/" + repo.group(2)));
            } else if (repo.matches() && method.equals("POST") && repo.group(3).equals("forks")) {
                send(exchange, 202, fork(repo.group(1), repo.group(2)));
            } else if (repo.matches() && method.equals("POST") && repo.group(3).equals("pulls")) {
                send(exchange, 201, openPull(repo.group(1), repo.group(2), json.readTree(exchange.getRequestBody())));
            } else {
                send(exchange, 404, json.createObjectNode().put("message", "Not Found"));
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, json.createObjectNode().put("message", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void file(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, json.createObjectNode().put("message", file + " not found"));
            return;
        }
        send(exchange, 200, json.readTree(file.toFile()));
    }

    /** @return the open pull requests whose base is the repository. */
    private synchronized ArrayNode openPulls(String repository) throws IOException {
        ArrayNode open = json.createArrayNode();
        for (JsonNode pull : pulls()) {
            if (pull.path("base").path("repo").path("full_name").asText().equals(repository)
                    && pull.path("state").asText("open").equals("open")) {
                open.add(pull);
            }
        }
        return open;
    }

    /** A bare copy of the repository under the login, made once. */
    private synchronized JsonNode fork(String owner, String name) throws IOException {
        Path source = data.resolve("git").resolve(owner).resolve(name + ".git");
        Path fork = data.resolve("git").resolve(login).resolve(name + ".git");
        if (!Files.isDirectory(source)) {
            throw new IOException("No repository " + owner + "/" + name);
        }
        // The bare clone is finished before the 202 goes out, and the body holds only clone_url,
        // while GitHub forks in the background and returns the whole repository.
        if (!Files.isDirectory(fork)) {
            Files.createDirectories(fork.getParent());
            git("clone", "--bare", source.toString(), fork.toString());
        }
        return json.createObjectNode().put("clone_url", fork.toUri().toString());
    }

    /** Keeps a new pull request, numbered after the highest one kept. */
    private synchronized JsonNode openPull(String owner, String name, JsonNode request) throws IOException {
        ArrayNode pulls = pulls();
        int number = 1;
        for (JsonNode pull : pulls) {
            number = Math.max(number, pull.path("number").asInt() + 1);
        }
        String head = request.path("head").asText();
        // The author is taken from the owner before the colon in head, falling back to the login,
        // whereas GitHub records the authenticated user who opened the request.
        String author = head.contains(":") ? head.substring(0, head.indexOf(':')) : login;
        ObjectNode pull = pulls.addObject()
                .put("number", number)
                .put("state", "open")
                .put("title", request.path("title").asText())
                .put("draft", request.path("draft").asBoolean())
                .put("created_at", Instant.now().toString())
                .put("html_url", "http://127.0.0.1:%d/%s/%s/pull/%d".formatted(port, owner, name, number));
        pull.putObject("user").put("login", author);
        pull.putObject("head").put("ref", head.substring(head.indexOf(':') + 1));
        pull.putObject("base").putObject("repo").put("full_name", owner + "/" + name);
        json.writerWithDefaultPrettyPrinter().writeValue(data.resolve("pulls.json").toFile(), pulls);
        return pull;
    }

    private ArrayNode pulls() throws IOException {
        Path file = data.resolve("pulls.json");
        return Files.isRegularFile(file) ? (ArrayNode) json.readTree(file.toFile()) : json.createArrayNode();
    }

    private static void git(String... arguments) throws IOException {
        String[] command = new String[arguments.length + 1];
        command[0] = "git";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("git failed: " + output.strip());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
