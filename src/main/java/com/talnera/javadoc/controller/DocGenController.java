package com.talnera.javadoc.controller;

import com.talnera.javadoc.config.FilterConfig;
import com.talnera.javadoc.factory.DocGeneratorServiceFactory;
import com.talnera.javadoc.model.GenerateRequest;
import com.talnera.javadoc.service.DocGeneratorService;
import com.talnera.javadoc.service.ProgressTracker;
import com.talnera.javadoc.service.WebSocketService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller for managing documentation generation operations.
 * 
 * <p>This controller provides endpoints for configuring, triggering, and monitoring
 * the Java documentation generation process.</p>
 */
@RestController
@RequestMapping("/api/doc")
@RequiredArgsConstructor
public class DocGenController {
    
    private final DocGeneratorServiceFactory docGeneratorServiceFactory;
    private final ProgressTracker progressTracker;
    private final WebSocketService webSocketService;
    /**
     * Shared filter bean. Generate requests overwrite its fields, and the changes persist for
     * later runs and for the config endpoints.
     */
    private final FilterConfig filterConfig;
    
    /**
     * Initiates the documentation generation process for specified source code.
     * 
     * <p>This endpoint accepts a path to Java source code and optional filtering parameters
     * to generate JavaDoc documentation using the configured LLM service.</p>
     * 
     * @param request the generation request containing path, filters, and modules
     * @return response with processing status message
     */
    @PostMapping("/generate")
    public ResponseEntity<String> generateDocs(@RequestBody GenerateRequest request) {
        // Clears counts from any previous run before the new filters and modules take effect.
        progressTracker.reset();
        
        // Apply filters if provided
        if (request.getFilters() != null) {
            // Only keys present in the map are changed. Omitted filter types keep their earlier
            // values, including ones set by previous requests.
            updateFilterConfig(request.getFilters());
        }
        
        // Store selected modules
        filterConfig.setSelectedModules(request.getModules());
        
        // Unlike the filters, modules were replaced unconditionally above, so a request without
        // them overrides any earlier module selection.
        webSocketService.startProgressUpdates();
        DocGeneratorService service = docGeneratorServiceFactory.getDocGeneratorService();
        // The path string is used as given, so a relative path resolves against the server's
        // working directory. Modules reach the service both here and through filterConfig.
        service.processDirectory(Path.of(request.getPath()), 
                                request.getModules()); // Pass modules
        return ResponseEntity.ok("Processing started");
    }
    
    /**
     * Retrieves the current status of documentation generation.
     * 
     * <p>Returns detailed progress information including file counts,
     * processed methods, and recent activity.</p>
     * 
     * @return comprehensive status information
     */
    @GetMapping("/status")
    public ResponseEntity<Map<String, Object>> getStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("totalFiles", progressTracker.getFilesToProcess());
        status.put("processedFiles", progressTracker.getProcessedFiles());
        status.put("skippedFiles", progressTracker.getSkippedFiles());
        status.put("totalMethods", progressTracker.getTotalMethods());
        status.put("progress", progressTracker.getProgressSummary());
        // The status view asks for up to 100000 recent entries, while the CSV export asks for
        // 1000.
        status.put("recentlyProcessedFiles", progressTracker.getRecentlyProcessedFiles(100000));
        status.put("isComplete", progressTracker.isComplete());
        
        // Add duration information if generation is complete
        if (progressTracker.isComplete()) {
            status.put("duration", progressTracker.getDuration());
        }
        
        return ResponseEntity.ok(status);
    }
    
    /**
     * Exports the processing results to a CSV file.
     * 
     * <p>Generates a downloadable CSV report with details
     * of up to 1000 recently processed files.</p>
     * 
     * @param response the HTTP response for file download
     * @throws IOException if an I/O error occurs during export
     */
    @GetMapping("/export-csv")
    public void exportToCsv(HttpServletResponse response) throws IOException {
        // Uses local server time to the second, so exports made within the same second get the
        // same file name.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String filename = "javadoc_report_" + timestamp + ".csv";
        
        response.setContentType("text/csv");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        
        // Try-with-resources closes the writer, which also completes the response body.
        try (PrintWriter writer = response.getWriter()) {
            writer.println("File,Methods Documented,Status,Timestamp");
            
            List<Map<String, Object>> processedFiles = progressTracker.getRecentlyProcessedFiles(1000);
            for (Map<String, Object> file : processedFiles) {
                // Values are joined with commas as they are. The Status column is always the
                // literal "Processed", and a missing map entry prints as "null".
                writer.println(file.get("filename") + "," + 
                             file.get("methodsProcessed") + "," + 
                             "Processed," + 
                             file.get("timestamp"));
            }
        }
    }
    
    /**
     * Resets the progress tracking for a new documentation generation run.
     * 
     * @return success message
     */
    @PostMapping("/reset")
    public ResponseEntity<String> resetProgress() {
        progressTracker.reset();
        return ResponseEntity.ok("Progress reset successfully");
    }
    
    /**
     * Aborts the ongoing documentation generation process.
     * 
     * @return success message
     */
    @PostMapping("/abort")
    public ResponseEntity<String> abortProcess() {
        progressTracker.abort();
        return ResponseEntity.ok("Documentation generation aborted");
    }
    
    /**
     * Retrieves all errors that occurred during processing.
     * 
     * @return formatted error report as text
     */
    @GetMapping("/errors")
    public ResponseEntity<String> getAllErrors() {
        return ResponseEntity.ok(progressTracker.getAllErrorsAsText());
    }
    
    /**
     * Retrieves details about skipped files.
     * 
     * @return information about skipped files and reasons
     */
    @GetMapping("/skipped-files")
    public ResponseEntity<Map<String, Object>> getSkippedFiles() {
        Map<String, Object> result = new HashMap<>();
        result.put("count", progressTracker.getSkippedFiles());
        
        List<Map<String, String>> skippedFiles = new ArrayList<>();
        for (String filePath : progressTracker.getSkippedFilesList()) {
            Map<String, String> fileInfo = new HashMap<>();
            fileInfo.put("filepath", filePath);
            fileInfo.put("reason", progressTracker.getSkippedFileReason(filePath));
            skippedFiles.add(fileInfo);
        }
        
        result.put("files", skippedFiles);
        return ResponseEntity.ok(result);
    }
    
    /**
     * Retrieves details about failed files.
     * 
     * @return information about failed files and errors
     */
    @GetMapping("/failed-files")
    public ResponseEntity<Map<String, Object>> getFailedFiles() {
        Map<String, Object> result = new HashMap<>();
        result.put("count", progressTracker.getFailedFiles());
        
        List<Map<String, String>> failedFiles = new ArrayList<>();
        for (String filePath : progressTracker.getFailedFilesList()) {
            Map<String, String> fileInfo = new HashMap<>();
            fileInfo.put("filepath", filePath);
            fileInfo.put("reason", progressTracker.getFailedFileReason(filePath));
            failedFiles.add(fileInfo);
        }
        
        result.put("files", failedFiles);
        return ResponseEntity.ok(result);
    }
    
    /**
     * The casts are unchecked: a non-list value fails here, and a list with non-string elements
     * only fails once its patterns are used. Each target-type branch copies the map before
     * replacing one entry, so the map object previously held by the bean is never modified.
     */
    private void updateFilterConfig(Map<String, Object> filters) {
        if (filters.containsKey("packageFilters")) {
            List<String> packageFilters = (List<String>) filters.get("packageFilters");
            Map<String, List<String>> targetClassPatterns = new HashMap<>(filterConfig.getTargetClassPatterns());
            targetClassPatterns.put("package", packageFilters);
            filterConfig.setTargetClassPatterns(targetClassPatterns);
        }
        if (filters.containsKey("classFilters")) {
            List<String> classFilters = (List<String>) filters.get("classFilters");
            Map<String, List<String>> targetClassPatterns = new HashMap<>(filterConfig.getTargetClassPatterns());
            targetClassPatterns.put("class", classFilters);
            filterConfig.setTargetClassPatterns(targetClassPatterns);
        }
        if (filters.containsKey("interfaceFilters")) {
            List<String> interfaceFilters = (List<String>) filters.get("interfaceFilters");
            Map<String, List<String>> targetClassPatterns = new HashMap<>(filterConfig.getTargetClassPatterns());
            targetClassPatterns.put("interface", interfaceFilters);
            filterConfig.setTargetClassPatterns(targetClassPatterns);
        }
        // Exclude lists replace the previous ones entirely rather than being merged.
        if (filters.containsKey("excludePatterns")) {
            List<String> excludePatterns = (List<String>) filters.get("excludePatterns");
            filterConfig.setExcludePatterns(excludePatterns);
        }
        if (filters.containsKey("excludeMethods")) {
            List<String> excludeMethods = (List<String>) filters.get("excludeMethods");
            filterConfig.setExcludeMethods(excludeMethods);
        }
    }
}
