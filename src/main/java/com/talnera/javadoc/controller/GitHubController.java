package com.talnera.javadoc.controller;

import com.talnera.javadoc.dto.CloneRequestDto;
import com.talnera.javadoc.dto.CloneResponseDto;
import com.talnera.javadoc.dto.PrRequestDto;
import com.talnera.javadoc.dto.PrResponseDto;
import com.talnera.javadoc.service.GitService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller for Git repository operations.
 * 
 * <p>This controller provides endpoints for cloning repositories, creating pull requests,
 * and checking local repository status for version control operations.</p>
 */
@Slf4j
@RestController
@RequestMapping("/api/github")
@RequiredArgsConstructor
public class GitHubController {
    
    private final GitService gitService;
    
    /**
     * Clones a remote Git repository to the local filesystem.
     * 
     * <p>The repository will be cloned to a directory in the user's home directory
     * under the specified target path. The directory will be created if it doesn't exist.</p>
     * 
     * @param request the clone request containing repository URL and target path
     * @return response with the local path to the cloned repository
     */
    @PostMapping("/clone")
    public ResponseEntity<CloneResponseDto> cloneRepository(@RequestBody CloneRequestDto request) {
        try {
            String userHome = System.getProperty("user.home");
            Path homePath = Paths.get(userHome).toAbsolutePath().normalize();
            Path targetPath = Paths.get(homePath.toString(), request.getTargetPath()).normalize();
            // Both paths are normalised first, and Path.startsWith compares whole name elements,
            // so "../other" is rejected and a sibling such as /home/user2 never counts as inside
            // /home/user.
            if (!targetPath.startsWith(homePath)) {
                throw new IllegalArgumentException("Target path must be within the user home directory");
            }
            
            File targetDir = targetPath.toFile();
            if (!targetDir.exists()) {
                // Creates missing parent directories as well. An existing directory is left as it
                // is.
                targetDir.mkdirs();
            }
            
            String fullPath = gitService.cloneRepository(request.getRepoUrl(), targetPath.toString());
            return ResponseEntity.ok(new CloneResponseDto(
                    fullPath,
                    "Repository cloned successfully"
            ));
        } catch (Exception e) {
            // Any failure, including the home-directory check above, is answered with 400 and the
            // exception message, with a null path.
            log.error("Failed to clone repository", e);
            return ResponseEntity.badRequest()
                    .body(new CloneResponseDto(
                            null,
                            "Failed to clone repository: " + e.getMessage()
                    ));
        }
    }
    
    /**
     * Creates a pull request in the specified Git repository.
     * 
     * @param request the pull request details including title, description, branches, and repository path
     * @return response with the pull request URL
     */
    @PostMapping("/create-pr")
    public ResponseEntity<PrResponseDto> createPullRequest(@RequestBody PrRequestDto request) {
        try {
            String prUrl = gitService.createPullRequest(
                    request.getTitle(),
                    request.getBody(),
                    request.getBranch(),
                    request.getBase(),
                    request.getRepoPath()
            );
            return ResponseEntity.ok(new PrResponseDto(
                    prUrl,
                    "Pull request created successfully"
            ));
        } catch (Exception e) {
            log.error("Failed to create pull request", e);
            return ResponseEntity.badRequest()
                    .body(new PrResponseDto(
                            null,
                            "Failed to create pull request: " + e.getMessage()
                    ));
        }
    }
    
    /**
     * Checks if a local directory is a Git repository and has uncommitted changes.
     * 
     * @param path the local filesystem path to check
     * @return response indicating if it's a Git repo and if there are local changes
     */
    @GetMapping("/check-local-changes")
    public ResponseEntity<Map<String, Object>> checkLocalChanges(@RequestParam String path) {
        try {
            boolean isGitRepo = gitService.isGitRepository(path);
            Map<String, Object> response = new HashMap<>();
            
            // When the path is not a repository, hasLocalChanges is never called and both flags
            // are reported as false.
            if (!isGitRepo) {
                response.put("isGitRepo", false);
                response.put("hasLocalChanges", false);
            } else {
                boolean hasChanges = gitService.hasLocalChanges(path);
                response.put("isGitRepo", true);
                response.put("hasLocalChanges", hasChanges);
            }
            
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("Failed to check local changes", e);
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("error", "Failed to check local changes: " + e.getMessage());
            // Unlike the clone and pull request endpoints, which answer failures with 400, this
            // one returns 500 with only an "error" key.
            return ResponseEntity.status(500).body(errorResponse);
        }
    }
}
