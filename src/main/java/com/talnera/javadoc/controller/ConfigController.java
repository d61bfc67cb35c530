package com.talnera.javadoc.controller;

import com.talnera.javadoc.config.FilterConfig;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller for retrieving application configuration.
 * 
 * <p>This controller provides read-only access to the current
 * filtering configuration.</p>
 */
@RestController
@RequestMapping("/api/config")
@RequiredArgsConstructor
public class ConfigController {
    
    /**
     * This is the same singleton that generate requests modify, so these endpoints reflect the
     * filters sent with the latest request.
     */
    private final FilterConfig filterConfig;
    
    /**
     * Retrieves the current filter configuration.
     * 
     * <p>Returns the filtering rules that determine which packages,
     * classes, and methods will be processed for documentation generation.</p>
     * 
     * @return filter configuration as a map of filter lists
     */
    @GetMapping("/filters")
    public ResponseEntity<Map<String, Object>> getFilterConfig() {
        Map<String, Object> config = new HashMap<>();
        
        // Each list is returned as stored. A declaration type with no configured patterns yields a
        // null value rather than an empty list.
        config.put("packageFilters", filterConfig.getTargetClassPatterns().get("package"));
        config.put("classFilters", filterConfig.getTargetClassPatterns().get("class"));
        config.put("interfaceFilters", filterConfig.getTargetClassPatterns().get("interface"));
        config.put("excludePatterns", filterConfig.getExcludePatterns());
        config.put("excludeMethods", filterConfig.getExcludeMethods());
        
        return ResponseEntity.ok(config);
    }
    
    /**
     * Retrieves all configuration information.
     * 
     * <p>Currently contains the filter configuration under the "filters" key.</p>
     * 
     * @return complete configuration as a map
     */
    @GetMapping
    public ResponseEntity<Map<String, Object>> getAllConfig() {
        Map<String, Object> config = new HashMap<>();
        
        // Calls the filters endpoint method directly and unwraps its body, so both endpoints
        // report the same filter view.
        config.put("filters", getFilterConfig().getBody());
        
        return ResponseEntity.ok(config);
    }
}
