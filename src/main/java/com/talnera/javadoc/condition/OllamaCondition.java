package com.talnera.javadoc.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition implementation that checks if Ollama is the configured LLM provider.
 * 
 * <p>This condition activates the Ollama service configuration when the 
 * "llm.provider" property is set to "ollama".</p>
 */
public class OllamaCondition implements Condition {
    
    /**
     * Determines if the Ollama condition should activate.
     * 
     * @param context the condition context
     * @param metadata the metadata of the annotated type
     * @return true if provider is "ollama", false otherwise
     */
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        String provider = context.getEnvironment().getProperty("llm.provider");
        // The comparison is exact and case-sensitive. An unset property gives null and no match,
        // so "Ollama" or a missing provider leaves the Ollama configuration inactive.
        return "ollama".equals(provider);
    }
}
