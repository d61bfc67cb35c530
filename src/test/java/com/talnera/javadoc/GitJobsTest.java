/*
 * Integration tests for cloning, the local-changes check and pull request creation, run against a
 * bare repository on disk as origin. Before each test, user.home is pointed at a temporary folder
 * and the origin is built by running the git command line, and after each test the real home is
 * restored. Requests pass the origin's file path as the repository URL. The clone endpoint places
 * clones under the redirected home, as the assertions expect, and the pull request goes to the
 * GitHub API URL set in JobTestBase.
 */
package com.talnera.javadoc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Clone, local-changes check and pull request, with a local bare repository as origin and the
 * GitHub API stand-in.
 */
@SuppressWarnings("unchecked")
class GitJobsTest extends JobTestBase {

    @TempDir
    Path dir;

    Path home;
    Path origin;
    String realHome;

    @BeforeEach
    void createHomeAndOrigin() throws Exception {
        // user.home is a JVM-wide property, so its real value is saved here and restored after
        // each test, keeping other tests unaffected.
        realHome = System.getProperty("user.home");
        home = Files.createDirectories(dir.resolve("home"));
        System.setProperty("user.home", home.toString());
        // Its last two segments, acme/shop, reappear as owner and repository in the pull request
        // URL the test expects.
        origin = dir.resolve("remotes/acme/shop.git");
        Path seed = Files.createDirectories(dir.resolve("seed"));
        Files.writeString(seed.resolve("ShopService.java"), "class ShopService {\n    void sell() {}\n}\n");
        // -b main fixes the branch name that the tests later use as the base, whatever git's
        // default is.
        git(seed, "init", "-q", "-b", "main");
        git(seed, "add", ".");
        // The -c options give this single commit an author without relying on any git
        // configuration outside the seed.
        git(seed, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-qm", "init");
        git(dir, "clone", "-q", "--bare", seed.toString(), origin.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    /**
     * Runs git in the given directory with stderr merged into stdout. All output is read before
     * waitFor, so the process cannot block on a full pipe. A non-zero exit fails the test and
     * shows the output as the message.
     */
    private static String git(Path in, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(in.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private ResponseEntity<Map> cloneTo(String targetPath) {
        return rest.postForEntity("/api/github/clone", Map.of("repoUrl", origin.toString(), "targetPath", targetPath), Map.class);
    }

    private Map<String, Object> localChanges(Path path) {
        // The path is appended to the query string without URL encoding.
        return rest.getForObject("/api/github/check-local-changes?path=" + path, Map.class);
    }

    @Test
    void cloneGoesUnderHomeAndOnlyThere() {
        ResponseEntity<Map> cloned = cloneTo("work/shop");
        assertEquals(HttpStatus.OK, cloned.getStatusCode());
        assertEquals(home.resolve("work/shop").toString(), cloned.getBody().get("localPath"));
        assertThat(home.resolve("work/shop/ShopService.java")).exists();

        // "../outside" would resolve to a folder next to home, so the request must get a 400 and
        // the folder must not be created.
        ResponseEntity<Map> outside = cloneTo("../outside");
        assertEquals(HttpStatus.BAD_REQUEST, outside.getStatusCode());
        assertThat(outside.getBody().get("message").toString()).contains("within the user home");
        assertThat(dir.resolve("outside")).doesNotExist();
    }

    @Test
    void localChangesSeeAGenerateRun() {
        // The temp root itself is not a repository, so both flags are false.
        assertEquals(Map.of("isGitRepo", false, "hasLocalChanges", false), localChanges(dir));
        cloneTo("shop");
        Path clone = home.resolve("shop");
        assertEquals(Map.of("isGitRepo", true, "hasLocalChanges", false), localChanges(clone));

        // A generate run with no filters in the request must still change a file in the clone, so
        // that the check reports local changes.
        generate(Map.of("path", clone.toString()));
        assertEquals(Map.of("isGitRepo", true, "hasLocalChanges", true), localChanges(clone));
    }

    @Test
    void createPrPushesOneCommitAndOpensThePullRequest() throws Exception {
        cloneTo("shop");
        Path clone = home.resolve("shop");
        // Gives the clone an author identity, so the commit made for the pull request can be
        // created.
        git(clone, "config", "user.email", "dev@example.com");
        git(clone, "config", "user.name", "dev");
        Files.writeString(clone.resolve("ShopService.java"), "/** Sells. */\nclass ShopService {}\n");

        // No release branch exists, so the request fails while checking out the base, with a 400
        // that names the branch.
        ResponseEntity<Map> missingBase = rest.postForEntity("/api/github/create-pr", Map.of("title", "Add Javadoc",
                "body", "Generated", "branch", "javadoc", "base", "release", "repoPath", clone.toString()), Map.class);
        assertEquals(HttpStatus.BAD_REQUEST, missingBase.getStatusCode());
        assertThat(missingBase.getBody().get("message").toString()).contains("Failed to checkout base branch: release");

        ResponseEntity<Map> pr = rest.postForEntity("/api/github/create-pr", Map.of("title", "Add Javadoc",
                "body", "Generated", "branch", "javadoc", "base", "main", "repoPath", clone.toString()), Map.class);
        assertEquals(HttpStatus.OK, pr.getStatusCode());
        assertThat(pr.getBody().get("prUrl").toString()).matches("http://127\\.0\\.0\\.1:\\d+/acme/shop/pull/\\d+");
        // main..javadoc lists commits on javadoc that are not on main. Exactly one line, with the
        // title as its subject, shows that one commit was pushed.
        assertEquals("Add Javadoc", git(origin, "log", "--format=%s", "main..javadoc").strip());

        // Repeats the request with no new changes, and it must still succeed. The response body is
        // shown if it does not.
        ResponseEntity<Map> unchanged = rest.postForEntity("/api/github/create-pr", Map.of("title", "Add Javadoc",
                "body", "Generated", "branch", "javadoc", "base", "main", "repoPath", clone.toString()), Map.class);
        assertEquals(HttpStatus.OK, unchanged.getStatusCode(), String.valueOf(unchanged.getBody()));
    }
}
