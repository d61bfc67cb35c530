package com.talnera.javadoc.controller;

import com.talnera.javadoc.service.ProgressTracker;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller for additional documentation generation operations.
 * 
 * <p>This controller provides utility endpoints for managing the documentation
 * generation process.</p>
 */
@RestController
@RequestMapping("/api/doc")
@RequiredArgsConstructor
public class DocController {
    
    private final ProgressTracker progressTracker;
    
    /**
     * Resets the progress tracker.
     * 
     * @return success message
     */
    @PostMapping("/reset-progress")
    public ResponseEntity<String> resetProgress() {
        // Clears the same tracker as DocGenController's "/reset" route under the shared /api/doc
        // prefix.
        progressTracker.reset();
        return ResponseEntity.ok("Progress reset successfully");
    }
}
