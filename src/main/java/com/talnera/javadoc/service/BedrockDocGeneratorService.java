/*
 * Bedrock variant of the documentation run: it binds the shared run logic to BedrockService and
 * the executor qualified as virtualThreadExecutor, under the bean name the factory builds from
 * llm.provider=bedrock.
 */
package com.talnera.javadoc.service;

import com.talnera.javadoc.config.FilterConfig;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Only created when llm.provider is "bedrock", matching the BedrockService it depends on.
 */
@ConditionalOnProperty(name = "llm.provider", havingValue = "bedrock")
@Service("bedrockDocGeneratorService")
public class BedrockDocGeneratorService extends AbstractDocGeneratorService {
    /**
     * Taking BedrockService rather than LLMService ties this bean to the Bedrock client.
     */
    public BedrockDocGeneratorService(final BedrockService llmService,
                                      final FilterConfig filterConfig,
                                      final ProgressTracker progressTracker,
                                      @Qualifier("virtualThreadExecutor") ExecutorService virtualThreadExecutor) {
        super(llmService, filterConfig, progressTracker, virtualThreadExecutor);
    }
}
