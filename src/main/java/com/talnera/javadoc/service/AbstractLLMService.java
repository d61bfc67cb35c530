package com.talnera.javadoc.service;

import com.talnera.javadoc.model.MethodMetaData;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * Base of the LLM services: builds prompts from a classpath template, splits bulk answers and
 * retries failed calls. Subclasses only send a prompt to their model.
 */
public abstract class AbstractLLMService implements LLMService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractLLMService.class);

    /** Line that separates the answers of a bulk prompt */
    protected static final String SEPARATOR = "-----";

    /** Retries after the first failed call */
    protected int maxRetries = 3;

    protected String promptTemplate;

    /**
     * Sends one prompt to the model and returns its answer.
     */
    protected abstract String generateResponse(String prompt);

    /**
     * Waits before retry number {@code retryCount + 1}.
     */
    protected abstract void sleepExponentially(int retryCount);

    @PostConstruct
    protected void init() {
        // Loaded once after construction; a missing template makes the bean fail to create.
        init("promptTemplate.txt");
    }

    /**
     * Loads the named prompt template from the classpath.
     */
    protected void init(String templateName) {
        try {
            promptTemplate = new ClassPathResource(templateName).getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load prompt template " + templateName, e);
        }
    }

    @Override
    public String generateMethodDoc(MethodMetaData method) {
        String prompt = createBasePrompt(method);
        return withRetry(() -> generateResponse(prompt));
    }

    @Override
    public List<String> generateMethodDocsBulk(List<MethodMetaData> methods) {
        String prompt = createBulkPrompt(methods);
        return splitBulkResponse(withRetry(() -> generateResponse(prompt)), methods.size());
    }

    protected String createBasePrompt(MethodMetaData method) {
        // The single-method prompt gets no extra instructions. {instructions} is replaced first,
        // so method source that contains "{instructions}" is not rewritten.
        return promptTemplate.replace("{instructions}", "")
                .replace("{methods}", describe(method));
    }

    /**
     * One prompt for several methods, asking for one answer per method with a separator line.
     */
    protected String createBulkPrompt(List<MethodMetaData> methods) {
        StringBuilder described = new StringBuilder();
        methods.forEach(method -> described.append(describe(method)).append('\n'));
        String instructions = "There are " + methods.size() + " methods. Answer for each of them, in their order, "
                + "with a line holding only " + SEPARATOR + " between two answers.\n";
        return promptTemplate.replace("{instructions}", instructions)
                .replace("{methods}", described.toString());
    }

    private String describe(MethodMetaData method) {
        return "Method of class " + method.getClassName() + "\nSignature: " + method.getSignature()
                + "\n" + method.getCode() + "\n";
    }

    /**
     * Splits a bulk answer into one entry per method, in order.
     *
     * @throws IllegalStateException if the answer does not hold {@code expected} entries
     */
    protected List<String> splitBulkResponse(String response, int expected) {
        // A separator counts only as a whole line, with whitespace around it allowed. Empty pieces
        // are dropped, so a leading, trailing or doubled separator does no harm.
        List<String> docs = Arrays.stream(response.split("(?m)^\\s*" + SEPARATOR + "\\s*$"))
                .map(String::strip)
                .filter(doc -> !doc.isEmpty())
                .toList();
        // This check runs outside withRetry, so a wrong answer count is not retried; the file
        // fails instead.
        if (docs.size() != expected) {
            throw new IllegalStateException("Expected " + expected + " method docs in the answer, got " + docs.size());
        }
        return docs;
    }

    /**
     * Runs the call, retrying it up to {@link #maxRetries} times with a growing wait in between.
     */
    protected <T> T withRetry(Supplier<T> call) {
        // At most maxRetries + 1 calls: with maxRetries 2, three attempts.
        for (int retryCount = 0; ; retryCount++) {
            try {
                return call.get();
            } catch (RuntimeException e) {
                if (retryCount >= maxRetries) {
                    throw new IllegalStateException("LLM call failed after " + (retryCount + 1) + " attempts: "
                            + e.getMessage(), e);
                }
                logger.warn("LLM call failed, retry {} of {}: {}", retryCount + 1, maxRetries, e.getMessage());
                // The first retry gets retryCount 0.
                sleepExponentially(retryCount);
            }
        }
    }
}
