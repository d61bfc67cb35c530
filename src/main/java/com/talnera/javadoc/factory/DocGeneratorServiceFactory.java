/*
 * Resolves the generator bean for llm.provider by name. Spring injects every DocGeneratorService
 * bean keyed by bean name, and the provider value plus the suffix "DocGeneratorService" selects
 * one.
 */
package com.talnera.javadoc.factory;

import com.talnera.javadoc.service.DocGeneratorService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Picks the documentation generator of the configured LLM provider.
 */
@Component
@RequiredArgsConstructor
public class DocGeneratorServiceFactory {

    /** Generators by bean name, such as "ollamaDocGeneratorService" */
    private final Map<String, DocGeneratorService> docGeneratorServices;

    @Value("${llm.provider}")
    private String provider;

    public DocGeneratorService getDocGeneratorService() {
        // For example, provider "bedrock" looks up "bedrockDocGeneratorService"; the match is
        // case-sensitive.
        DocGeneratorService service = docGeneratorServices.get(provider + "DocGeneratorService");
        // This fails at call time, not at startup, when no bean has that name.
        if (service == null) {
            throw new IllegalStateException("No documentation generator for llm.provider=" + provider);
        }
        return service;
    }
}
