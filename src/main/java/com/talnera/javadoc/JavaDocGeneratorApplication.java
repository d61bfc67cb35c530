package com.talnera.javadoc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Entry point for the Java Documentation Generator application.
 * 
 * <p>This Spring Boot application generates JavaDoc documentation for Java
 * codebases using Large Language Models (LLMs). Supported LLM providers
 * include AWS Bedrock and Ollama.</p>
 * 
 * <p><b>Key Features:</b></p>
 * <ul>
 *   <li>AI-powered JavaDoc generation using LLMs</li>
 *   <li>Multi-threaded processing with progress tracking</li>
 *   <li>WebSocket-based progress updates</li>
 *   <li>RESTful API for programmatic access</li>
 *   <li>Git integration for cloning and PR creation</li>
 *   <li>Configurable filtering for classes, methods, and packages</li>
 * </ul>
 */
@SpringBootApplication
public class JavaDocGeneratorApplication {

    /**
     * Starts the Spring context from this class's package, so component scanning picks up the
     * configuration, services and controllers in com.talnera.javadoc and its subpackages.
     */
    public static void main(String[] args) {
        SpringApplication.run(JavaDocGeneratorApplication.class, args);
    }
}
