/*
 * Base class for the integration tests. It boots the application on a random port with
 * llm.provider=ollama and starts stubs/stubs.py once per JVM. Through DynamicPropertySource it
 * points the Ollama URL, the GitHub API URL and the GitHub token at that stub server. It also
 * provides generate and status, which start a run over REST and read its progress.
 */
package com.talnera.javadoc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.awaitility.Awaitility;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program on a random port, pointed at stubs/stubs.py, the stand-in for Ollama, Bedrock and
 * the GitHub API, which is started once for the test run.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "llm.provider=ollama")
@SuppressWarnings("unchecked")
abstract class JobTestBase {

    /**
     * Null until the first call to stubUrl. After that, it holds the stub server's root URL for
     * every subclass in this JVM.
     */
    private static String stubUrl;

    @Autowired
    TestRestTemplate rest;

    @LocalServerPort
    int port;

    /**
     * synchronized so that contexts starting at the same time launch only one stub process.
     */
    static synchronized String stubUrl() {
        if (stubUrl == null) {
            // Binding port 0 lets the OS pick a free port, and that number is then passed to the
            // stub server.
            try (ServerSocket socket = new ServerSocket(0)) {
                int stubPort = socket.getLocalPort();
                // Closed here, and not only when the try block ends, because the Python process
                // must be able to bind the port once it starts.
                socket.close();
                Process process = new ProcessBuilder("python3", "stubs/stubs.py", String.valueOf(stubPort))
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // The hook stops the stub process when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                // The stand-in prints one line once it listens.
                new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
                stubUrl = "http://127.0.0.1:" + stubPort;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return stubUrl;
    }

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) {
        // The Ollama property gets the /api/generate path appended, while the GitHub API URL is
        // the bare server root.
        registry.add("ollama.base-url", () -> stubUrl() + "/api/generate");
        registry.add("github.api-url", JobTestBase::stubUrl);
        registry.add("github.token", () -> "test-token");
    }

    /** Starts a run and waits until it is complete; returns the status. */
    Map<String, Object> generate(Map<String, Object> request) {
        // The reply must be exactly "Processing started". The status endpoint is then polled for
        // up to 20 seconds until isComplete is true, and that final status is returned.
        assertEquals("Processing started", rest.postForObject("/api/doc/generate", request, String.class));
        Awaitility.await().atMost(Duration.ofSeconds(20))
                .until(() -> Boolean.TRUE.equals(status().get("isComplete")));
        return status();
    }

    Map<String, Object> status() {
        return rest.getForObject("/api/doc/status", Map.class);
    }
}
