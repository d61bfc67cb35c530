package com.talnera.javadoc.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Service class for interacting with GitHub APIs.
 * This service class interacts with GitHub APIs to get the list of repositories and branches, create a pull request,
 * create a branch and commit changes. It also provides methods to create authentication headers for the GitHub APIs.
 */
@Service
@RequiredArgsConstructor
public class GitHubService implements GitService {
    
    private final RestTemplate restTemplate;
    
    @Value("${github.api-url}")
    private String githubApiBaseUrl;

    @Value("${github.token}")
    private String githubToken;

    @Value("${local.repo.path}")
    private String localRepoPath;
    
    /**
     * Get the list of repositories for the authenticated user.
     *
     * @param token The GitHub token used to authenticate the user.
     * @return A ResponseEntity containing a list of repositories.
     */
    public ResponseEntity<Object[]> getRepositories(String token) {
        HttpHeaders headers = createAuthHeaders(token);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        
        // The JSON array is mapped to plain objects, so callers get untyped maps per repository.
        return restTemplate.exchange(
            githubApiBaseUrl + "/user/repos",
            HttpMethod.GET,
            entity,
            Object[].class
        );
    }
    
    /**
     * Get the list of branches for a repository.
     *
     * @param owner The owner of the repository.
     * @param repo The name of the repository.
     * @param token The GitHub token used to authenticate the user.
     * @return A ResponseEntity containing a list of branches.
     */
    public ResponseEntity<Object[]> getBranches(String owner, String repo, String token) {
        HttpHeaders headers = createAuthHeaders(token);
        HttpEntity<String> entity = new HttpEntity<>(headers);
        
        // Owner and repo are joined into the path as given, so they must already be valid path
        // segments.
        return restTemplate.exchange(
            githubApiBaseUrl + "/repos/" + owner + "/" + repo + "/branches",
            HttpMethod.GET,
            entity,
            Object[].class
        );
    }
    
    /**
     * Create a pull request for a repository.
     *
     * @param owner The owner of the repository.
     * @param repo The name of the repository.
     * @param token The GitHub token used to authenticate the user.
     * @param title The title of the pull request.
     * @param body The body of the pull request.
     * @param head The head of the pull request.
     * @param base The base of the pull request.
     * @return A ResponseEntity containing the response from the GitHub API.
     */
    public ResponseEntity<Object> createPullRequest(String owner, String repo, String token,
                                                  String title, String body, String head, String base) {
        HttpHeaders headers = createAuthHeaders(token);
        
        // Create pull request body
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("title", title);
        requestBody.put("body", body);
        requestBody.put("head", head);
        requestBody.put("base", base);
        
        // The map is sent as the JSON body; head is the branch with the changes and base is the
        // branch to merge into.
        HttpEntity<Map<String, String>> entity = new HttpEntity<>(requestBody, headers);
        
        return restTemplate.exchange(
            githubApiBaseUrl + "/repos/" + owner + "/" + repo + "/pulls",
            HttpMethod.POST,
            entity,
            Object.class
        );
    }
    
    /**
     * Create a new branch for a repository.
     *
     * @param repoPath The local repository, or null for the configured one.
     * @param branchName The name of the branch to create.
     * @param baseBranch The name of the base branch.
     * @return True if the branch was created successfully, false otherwise.
     */
    public boolean createBranch(String repoPath, String branchName, String baseBranch) throws Exception {
        // Every git command runs inside the local repository, not in the JVM working directory.
        File repoDir = repoDir(repoPath);
        
        ProcessBuilder fetchPb = new ProcessBuilder("git", "fetch", "origin");
        fetchPb.directory(repoDir);
        Process fetchProcess = fetchPb.start();
        // The fetch result is not checked; a failed or timed-out fetch still moves on to the
        // checkout, and a timed-out one is stopped first.
        if (!fetchProcess.waitFor(2, TimeUnit.MINUTES)) {
            fetchProcess.destroy();
        }
        // The base branch is checked out first so that the new branch starts from it and not from
        // whatever was checked out before.
        ProcessBuilder checkoutBasePb = new ProcessBuilder("git", "checkout", baseBranch);
        checkoutBasePb.directory(repoDir);
        Process checkoutBaseProcess = checkoutBasePb.start();
        
        // A timeout counts as exit code 1, so a hung checkout fails the same way as a rejected
        // one.
        int checkoutBaseExitCode = checkoutBaseProcess.waitFor(1, TimeUnit.MINUTES) ? checkoutBaseProcess.exitValue() : 1;
        if (checkoutBaseExitCode != 0) {
            checkoutBaseProcess.destroy();
            throw new Exception("Failed to checkout base branch: " + baseBranch);
        }
        ProcessBuilder createBranchPb = new ProcessBuilder("git", "checkout", "-b", branchName);
        createBranchPb.directory(repoDir);
        Process createBranchProcess = createBranchPb.start();
        // This wait has no timeout, unlike the other git steps in this method.
        int exitCode = createBranchProcess.waitFor();
        // A non-zero exit here usually means the branch already exists, so it is reused by a plain
        // checkout and the result reports whether that succeeded.
        if (exitCode != 0) {
            ProcessBuilder checkoutPb = new ProcessBuilder("git", "checkout", branchName);
            checkoutPb.directory(repoDir);
            Process checkoutProcess = checkoutPb.start();
            return checkoutProcess.waitFor() == 0;
        }
        
        return true;
    }
    
    /**
     * Commit changes to a repository.
     *
     * @param repoPath The local repository, or null for the configured one.
     * @param branchName The name of the branch to commit to.
     * @param commitMessage The commit message.
     * @return True if the changes were committed successfully, false otherwise.
     */
    public boolean commitChanges(String repoPath, String branchName, String commitMessage) throws Exception {
        File repoDir = repoDir(repoPath);
        

        ProcessBuilder checkoutPb = new ProcessBuilder("git", "checkout", branchName);
        checkoutPb.directory(repoDir);
        Process checkoutProcess = checkoutPb.start();

        int checkoutExitCode = checkoutProcess.waitFor(1, TimeUnit.MINUTES) ? checkoutProcess.exitValue() : 1;
        if (checkoutExitCode != 0) {
            checkoutProcess.destroy();
            throw new Exception("Failed to checkout branch: " + branchName);
        }
        

        // Stages every change under the repository root, including files this service did not
        // write.
        ProcessBuilder addPb = new ProcessBuilder("git", "add", ".");
        addPb.directory(repoDir);
        Process addProcess = addPb.start();
        int addExitCode = addProcess.waitFor(2, TimeUnit.MINUTES) ? addProcess.exitValue() : 1;
        if (addExitCode != 0) {
            addProcess.destroy();
            throw new Exception("Failed to add changes");
        }
        

        ProcessBuilder commitPb = new ProcessBuilder("git", "commit", "-m", commitMessage);
        commitPb.directory(repoDir);
        // Git reports "nothing to commit" on standard output, so both streams are read together.
        commitPb.redirectErrorStream(true);
        Process commitProcess = commitPb.start();

        // Commit is awaited without a timeout; its output is read only after exit, so very large
        // output could block the child first.
        int commitExitCode = commitProcess.waitFor();
        if (commitExitCode != 0) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(commitProcess.getInputStream()));
            StringBuilder error = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                error.append(line).append("\n");
            }
            reader.close();
            
            // An empty commit is treated as success and returns before the push, so nothing is
            // pushed when there are no changes.
            if (error.toString().contains("nothing to commit")) {
                return true;
            } else {
                throw new Exception("Failed to commit changes: " + error);
            }
        }
        
        ProcessBuilder pushPb = new ProcessBuilder("git", "push", "origin", branchName);
        pushPb.directory(repoDir);
        Process pushProcess = pushPb.start();
        // A push that is still running after two minutes counts as a failure; exitValue is only
        // read once the wait returned true.
        boolean pushSuccess = pushProcess.waitFor(2, TimeUnit.MINUTES) && pushProcess.exitValue() == 0;
        pushProcess.destroy();

        return pushSuccess;
    }

    @Override
    public String cloneRepository(String repoUrl, String targetPath) throws Exception {
        runGit(null, "clone", repoUrl, targetPath);
        return new File(targetPath).getAbsolutePath();
    }

    @Override
    public String createPullRequest(String title, String body, String branchName, String baseBranch,
                                    String repoPath) throws Exception {
        if (!createBranch(repoPath, branchName, baseBranch)) {
            throw new Exception("Failed to create branch: " + branchName);
        }
        if (!commitChanges(repoPath, branchName, title)) {
            throw new Exception("Failed to push branch: " + branchName);
        }
        // The owner and repository are the last two segments of the origin URL.
        String[] origin = runGit(repoDir(repoPath), "remote", "get-url", "origin").strip()
                .replaceFirst("\\.git$", "").split("[/:]");
        ResponseEntity<Object> response = createPullRequest(origin[origin.length - 2], origin[origin.length - 1],
                githubToken, title, body, branchName, baseBranch);
        return String.valueOf(((Map<?, ?>) response.getBody()).get("html_url"));
    }

    @Override
    public boolean isGitRepository(String path) {
        return new File(path, ".git").exists();
    }

    @Override
    public boolean hasLocalChanges(String repoPath) {
        try {
            return !runGit(new File(repoPath), "status", "--porcelain").isBlank();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private File repoDir(String repoPath) {
        return new File(repoPath != null ? repoPath : localRepoPath);
    }

    /**
     * Runs git in the given folder (null for the working directory) and returns its output.
     */
    private String runGit(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new Exception("git " + args[0] + " failed: " + output.strip());
        }
        return output;
    }

    /**
     * Create authentication headers for the GitHub API.
     *
     * @param token The GitHub token used to authenticate the user.
     * @return A HttpHeaders object containing the authentication headers.
     */
    private HttpHeaders createAuthHeaders(String token) {
        HttpHeaders headers = new HttpHeaders();
        // GitHub accepts the "token" scheme for personal access tokens; the Accept header pins the
        // v3 JSON media type.
        headers.set("Authorization", "token " + token);
        headers.set("Accept", "application/vnd.github.v3+json");
        return headers;
    }
}
