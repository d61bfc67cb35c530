package com.talnera.javadoc.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class that provides thread pool executors for async operations.
 * 
 * <p>This configuration creates:</p>
 * <ul>
 *   <li>Virtual thread executor for parallel processing</li>
 * </ul>
 */
@Configuration
public class ExecutorConfig {
    
    /**
     * Creates a virtual thread executor for parallel processing.
     * 
     * <p>Each submitted task runs on its own virtual thread.</p>
     * 
     * @return virtual thread executor service
     */
    @Bean("virtualThreadExecutor")
    public ExecutorService virtualThreadExecutor() {
        // Tasks are neither pooled nor capped; each submission gets a new virtual thread, so
        // callers must enforce any concurrency limit themselves.
        return Executors.newVirtualThreadPerTaskExecutor();
    }
}
