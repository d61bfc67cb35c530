package com.talnera.javadoc.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for AWS Bedrock service integration.
 * 
 * <p>This configuration manages all settings related to AWS Bedrock LLM service,
 * including model configuration, rate limiting, and throttling parameters.</p>
 */
@Setter
@Getter
@Configuration
@ConfigurationProperties(prefix = "aws.bedrock")
public class AwsBedrockConfig {
    
    // Model configuration
    /** AWS region where Bedrock service is available */
    private String region;
    /** Anthropic API version for compatibility */
    private String anthropicVersion;
    /** Default model ID to use for generation */
    private String modelId;
    /** Maximum tokens for model responses */
    private int maxTokens;
    /** Temperature parameter for response randomness */
    private double temperature;
    /** Top-p parameter for nucleus sampling */
    private double topP;
    /** Top-k parameter for token sampling (optional) */
    private Integer topK;
    
    // Rate limiting configuration
    /** Rate limit settings for API calls */
    private RateLimit rateLimit = new RateLimit();
    /** Throttling settings for request management */
    private Throttling throttling = new Throttling();
    
    /**
     * Rate limit configuration for AWS Bedrock API calls.
     */
    @Setter
    @Getter
    public static class RateLimit {
        /** Maximum number of retries for failed requests */
        private int maxRetries = 5;
        /** Initial backoff time in milliseconds */
        private long initialBackoffMs = 1000;
        /** Maximum backoff time in milliseconds */
        private long maxBackoffMs = 30000;
    }
    
    /**
     * Throttling configuration for controlling request rate.
     */
    @Setter
    @Getter
    public static class Throttling {
        /** Maximum requests per second */
        private int requestsPerSecond = 5;
        /** Maximum concurrent requests */
        private int maxConcurrentRequests = 20;
    }
}
