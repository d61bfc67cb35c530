/*
 * Integration tests that drive the generator through the REST API over a temporary source tree,
 * then check which files gained Javadoc, the status counters, the skipped, failed, error and CSV
 * reports, abort, both resets, the filter config and the STOMP progress topic. Each test writes
 * files into its own fresh tree, and most start a run with generate from JobTestBase, which blocks
 * until the status reports isComplete. All tests share one application context, so filters sent by
 * one request stay in place for the next. The @Order(1) test therefore runs first, and the
 * unordered tests run after it.
 */
package com.talnera.javadoc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The generation jobs with llm.provider=ollama, against the Ollama stand-in. The requests change
 * the shared filters, so the context is not reused after this class.
 */
@SuppressWarnings("unchecked")
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GenerationJobsTest extends JobTestBase {

    /**
     * Sample class with one method in each case: count already has Javadoc, find takes parameters
     * and declares a throws clause, clear is named in excludeMethods, and Inner.hidden sits in a
     * nested class. The first test compares this whole file, so only find may change, and the
     * inline comment after return must survive.
     */
    static final String SERVICE = """
            package com.shop;

            public class OrderService {

                /**
                 * Already documented.
                 */
                public int count() {
                    return 0;
                }

                public String find(int index, String prefix) throws IllegalStateException {
                    return prefix + index; // kept
                }

                public void clear() {
                }

                static class Inner {
                    void hidden() {}
                }
            }
            """;

    /**
     * JUnit injects a new empty directory for each test method, so files never carry over between
     * tests.
     */
    @TempDir
    Path tree;

    /**
     * Two modules, a documented and an excluded method, an excluded class, a rejected package, a
     * file that does not parse and one in a module that is not selected.
     */
    private void writeTree() throws Exception {
        write("module-a/src/com/shop/OrderService.java", SERVICE);
        // Its name contains Legacy, the exclude pattern that generateTree sends, and the test
        // expects it to stay without Javadoc.
        write("module-a/src/com/shop/LegacyService.java", "package com.shop;\nclass LegacyService { void old() {} }\n");
        // Lies in the program's own package, and the test expects it to stay without Javadoc.
        write("module-a/src/com/talnera/javadoc/OwnService.java",
                "package com.talnera.javadoc;\nclass OwnService { void run() {} }\n");
        // Indented with a tab, so the assertion below can check that the inserted comment follows
        // the tab indent and not spaces.
        write("module-b/src/com/shop/PayHelper.java",
                "package com.shop;\nclass PayHelper {\n\tboolean pay(long cents) { return true; }\n}\n");
        // The parameter list is never closed, so parsing fails. The failed-files report is
        // expected to list it with "Parse error", and the error log with ParseProblemException.
        write("module-b/src/com/shop/Broken.java", "package com.shop;\nclass BrokenService { void x( {}\n");
        // module-c is not in the modules list of generateTree, so this file is expected in the
        // skipped report as outside the selection.
        write("module-c/src/com/shop/OtherService.java", "package com.shop;\nclass OtherService { void y() {} }\n");
    }

    private void write(String file, String content) throws Exception {
        // Parent folders are created first because Files.writeString does not create them. An
        // existing file is overwritten.
        Files.createDirectories(tree.resolve(file).getParent());
        Files.writeString(tree.resolve(file), content);
    }

    private Map<String, Object> generateTree() {
        // Selects module-a and module-b and keeps only classes whose names match Service or
        // Helper. It drops names matching Legacy and methods named clear.
        return generate(Map.of("path", tree.toString(), "modules", List.of("module-a", "module-b"),
                "filters", Map.of("classFilters", List.of("Service", "Helper"), "excludePatterns", List.of("Legacy"),
                        "excludeMethods", List.of("clear"))));
    }

    @Test
    void generateWritesJavadocOnlyWhereTheFiltersAllow() throws Exception {
        writeTree();
        Map<String, Object> status = generateTree();

        // Builds the expected file from SERVICE by inserting the comment before find. indent(4)
        // gives each line of the block the class-member indent, and stripTrailing drops the
        // newline indent() appends, so the block joins the rest of the find line.
        assertEquals(SERVICE.replace("    public String find", """
                /**
                 * Find.
                 *
                 * @param index the index
                 * @param prefix the prefix
                 * @return the String result
                 * @throws IllegalStateException if the operation fails
                 */
                public String find""".indent(4).stripTrailing()), Files.readString(tree.resolve("module-a/src/com/shop/OrderService.java")));
        assertThat(Files.readString(tree.resolve("module-b/src/com/shop/PayHelper.java")))
                .contains("class PayHelper {\n\t/**\n\t * Pay.\n\t *\n\t * @param cents the cents\n");
        for (String untouched : List.of("module-a/src/com/shop/LegacyService.java",
                "module-a/src/com/talnera/javadoc/OwnService.java", "module-c/src/com/shop/OtherService.java")) {
            assertThat(Files.readString(tree.resolve(untouched))).doesNotContain("/**");
        }

        // Expects 2 methods in all, from OrderService.find and PayHelper.pay, with 3 processed
        // files, 2 skipped and 4 counted in the total.
        assertThat(status).containsEntry("processedFiles", 3).containsEntry("totalMethods", 2)
                .containsEntry("skippedFiles", 2).containsEntry("totalFiles", 4).containsKey("duration");
        assertThat(status.get("progress").toString()).startsWith("4/4 files done (100%)");
    }

    @Test
    void reportsListSkippedFailedAndProcessedFiles() throws Exception {
        writeTree();
        generateTree();

        Map<String, Object> skipped = rest.getForObject("/api/doc/skipped-files", Map.class);
        // The two skip reasons must appear exactly once each, in any order, so a third skipped
        // file or a duplicate reason fails.
        assertThat((List<Map<String, String>>) skipped.get("files")).extracting(file -> file.get("reason"))
                .containsExactlyInAnyOrder("Package excluded from documentation", "Not in the selected modules or packages");
        Map<String, Object> failed = rest.getForObject("/api/doc/failed-files", Map.class);
        assertThat(failed).containsEntry("count", 1);
        assertThat(failed.get("files").toString()).contains("Broken.java", "Parse error");
        assertThat(rest.getForObject("/api/doc/errors", String.class)).contains("Broken.java", "ParseProblemException");

        // One header row plus one row per processed file, giving 4 lines for 3 files. The
        // OrderService row must show 1 method, Processed, and a timestamp beginning with a
        // four-digit year.
        List<String> csv = rest.getForObject("/api/doc/export-csv", String.class).lines().toList();
        assertEquals("File,Methods Documented,Status,Timestamp", csv.get(0));
        assertThat(csv).hasSize(4).anyMatch(row -> row.matches(".*OrderService.java,1,Processed,\\d{4}-.*"));

        Map<String, Object> metric = rest.getForObject("/actuator/metrics/files.processed.total", Map.class);
        // Checks only for at least 2, because the counter belongs to the shared context and may
        // already include runs from earlier tests.
        assertThat((Double) ((Map<String, Object>) ((List<Object>) metric.get("measurements")).get(0)).get("value")).isGreaterThanOrEqualTo(2);
        assertThat(metric.get("availableTags").toString()).contains("tag=application, values=[javadoc-generator]");
    }

    @Test
    void missingPathEndsTheRunWithItsError() {
        // The path does not exist, but the run still completes: it reports zero files, and the
        // error log names NoSuchFileException and the missing folder.
        Map<String, Object> status = generate(Map.of("path", tree.resolve("missing").toString()));

        assertThat(status).containsEntry("totalFiles", 0);
        assertThat(rest.getForObject("/api/doc/errors", String.class)).contains("NoSuchFileException", "missing");
    }

    @Test
    void abortStopsTakingFiles() throws Exception {
        // 300 classes with two methods each give the run enough work that the abort can arrive
        // before all files are done.
        for (int i = 0; i < 300; i++) {
            write("S" + i + "Service.java", "class S" + i + "Service { int a() { return 1; } int b() { return 2; } }");
        }
        // Posts directly instead of calling generate, because generate would wait for completion
        // and the abort must be sent while the run is still going.
        rest.postForObject("/api/doc/generate", Map.of("path", tree.toString(), "filters", Map.of("classFilters",
                List.of("Service"), "excludePatterns", List.of(), "excludeMethods", List.of())), String.class);
        assertEquals("Documentation generation aborted", rest.postForObject("/api/doc/abort", null, String.class));

        // After the abort the run must still reach isComplete. Fewer than 300 processed files and
        // a progress text ending in "aborted" show that it stopped early.
        Awaitility.await().atMost(Duration.ofSeconds(20)).until(() -> Boolean.TRUE.equals(status().get("isComplete")));
        assertThat((Integer) status().get("processedFiles")).isLessThan(300);
        assertThat(status().get("progress").toString()).endsWith("aborted");
    }

    @Test
    void bothResetsEmptyTheProgress() throws Exception {
        writeTree();
        // Each endpoint is tested after a fresh run, so there are counters, failures and errors
        // for it to clear.
        for (String reset : List.of("/api/doc/reset", "/api/doc/reset-progress")) {
            generateTree();
            assertEquals("Progress reset successfully", rest.postForObject(reset, null, String.class));
            assertThat(status()).containsEntry("processedFiles", 0).containsEntry("skippedFiles", 0)
                    .containsEntry("totalMethods", 0).containsEntry("isComplete", false);
            assertThat(rest.getForObject("/api/doc/failed-files", Map.class)).containsEntry("count", 0);
            assertEquals("No errors", rest.getForObject("/api/doc/errors", String.class));
        }
    }

    /** Runs first, while the filters are still the configured ones. */
    @Test
    @Order(1)
    void configShowsConfiguredFiltersThenThoseOfAGenerateRequest() {
        // Before any generate request, the filters come from configuration, with Service and
        // Helper among the class filters and no package filters.
        Map<String, Object> filters = rest.getForObject("/api/config/filters", Map.class);
        assertThat((List<Object>) filters.get("classFilters")).contains("Service", "Helper");
        assertThat(filters).containsEntry("packageFilters", List.of());

        // The tree is still empty here, so the run ends at once. Its only effect is to replace the
        // shared filters with those of this request.
        generate(Map.of("path", tree.toString(), "filters", Map.of("classFilters", List.of("Dao"),
                "excludePatterns", List.of("Legacy"), "excludeMethods", List.of("clear"))));

        Map<String, Object> all = rest.getForObject("/api/config", Map.class);
        assertThat((Map<String, Object>) all.get("filters")).containsEntry("classFilters", List.of("Dao"))
                .containsEntry("excludePatterns", List.of("Legacy"));
    }

    @Test
    void progressTopicEndsWithEveryFileAndThePrBody() throws Exception {
        writeTree();
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // The Jackson converter turns each JSON frame into the Map that getPayloadType asks for.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // Connects to the /ws endpoint on the server's random port and waits at most 5 seconds for
        // the STOMP session.
        StompSession session = client.connectAsync("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() {
        }).get(5, TimeUnit.SECONDS);
        // The client delivers frames on its own thread, and the thread-safe queue hands them to
        // the test thread.
        BlockingQueue<Map<String, Object>> updates = new LinkedBlockingQueue<>();
        session.subscribe("/topic/progress", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                updates.add((Map<String, Object>) payload);
            }
        });
        // Gives the SUBSCRIBE frame time to reach the server before the run starts, so that the
        // run's updates are delivered.
        Thread.sleep(200);
        generateTree();

        Map<String, Object> last;
        // Waits up to 10 seconds for each update. It stops at a timeout, which leaves null and
        // fails the next assertion, or at a complete update whose PR body names this test's tree,
        // so that updates from earlier runs in the shared context are passed over.
        do {
            last = updates.poll(10, TimeUnit.SECONDS);
        } while (last != null && !(Boolean.TRUE.equals(last.get("isComplete"))
                && last.get("prBody").toString().contains(tree.toString())));
        assertThat(last).isNotNull().containsEntry("processedFiles", 3).containsKey("duration");
        // Three recently processed files, matching the processedFiles count of 3.
        assertThat((List<Object>) last.get("recentlyProcessedFiles")).hasSize(3);
        assertThat(last.get("prBody").toString()).contains("Methods documented: 2", "OrderService.java");
        session.disconnect();
    }
}
