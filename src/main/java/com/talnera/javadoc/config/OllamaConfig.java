package com.talnera.javadoc.config;

import com.talnera.javadoc.condition.OllamaCondition;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for the Ollama LLM service, active when "llm.provider" is "ollama".
 */
@Setter
@Getter
@Configuration
@Conditional(OllamaCondition.class)
@ConfigurationProperties(prefix = "ollama")
public class OllamaConfig {
    /** Full address of the Ollama /api/generate endpoint */
    private String baseUrl;
    /** Model name to generate with */
    private String model;
    /** Optional generation settings; Ollama keeps its own default for any left unset */
    private Integer maxTokens;
    /**
     * Boxed types, so an unset property stays null rather than turning into zero, which would be
     * sent as a real setting.
     */
    private Double temperature;
    private Integer topK;
    private Double topP;
}
