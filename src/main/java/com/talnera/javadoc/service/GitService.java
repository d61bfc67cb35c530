package com.talnera.javadoc.service;

/**
 * Git operations on a local repository; pull requests are opened with the configured GitHub token.
 */
public interface GitService {
    
    /**
     * Clone a repository
     * @param repoUrl The repository URL
     * @param targetPath The folder to clone into
     * @return The path to the cloned repository
     * @throws Exception if cloning fails
     */
    String cloneRepository(String repoUrl, String targetPath) throws Exception;
    
    /**
     * Create a new branch from the base branch, commit the changes, push it to origin and open
     * a pull request for it
     * @param title The pull request title, also the commit message
     * @param body The pull request body
     * @param branchName The name of the branch to create
     * @param baseBranch The branch to start from and merge into
     * @param repoPath The path to the local repository
     * @return The pull request URL
     * @throws Exception if commit, push or the pull request fails
     */
    String createPullRequest(String title, String body, String branchName, String baseBranch,
                           String repoPath) throws Exception;
    
    /**
     * Check if the given path is a git repository
     * @param path The path to check
     * @return true if it's a git repository
     */
    boolean isGitRepository(String path);
    
    /**
     * Check if there are any local changes in the git repository
     * @param repoPath The path to the git repository
     * @return true if there are local changes
     */
    boolean hasLocalChanges(String repoPath);
}
