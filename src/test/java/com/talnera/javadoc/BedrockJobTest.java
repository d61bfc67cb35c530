/*
 * Runs the full application with llm.provider=bedrock against a local HTTP server that the AWS SDK
 * is pointed at through system properties. When not failing, the server forwards each request to
 * the address from stubUrl() and relays its answer; when failing, it answers 500. One test checks
 * the written Javadoc and that two methods cost one bulk call. The other test sets failing and
 * checks that two retries give three requests, three failed-call counts, a failed file and an
 * untouched source. The static server and flags are shared by both tests, which is why the counter
 * is reset and failing is cleared in finally.
 */
package com.talnera.javadoc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Generation with llm.provider=bedrock. The AWS SDK reaches the stand-in through a local server
 * that counts the InvokeModel requests and answers 500 while {@link #failing} is set.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"llm.provider=bedrock",
        "aws.bedrock.rate-limit.max-retries=2", "aws.bedrock.rate-limit.initial-backoff-ms=10"})
@SuppressWarnings("unchecked")
class BedrockJobTest extends JobTestBase {

    static HttpServer bedrock;
    // volatile because server handler threads read it while the test thread sets it.
    static volatile boolean failing;
    // Counts every request the server receives, whether failing or not.
    static final AtomicInteger requests = new AtomicInteger();

    @TempDir
    Path tree;

    @BeforeAll
    static void startBedrockEndpoint() throws Exception {
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        // Port 0 lets the system pick a free port.
        bedrock = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handles every path, appending the raw path to the stubUrl() address so the model path
        // reaches it unchanged.
        bedrock.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Default answer, sent when failing or when forwarding is interrupted.
            byte[] answer = "{\"message\":\"internal failure\"}".getBytes();
            int status = 500;
            if (!failing) {
                try {
                    // Only the body is forwarded, not the headers.
                    HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(
                                    URI.create(stubUrl() + exchange.getRequestURI().getRawPath()))
                            .POST(HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()))
                            .build(), HttpResponse.BodyHandlers.ofByteArray());
                    status = response.statusCode();
                    answer = response.body();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        bedrock.start();
        // The SDK's standard endpoint and credential settings; the program names no address.
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + bedrock.getAddress().getPort());
        // The SDK needs credentials to sign the request; the local server does not check the
        // signature.
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
    }

    @AfterAll
    static void stopBedrockEndpoint() {
        bedrock.stop(0);
    }

    // Two undocumented methods, so the run uses a bulk prompt.
    private Path writeService() throws Exception {
        Path file = tree.resolve("BillingService.java");
        Files.writeString(file, "class BillingService {\n    int bill(int cents) { return cents; }\n    void close() {}\n}\n");
        return file;
    }

    // Reads the first measurement of an actuator metric; for a counter that is its running total,
    // so tests compare values before and after.
    private double meter(String name) {
        Map<String, Object> metric = rest.getForObject("/actuator/metrics/" + name, Map.class);
        return (Double) ((Map<String, Object>) ((List<Object>) metric.get("measurements")).get(0)).get("value");
    }

    @Test
    void generateWritesJavadocThroughBedrock() throws Exception {
        Path file = writeService();
        // Read before the run because counters persist across tests in the shared context.
        double callsBefore = meter("bedrock.calls.total");

        // A totalMethods of 2 shows that both methods were found.
        assertThat(generate(Map.of("path", tree.toString()))).containsEntry("totalMethods", 2);

        assertEquals("""
                class BillingService {
                    /**
                     * Bill.
                     *
                     * @param cents the cents
                     * @return the int result
                     */
                    int bill(int cents) { return cents; }
                    /**
                     * Close.
                     */
                    void close() {}
                }
                """, Files.readString(file));
        // Only one call for both methods, from the bulk prompt.
        assertEquals(callsBefore + 1, meter("bedrock.calls.total"));
    }

    @Test
    void failingAnswersAreRetriedThenTheFileFails() throws Exception {
        Path file = writeService();
        failing = true;
        try {
            // Reset because the other test may already have sent requests.
            requests.set(0);
            double failedBefore = meter("bedrock.calls.failed");

            assertThat(generate(Map.of("path", tree.toString()))).containsEntry("processedFiles", 0);

            // maxRetries=2 from the test properties allows one attempt plus two retries, and 3
            // requests also shows the SDK did not retry on its own.
            assertEquals(3, requests.get());
            assertEquals(failedBefore + 3, meter("bedrock.calls.failed"));
            Map<String, Object> failed = rest.getForObject("/api/doc/failed-files", Map.class);
            // The recorded reason is withRetry's message after maxRetries + 1 attempts.
            assertThat(failed.get("files").toString()).contains(file.toString(), "LLM call failed after 3 attempts");
            // The file stays unchanged when generation fails.
            assertThat(Files.readString(file)).doesNotContain("/**");
        } finally {
            // Cleared in finally so a failed assertion does not leave the server failing for the
            // other test.
            failing = false;
        }
    }
}
