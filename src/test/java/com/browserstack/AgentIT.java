/*
 * Tests the packaged agent end to end: a hub program from stubs/Hub.java runs once for the whole
 * class and prints a line for each session it receives, and a reader thread queues those lines.
 * Each test starts a child JVM with -javaagent, or attaches the agent later, in a folder holding a
 * browserstack.yml. It then checks the child's exit code, its output and the capabilities of the
 * sessions the hub printed. The queue outlives each test, so tests that count sessions clear it
 * first.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.Constants;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged agent jar the way a user does, in child JVMs, against the hub stand-in.
 */
class AgentIT {
    /**
     * The launcher of the JVM running the tests, so every child run uses the same Java.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final String AGENT = "-javaagent:" + System.getProperty("agent.jar");
    /**
     * Absolute because each child runs in another working directory, and a relative source path
     * would be resolved against that directory.
     */
    private static final String EXIT_PROGRAM = Path.of("src/test/programs/Exit.java").toAbsolutePath().toString();
    private static final String TWO_PLATFORMS = "platforms:\n  - os: Windows\n  - os: OS X\n";
    private static final BlockingQueue<String> hubOutput = new LinkedBlockingQueue<>();
    private static Process hub;
    private static String hubUrl;
    private static String seleniumClassPath;

    @TempDir
    Path dir;

    @BeforeAll
    static void startHub() throws Exception {
        seleniumClassPath = Files.readString(Path.of(System.getProperty("selenium.classpath"))).trim();
        // The hub runs with the agent jar as its class path, and its first output line is expected
        // to carry its URL.
        hub = new ProcessBuilder(JAVA, "-cp", System.getProperty("agent.jar"), "stubs/Hub.java", "0").redirectErrorStream(true).start();
        // Drains the hub's merged output into the queue so the hub can't block on a full pipe; as
        // a daemon thread it doesn't keep the test JVM alive.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(hub.getInputStream())).lines().forEach(hubOutput::add));
        reader.setDaemon(true);
        reader.start();
        String listening = hubOutput.poll(60, TimeUnit.SECONDS);
        hubUrl = listening.substring(listening.indexOf("http://"));
    }

    @AfterAll
    static void stopHub() {
        hub.destroy();
    }

    /** A finished child run. */
    private static class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /** Runs a command in a folder with the hub stand-in, and the account when asked, in its environment. */
    private static Run run(Path folder, boolean withAccount, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true);
        // Drops inherited BROWSERSTACK_ variables and platformIndex so the developer's own
        // account, hub or a pinned platform can't reach the run; the account is added back only
        // when asked.
        builder.environment().keySet().removeIf(name -> name.startsWith("BROWSERSTACK_") || name.equals("platformIndex"));
        if (withAccount) {
            builder.environment().put("BROWSERSTACK_USERNAME", "alice");
            builder.environment().put("BROWSERSTACK_ACCESS_KEY", "alice-key");
        }
        // Always set, so every session the agent redirects reaches this hub instead of the default
        // in Constants.
        builder.environment().put("BROWSERSTACK_HUB_URL", hubUrl);
        Process process = builder.start();
        // Reads to the end of the stream before waiting, so a child with much output can't stall
        // on a full pipe; the output becomes the message of any failed assertion.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return new Run(process.exitValue(), output);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> sessions(int count) throws Exception {
        List<Map<String, Object>> sessions = new ArrayList<>();
        while (sessions.size() < count) {
            String line = hubOutput.poll(30, TimeUnit.SECONDS);
            assertTrue(line != null, "the hub saw " + sessions.size() + " of " + count + " sessions");
            if (line.startsWith("Session ")) sessions.add(new ObjectMapper().readValue(line.substring(line.indexOf('{')), Map.class));
        }
        return sessions;
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> each(List<Map<String, Object>> sessions, String key) {
        // Takes each session's value under bstack:options and falls back to the session's top
        // level for keys such as browserName; as a set the sessions compare in any order, e.g.
        // sessions on Windows and OS X give {Windows, OS X}.
        return sessions.stream().map(s -> ((Map<String, Object>) s.get("bstack:options")).getOrDefault(key, s.get(key))).collect(Collectors.toSet());
    }

    @Test
    void theExampleGetsOneSessionPerPlatformWithTheAccountAndLocal() throws Exception {
        hubOutput.clear();
        // The example folder's configuration is expected to name two platforms. With the framework
        // taken as java, which doesn't run platforms inside one JVM, the agent starts one child
        // run per platform, and each child creates the example's single driver.
        Run result = run(Path.of("example"), true, JAVA, AGENT, "-cp", seleniumClassPath, "Example.java");
        String output = result.output;

        assertEquals(0, result.exitCode, output);
        // split with -1 keeps empty trailing pieces, so the piece count minus one is exactly how
        // often the tunnel start line appears; one means the tunnel started once in the parent and
        // not in each child.
        assertEquals(1, output.split("Local stand-in started", -1).length - 1, output);
        assertTrue(output.contains("localIdentifier example-tunnel"), output);
        List<Map<String, Object>> sessions = sessions(2);
        assertEquals(Set.of("Windows", "OS X"), each(sessions, "os"));
        assertEquals(Set.of("11", "Sonoma"), each(sessions, "osVersion"));
        assertEquals(Set.of("chrome", "safari"), each(sessions, "browserName"));
        assertEquals(Set.of("alice"), each(sessions, "userName"));
        assertEquals(Set.of("alice-key"), each(sessions, "accessKey"));
        assertEquals(Set.of("example-build"), each(sessions, "buildName"));
        // The framework name, then "-javaagent/", then the agent's version, which is how the SDK
        // capability is built.
        assertEquals(Set.of("java-javaagent/" + Constants.JAVAAGENT_VERSION), each(sessions, "browserstackSDK"));
        assertEquals(Set.of(true), each(sessions, "local"));
        assertEquals(Set.of("example-tunnel"), each(sessions, "localIdentifier"));
    }

    @Test
    void aFailingChildRunEndsTheRunWithItsCode() throws Exception {
        Files.writeString(dir.resolve("browserstack.yml"), TWO_PLATFORMS);
        // With two platforms the run fans out into child runs; each child exits with 3, that code
        // is stored, and it becomes the parent's exit code.
        Run result = run(dir, true, JAVA, AGENT, EXIT_PROGRAM, "3");
        assertEquals(3, result.exitCode, result.output);

        // A framework key with no value sets no framework, which fans out too.
        Files.writeString(dir.resolve("browserstack.yml"), TWO_PLATFORMS + "framework:\n");
        result = run(dir, true, JAVA, AGENT, EXIT_PROGRAM, "3");
        assertEquals(3, result.exitCode, result.output);
    }

    @Test
    void refusesToStartWithoutAnAccount() throws Exception {
        // No account in the environment and no yml in the fresh folder, so start-up must fail with
        // the message checked below.
        Run result = run(dir, false, JAVA, AGENT, EXIT_PROGRAM, "0");
        assertNotEquals(0, result.exitCode);
        assertTrue(result.output.contains("Empty userName or accessKey"), result.output);
    }

    @Test
    void logLevelDecidesWhetherTheVersionLineIsPrinted() throws Exception {
        Files.writeString(dir.resolve("browserstack.yml"), "logLevel: debug\n");
        Run debug = run(dir, true, JAVA, AGENT, EXIT_PROGRAM, "0");
        Files.writeString(dir.resolve("browserstack.yml"), "logLevel: info\n");
        Run info = run(dir, true, JAVA, AGENT, EXIT_PROGRAM, "0");

        assertEquals(0, debug.exitCode, debug.output);
        assertEquals(0, info.exitCode, info.output);
        // Only the debug level prints the version line; the info level hides it.
        assertTrue(debug.output.contains("JavaAgent Version " + Constants.JAVAAGENT_VERSION), debug.output);
        assertFalse(info.output.contains("JavaAgent Version"), info.output);
    }

    @Test
    void attachedToARunningJvmItSendsLaterDriversToTheHub() throws Exception {
        hubOutput.clear();
        Files.writeString(dir.resolve("browserstack.yml"), "buildName: attached\n");
        // allowAttachSelf lets the program attach the agent jar, passed as its argument, to its
        // own JVM; drivers created after that must still reach the hub with the yml's buildName.
        Run result = run(dir, true, JAVA, "-Djdk.attach.allowAttachSelf=true", "-cp", seleniumClassPath,
                Path.of("src/test/programs/Attach.java").toAbsolutePath().toString(), System.getProperty("agent.jar"));

        assertEquals(0, result.exitCode, result.output);
        List<Map<String, Object>> sessions = sessions(1);
        assertEquals(Set.of("alice"), each(sessions, "userName"));
        assertEquals(Set.of("attached"), each(sessions, "buildName"));
    }
}
