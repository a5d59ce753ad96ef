// Task-portal replacement (stubs/portal): a small HTTPS server for runs and tests on this machine.
// It reads its paths and port from the plug-in's plugin.properties and computes every answer from
// its data (data.json) and the request: sign-in, tasks, templates, checks, questions, events and
// the pages and files the plug-in loads. No user has a subscription, so premium tasks and premium
// requirements answer as for an unpaid user.
package portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {
    static final ObjectMapper mapper = new ObjectMapper();
    private static final char[] KEY_PASSWORD = "changeit".toCharArray();
    private static final int PAGE_SIZE = 100;

    private final Properties settings = new Properties();
    private final JsonNode data;
    private final String api;
    /** Session id to user id. */
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** "userId/taskKey" to the user's status of the task; ASSIGNED when absent. */
    private final Map<String, String> progress = new ConcurrentHashMap<>();
    /** Task key to the number of validations of each user. */
    private final Map<String, Map<Integer, Integer>> attempts = new ConcurrentHashMap<>();
    private final Set<String> rewarded = ConcurrentHashMap.newKeySet();
    private final Set<Integer> runningChecks = ConcurrentHashMap.newKeySet();
    /** The activity events received, in order. */
    public final List<JsonNode> events = new CopyOnWriteArrayList<>();
    /** While true, the root page answers 502 "Server update". */
    public volatile boolean serverUpdate;
    /** The version the descriptor announces; null announces the plug-in's own version. */
    public volatile String announcedVersion;
    /** The plug-in file that the descriptor points at. */
    public volatile File pluginJar = new File("target/tasks-plugin-1.0.jar");

    /**
     * Options: a data file (default stubs/portal/data.json), --announce=VERSION to offer a plug-in
     * update, --plugin-jar=FILE for the file it offers, --server-update to start in update mode.
     */
    public static void main(String[] args) throws Exception {
        String dataPath = "stubs/portal/data.json";
        String announce = null;
        File jar = null;
        boolean update = false;
        for (String arg : args) {
            if (arg.startsWith("--announce=")) {
                announce = arg.substring("--announce=".length());
            } else if (arg.startsWith("--plugin-jar=")) {
                jar = new File(arg.substring("--plugin-jar=".length()));
            } else if (arg.equals("--server-update")) {
                update = true;
            } else {
                dataPath = arg;
            }
        }
        PortalServer portal = start(dataPath);
        portal.announcedVersion = announce;
        portal.serverUpdate = update;
        if (jar != null) {
            portal.pluginJar = jar;
        }
    }

    public static PortalServer start(String dataPath) throws Exception {
        return new PortalServer(dataPath);
    }

    private PortalServer(String dataPath) throws Exception {
        try (InputStream in = PortalServer.class.getResourceAsStream("/plugin.properties")) {
            settings.load(in);
        }
        data = mapper.readTree(new File(dataPath));
        api = settings.getProperty("codegym.rest.api.host");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal/keystore.p12")) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        int port = URI.create(settings.getProperty("codegym.cc")).getPort();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Portal replacement on " + settings.getProperty("codegym.cc") + " with " + dataPath);
    }

    public String getStatus(int userId, String taskKey) {
        return progress.getOrDefault(userId + "/" + taskKey, "ASSIGNED");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange, exchange.getRequestURI().getPath(), query(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, object("code", "UNKNOWN_ERROR", "message", String.valueOf(e)));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.code);
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (path.equals("/")) {
            return serverUpdate
                    ? new Reply(502, "text/html", "<html><head><title>Server update</title></head><body>The portal is being updated.</body></html>")
                    : new Reply(200, "text/html", "<html><head><title>Task portal</title></head><body>Task portal replacement</body></html>");
        }
        if (path.equals(settings.getProperty("codegym.plugin.descriptor.url"))) {
            return descriptor();
        }
        if (path.equals("/plugin/plugin.jar")) {
            if (user(query.get("secret")) == null || !pluginJar.isFile()) {
                return new Reply(404, "text/plain", "No plug-in file");
            }
            return new Reply(200, "application/java-archive", Files.readAllBytes(pluginJar.toPath()));
        }
        if (path.equals(settings.getProperty("codegym.project.url"))) {
            return new Reply(200, "application/zip", projectZip());
        }
        if (path.equals(settings.getProperty("codegym.advertisement.url"))) {
            return new Reply(200, "text/html", "<html><body><h2>While your solution is checked</h2>"
                    + "<p>Solve a task a day and keep your streak going.</p></body></html>");
        }
        Matcher condition = pattern("codegym.task.condition.url").matcher(path);
        if (condition.matches()) {
            return conditionPage(condition.group(1), "light".equals(query.get("daynight")));
        }
        if (!path.startsWith(api + "/")) {
            return new Reply(404, "text/plain", "Not found");
        }
        String call = path.substring(api.length());
        JsonNode body = exchange.getRequestMethod().equals("POST") ? readBody(exchange) : null;
        if (call.equals("/auth/login/secret")) {
            return login(exchange, body);
        }
        JsonNode user = sessionUser(exchange);
        if (user == null) {
            return json(401, object("code", "AUTHORIZATION_ERROR"));
        }
        int userId = user.get("id").asInt();
        if (call.equals("/me")) {
            return json(200, object("id", userId, "key", user.get("key").asText(), "level", user.get("level").asInt(),
                    "displayName", user.get("displayName").asText()));
        }
        if (call.equals("/tasks")) {
            return json(200, taskList(user, query));
        }
        if (call.equals("/events/task")) {
            ObjectNode event = ((ObjectNode) body).put("userId", userId);
            events.add(event);
            System.out.println("Activity event: " + event);
            return json(200, object());
        }
        if (call.startsWith("/questions/question")) {
            return question(call.substring("/questions/question".length()));
        }
        if (call.startsWith("/tasks/task")) {
            String[] keyAndAction = call.substring("/tasks/task".length()).split("/", 2);
            JsonNode task = task(keyAndAction[0]);
            if (task == null) {
                return json(404, object("code", "TASK_NOT_FOUND"));
            }
            String action = keyAndAction.length > 1 ? keyAndAction[1] : "";
            switch (action) {
                case "":
                    return json(200, taskInfo(task, user));
                case "files":
                    return template(task, user);
                case "reset":
                    progress.remove(userId + "/" + task.get("key").asText());
                    return json(200, object());
                case "validations":
                case "stylechecks":
                    return check(task, user, body, action.equals("validations"));
                default:
                    break;
            }
        }
        return json(404, object("code", "UNKNOWN_ERROR"));
    }

    private Reply login(HttpExchange exchange, JsonNode body) throws ReflectiveOperationException {
        JsonNode user = user(body == null ? null : body.path("secretKey").asText(null));
        if (user == null) {
            return json(400, object("code", "UNKNOWN_USER", "message", "Unknown secret key"));
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user.get("id").asInt());
        setCookie(exchange, "JSESSIONID=" + session + "; Path=/; Secure; HttpOnly");
        return json(200, object("secretKey", body.get("secretKey").asText()));
    }

    /**
     * The JDK server would send the header name as "Set-cookie"; the plug-in's URL-connection
     * client looks it up as "Set-Cookie", as real servers spell it, so the name goes in as it is
     * (this needs --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED).
     */
    @SuppressWarnings("unchecked")
    private static void setCookie(HttpExchange exchange, String cookie) throws ReflectiveOperationException {
        Field headers = Headers.class.getDeclaredField("map");
        headers.setAccessible(true);
        ((Map<String, List<String>>) headers.get(exchange.getResponseHeaders())).put("Set-Cookie", List.of(cookie));
    }

    private ArrayNode taskList(JsonNode user, Map<String, String> query) {
        String text = query.getOrDefault("query", "").toLowerCase();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        ArrayNode list = mapper.createArrayNode();
        int matched = 0;
        for (JsonNode task : data.get("tasks")) {
            JsonNode quest = task.get("quest");
            if (quest.get("level").asInt() > user.get("level").asInt()
                    || query.containsKey("level") && !query.get("level").equals(quest.get("level").asText())
                    || query.containsKey("quest") && !query.get("quest").equals(quest.get("key").asText())
                    || query.containsKey("status") && !query.get("status").equals(getStatus(user.get("id").asInt(), task.get("key").asText()))
                    || !(task.get("title").asText().toLowerCase().contains(text) || task.get("description").asText().toLowerCase().contains(text))) {
                continue;
            }
            if (matched++ >= offset && list.size() < PAGE_SIZE) {
                list.add(taskInfo(task, user));
            }
        }
        return list;
    }

    private ObjectNode taskInfo(JsonNode task, JsonNode user) {
        ObjectNode info = ((ObjectNode) task).deepCopy();
        info.remove(List.of("requirements", "files", "premium"));
        info.put("userStatus", getStatus(user.get("id").asInt(), task.get("key").asText()));
        if (task.has("premium")) {
            info.put("premiumRequired", task.get("premium").asText());
        }
        return info;
    }

    private Reply template(JsonNode task, JsonNode user) {
        if (task.has("premium") || task.get("quest").get("level").asInt() > user.get("level").asInt()) {
            return json(403, object("code", "TASK_UNAVAILABLE"));
        }
        String key = task.get("key").asText();
        progress.putIfAbsent(user.get("id").asInt() + "/" + key, "IN_PROGRESS");
        return json(200, object("files", taskFiles(task, task.get("files")), "updatedTime", System.currentTimeMillis()));
    }

    /** The given files of a task, each under the task's folder, and its Conditions.tcs. */
    private ArrayNode taskFiles(JsonNode task, JsonNode files) {
        String folder = task.get("key").asText().replaceAll("\\.big\\d+$", "").replace('.', '/');
        ArrayNode list = mapper.createArrayNode();
        files.fields().forEachRemaining(file -> list.add(object("path", folder + "/" + file.getKey(), "content", base64(file.getValue().asText()))));
        String conditions = "taskKey=\"" + task.get("key").asText() + "\"\n\n" + task.get("title").asText() + "\n\n" + task.get("condition").asText() + "\n";
        list.add(object("path", folder + "/Conditions.tcs", "content", base64(conditions)));
        return list;
    }

    private Reply question(String id) {
        for (JsonNode question : data.get("questions")) {
            if (question.get("id").asText().equals(id)) {
                JsonNode task = task(question.get("taskKey").asText());
                JsonNode quest = task.get("quest");
                ObjectNode taskInfo = object("id", task.get("id").asInt(), "key", task.get("key").asText(), "title", task.get("title").asText(),
                        "questKey", quest.get("key").asText(), "level", quest.get("level").asInt(), "lesson", quest.get("lesson").asInt(),
                        "type", task.get("type").asText());
                ObjectNode solution = object("userSolution", object("files", taskFiles(task, question.get("files"))),
                        "requirementsStatuses", mapper.createArrayNode());
                return json(200, object("id", question.get("id").asInt(), "title", question.get("title").asText(),
                        "description", question.get("description").asText(), "type", "TASK_QUESTION",
                        "taskInfo", taskInfo, "taskSolutionInfo", solution));
            }
        }
        return json(404, object("code", "QUESTION_NOT_FOUND"));
    }

    /** A validation or a style check of the files sent, after the checks that refuse one. */
    private Reply check(JsonNode task, JsonNode user, JsonNode solution, boolean validation) throws Exception {
        int userId = user.get("id").asInt();
        String key = task.get("key").asText();
        if (task.has("premium")) {
            String premium = task.get("premium").asText();
            return json(403, object("code", premium.equals("PREMIUM") ? "SUBSCRIPTION_PREMIUM_REQUIRED" : "SUBSCRIPTION_PREMIUM_PRO_REQUIRED",
                    "premiumRequired", premium));
        }
        if (validation && getStatus(userId, key).equals("SOLVED")) {
            return json(400, object("code", "TASK_SOLVED"));
        }
        Map<String, String> sources = new HashMap<>();
        int size = 0;
        for (JsonNode file : solution.path("files")) {
            byte[] content = Base64.getDecoder().decode(file.get("content").asText());
            size += content.length;
            if (file.get("path").asText().endsWith(".java")) {
                sources.put(file.get("path").asText(), new String(content, StandardCharsets.UTF_8));
            }
        }
        if (sources.isEmpty()) {
            return json(400, object("code", "TASK_NO_JAVA_FILES_ERROR"));
        }
        if (size > data.get("sizeLimit").asInt()) {
            return json(413, object("code", "SIZE_LIMIT_EXCEEDED"));
        }
        if (!runningChecks.add(userId)) {
            return json(429, object("code", "TOO_MANY_REQUESTS"));
        }
        try {
            if (!validation) {
                List<String> checks = new ArrayList<>();
                data.get("checkstyle").forEach(check -> checks.add(check.asText()));
                return json(200, Checks.styleCheck(key, sources, checks));
            }
            ObjectNode result = Checks.validate(task, sources, data.get("timeLimitSeconds").asInt());
            if (result.get("type").asText().equals("VALIDATION")) {
                addStatistics(result, task, userId);
            }
            return json(200, result);
        } finally {
            runningChecks.remove(userId);
        }
    }

    /** Attempts are counted across users; a pass marks the task solved and rewards it once. */
    private void addStatistics(ObjectNode result, JsonNode task, int userId) {
        String key = task.get("key").asText();
        Map<Integer, Integer> taskAttempts = attempts.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        int yours = taskAttempts.merge(userId, 1, Integer::sum);
        result.put("yourAttempts", yours);
        if (result.get("validationStatus").asBoolean()) {
            progress.put(userId + "/" + key, "SOLVED");
            if (rewarded.add(userId + "/" + key)) {
                result.put("rewardDarkMatter", task.get("reward").asInt());
            }
        }
        List<Integer> solvers = taskAttempts.keySet().stream().filter(id -> getStatus(id, key).equals("SOLVED")).toList();
        result.put("userSolvedCount", solvers.size());
        result.put("averageAttempts", solvers.isEmpty() ? 0.0
                : Math.round(10.0 * solvers.stream().mapToInt(taskAttempts::get).average().orElse(0)) / 10.0);
        long others = solvers.stream().filter(id -> id != userId).count();
        long worse = solvers.stream().filter(id -> id != userId && taskAttempts.get(id) > yours).count();
        result.put("youBetterThen", others == 0 ? 0 : (int) (100 * worse / others));
    }

    private Reply descriptor() {
        String version = announcedVersion != null ? announcedVersion : settings.getProperty("codegym.plugin.version.major.minor");
        return new Reply(200, "application/xml", "<plugin><version>" + version + "</version><api-version>1</api-version>"
                + "<update-version>1</update-version><plugin-url>" + settings.getProperty("codegym.cc") + "/plugin/plugin.jar</plugin-url>"
                + "<message>Version " + version + " is available.</message></plugin>");
    }

    /** The skeleton folder as a zip whose entries all stand under CodeGymTasks/. */
    private byte[] projectZip() throws IOException {
        Path skeleton = Path.of(data.get("skeleton").asText());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(skeleton)) {
            for (Path path : paths.sorted().toList()) {
                String name = "CodeGymTasks/" + skeleton.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    zip.putNextEntry(new ZipEntry(name.endsWith("/") ? name : name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(path));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Reply conditionPage(String key, boolean light) {
        JsonNode task = task(key);
        if (task == null) {
            return new Reply(404, "text/html", "<html><body>No such task</body></html>");
        }
        String colors = light ? "background:#ffffff;color:#202020" : "background:#2b2b2b;color:#e0e0e0";
        return new Reply(200, "text/html", "<html><head><style>body{" + colors + "}</style></head><body><h2>"
                + escape(task.get("title").asText()) + "</h2><p>" + escape(task.get("condition").asText()) + "</p></body></html>");
    }

    /** The setting's path as a pattern whose group is what stands for its %s. */
    private Pattern pattern(String setting) {
        String[] parts = settings.getProperty(setting).split("%s", -1);
        return Pattern.compile(Pattern.quote(parts[0]) + "([^/]+)" + Pattern.quote(parts[1]));
    }

    private JsonNode task(String key) {
        for (JsonNode task : data.get("tasks")) {
            if (task.get("key").asText().equals(key)) {
                return task;
            }
        }
        return null;
    }

    private JsonNode user(String secretKey) {
        for (JsonNode user : data.get("users")) {
            if (user.get("secretKey").asText().equals(secretKey)) {
                return user;
            }
        }
        return null;
    }

    private JsonNode sessionUser(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                Integer userId = nameValue[0].equals("JSESSIONID") && nameValue.length == 2 ? sessions.get(nameValue[1]) : null;
                if (userId != null) {
                    for (JsonNode user : data.get("users")) {
                        if (user.get("id").asInt() == userId) {
                            return user;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static JsonNode readBody(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        return body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static ObjectNode object(Object... namesAndValues) {
        ObjectNode node = mapper.createObjectNode();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            node.set((String) namesAndValues[i], mapper.valueToTree(namesAndValues[i + 1]));
        }
        return node;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Reply json(int code, JsonNode body) {
        return new Reply(code, "application/json", body.toString());
    }

    private record Reply(int code, String contentType, byte[] body) {
        Reply(int code, String contentType, String body) {
            this(code, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
