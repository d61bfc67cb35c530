package com.talnera.javadoc.service;

/**
 * Git operations on a cloned repository, authenticated with a personal access token.
 */
public interface GitService {
    
    /**
     * Clone a repository
     * @param repoUrl The GitHub repository URL
     * @param token GitHub personal access token
     * @return The path to the cloned repository
     * @throws Exception if cloning fails
     */
    String cloneRepository(String repoUrl, String token) throws Exception;
    
    /**
     * Create a new branch, commit changes, and push to GitHub
     * @param repoPath The path to the local repository
     * @param branchName The name of the branch to create
     * @param commitMessage The commit message
     * @param token GitHub personal access token
     * @return The branch URL
     * @throws Exception if commit or push fails
     */
    String createPullRequest(String repoPath, String branchName, String commitMessage, 
                           String repoUrl, String token) throws Exception;
    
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
