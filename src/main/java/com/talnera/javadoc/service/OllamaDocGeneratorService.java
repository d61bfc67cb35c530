/*
 * Registers the documentation generator used when the llm.provider property is ollama. It passes
 * the Ollama service, the filter settings, the progress tracker and the executor named
 * virtualThreadExecutor to the base class, and adds no behaviour of its own.
 */
package com.talnera.javadoc.service;

import com.talnera.javadoc.config.FilterConfig;

import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@ConditionalOnProperty(name = "llm.provider", havingValue = "ollama")
@Service("ollamaDocGeneratorService")
public class OllamaDocGeneratorService extends AbstractDocGeneratorService {
    /**
     * Taking OllamaService rather than the LLMService interface ties this generator to the Ollama
     * client bean, which is created under the same property condition.
     */
    public OllamaDocGeneratorService(final OllamaService llmService,
                                     final FilterConfig filterConfig,
                                     final ProgressTracker progressTracker,
                                     @Qualifier("virtualThreadExecutor") ExecutorService virtualThreadExecutor) {
        super(llmService, filterConfig, progressTracker, virtualThreadExecutor);
    }
}
