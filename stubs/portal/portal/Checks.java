// Task-portal replacement (stubs/portal): the checks of a solution. A validation compiles the
// files with javax.tools, runs the main class as a separate process with a time limit and checks
// the task's requirements; a style check runs Checkstyle over the files.
package portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.puppycrawl.tools.checkstyle.Checker;
import com.puppycrawl.tools.checkstyle.DefaultConfiguration;
import com.puppycrawl.tools.checkstyle.api.AuditEvent;
import com.puppycrawl.tools.checkstyle.api.AuditListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

import static portal.PortalServer.mapper;
import static portal.PortalServer.object;

class Checks {

    /** A requirement marked premium is checked, but its status is hidden: no user is paid. */
    static ObjectNode validate(JsonNode task, Map<String, String> sources, int timeLimitSeconds) throws Exception {
        long start = System.currentTimeMillis();
        Path folder = writeSources(sources);
        try {
            Path classes = Files.createDirectories(folder.resolve("classes"));
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, Locale.ENGLISH, StandardCharsets.UTF_8);
            List<File> javaFiles = sources.keySet().stream().map(path -> folder.resolve("src").resolve(path).toFile()).toList();
            boolean compiled = compiler.getTask(null, files, diagnostics, List.of("-d", classes.toString(), "-encoding", "UTF-8"),
                    null, files.getJavaFileObjectsFromFiles(javaFiles)).call();
            String key = task.get("key").asText();
            if (!compiled) {
                ArrayNode errors = mapper.createArrayNode();
                for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                    if (d.getKind() == Diagnostic.Kind.ERROR) {
                        errors.add(object("compilerCode", d.getCode(), "compilerMessage", d.getMessage(Locale.ENGLISH),
                                "fileName", folder.resolve("src").relativize(Path.of(d.getSource().toUri())).toString(),
                                "errorLine", d.getLineNumber(), "errorColumn", d.getColumnNumber(), "errorPosition", d.getPosition(),
                                "startPosition", d.getStartPosition(), "endPosition", d.getEndPosition()));
                    }
                }
                return object("type", "COMPILATION", "taskKey", key, "status", "ERROR", "compilationStatus", false,
                        "compilationErrors", errors, "duration", System.currentTimeMillis() - start);
            }

            String output = "";
            boolean timedOut = false;
            String mainClass = sources.entrySet().stream().filter(source -> source.getValue().contains("public static void main"))
                    .map(source -> source.getKey().replaceAll("\\.java$", "").replace('/', '.')).findFirst().orElse(null);
            if (mainClass != null) {
                File outputFile = folder.resolve("output.txt").toFile();
                Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                        "-Xmx64m", "-cp", classes.toString(), mainClass)
                        .redirectErrorStream(true).redirectOutput(outputFile).start();
                process.getOutputStream().close();
                timedOut = !process.waitFor(timeLimitSeconds, TimeUnit.SECONDS);
                if (timedOut) {
                    process.destroyForcibly().waitFor();
                }
                output = Files.readString(outputFile.toPath());
            }

            String allSources = String.join("\n", sources.values());
            ArrayNode requirements = mapper.createArrayNode();
            boolean passed = !timedOut;
            for (JsonNode requirement : task.get("requirements")) {
                boolean met = requirement.has("output") ? output.contains(requirement.get("output").asText())
                        : Pattern.compile(requirement.get("pattern").asText()).matcher(allSources).find();
                passed &= met;
                boolean hidden = requirement.path("premium").asBoolean();
                ObjectNode info = object("description", requirement.get("description").asText(),
                        "status", timedOut ? "UNKNOWN" : hidden ? "PREMIUM" : met ? "SUCCESS" : "FAILED");
                if (hidden) {
                    info.put("premiumRequired", "PREMIUM");
                } else if (!met && requirement.has("recommendation")) {
                    info.set("recommendation", object("description", requirement.get("recommendation").asText(),
                            "teacher", task.get("teacher").asText()));
                }
                requirements.add(info);
            }
            return object("type", "VALIDATION", "taskKey", key, "status", timedOut ? "TIMEOUT" : "SUCCESS",
                    "compilationStatus", true, "validationStatus", passed, "validationRequirements", requirements,
                    "duration", System.currentTimeMillis() - start);
        } finally {
            FileUtils.deleteQuietly(folder.toFile());
        }
    }

    static ObjectNode styleCheck(String key, Map<String, String> sources, List<String> checks) throws Exception {
        Path folder = writeSources(sources);
        try {
            DefaultConfiguration treeWalker = new DefaultConfiguration("TreeWalker");
            for (String check : checks) {
                treeWalker.addChild(new DefaultConfiguration(check));
            }
            DefaultConfiguration configuration = new DefaultConfiguration("Checker");
            configuration.addProperty("charset", "UTF-8");
            configuration.addChild(treeWalker);

            Path src = folder.resolve("src");
            ArrayNode errors = mapper.createArrayNode();
            Checker checker = new Checker();
            checker.setModuleClassLoader(Checker.class.getClassLoader());
            checker.configure(configuration);
            checker.addListener(new AuditListener() {
                @Override
                public void addError(AuditEvent event) {
                    errors.add(object("fileName", src.relativize(Path.of(event.getFileName())).toString(),
                            "source", event.getSourceName(), "falureKey", event.getViolation().getKey(),
                            "severity", event.getSeverityLevel().getName(), "line", event.getLine(),
                            "column", event.getColumn(), "message", event.getMessage()));
                }

                @Override
                public void addException(AuditEvent event, Throwable throwable) {
                    errors.add(object("fileName", src.relativize(Path.of(event.getFileName())).toString(),
                            "severity", "error", "message", String.valueOf(throwable.getMessage())));
                }

                @Override
                public void auditStarted(AuditEvent event) {
                }

                @Override
                public void auditFinished(AuditEvent event) {
                }

                @Override
                public void fileStarted(AuditEvent event) {
                }

                @Override
                public void fileFinished(AuditEvent event) {
                }
            });
            checker.process(sources.keySet().stream().map(path -> src.resolve(path).toFile()).toList());
            checker.destroy();
            return object("type", "STYLE_CHECK", "taskKey", key, "status", "SUCCESS", "stylecheckStatus", errors.isEmpty(),
                    "stylecheckErrors", errors, "stylecheckOutput", errors.size() + " comment(s)");
        } finally {
            FileUtils.deleteQuietly(folder.toFile());
        }
    }

    /** Writes the sources under src/ of a new folder; a path that leads out of it is refused. */
    private static Path writeSources(Map<String, String> sources) throws IOException {
        Path folder = Files.createTempDirectory("portal-check");
        Path src = folder.resolve("src");
        for (Map.Entry<String, String> source : sources.entrySet()) {
            Path file = src.resolve(source.getKey()).normalize();
            if (!file.startsWith(src)) {
                FileUtils.deleteQuietly(folder.toFile());
                throw new IOException("Bad file path: " + source.getKey());
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.getValue());
        }
        return folder;
    }
}
