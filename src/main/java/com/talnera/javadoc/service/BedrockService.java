/*
 * Sends each prompt to a Bedrock model as one InvokeModel call with an Anthropic messages body and
 * returns the text of the first content block. Two limits act together: a semaphore caps calls in
 * flight, and a synchronized slot clock spaces their starts. Retries come from withRetry in the
 * base class, which calls sleepExponentially between attempts; the SDK's own retries are off, so
 * each attempt is one HTTP request.
 */
package com.talnera.javadoc.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnera.javadoc.config.AwsBedrockConfig;
import com.talnera.javadoc.utils.BedrockMetrics;

import io.micrometer.core.instrument.Timer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Semaphore;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.awscore.retry.AwsRetryStrategy;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;

/**
 * Service for generating documentation with Anthropic models on AWS Bedrock.
 *
 * <p>Calls are limited to the configured requests per second and concurrent requests, retried
 * with the configured backoff, and counted in {@link BedrockMetrics}.</p>
 */
@Service
@ConditionalOnProperty(name = "llm.provider", havingValue = "bedrock")
public class BedrockService extends AbstractLLMService {

    private final AwsBedrockConfig config;
    private final BedrockRuntimeClient client;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Semaphore concurrentRequests;
    private final long requestIntervalMs;
    /**
     * Earliest start time of the next request in epoch milliseconds, read and written only inside
     * waitForRequestSlot.
     */
    private long nextRequestAt;

    public BedrockService(AwsBedrockConfig config) {
        this.config = config;
        // Retries are done here with the configured backoff, not again inside the SDK.
        this.client = BedrockRuntimeClient.builder()
                .region(Region.of(config.getRegion()))
                .overrideConfiguration(o -> o.retryStrategy(AwsRetryStrategy.doNotRetry()))
                .build();
        // Calls beyond maxConcurrentRequests block until a permit is released.
        this.concurrentRequests = new Semaphore(config.getThrottling().getMaxConcurrentRequests());
        // requestsPerSecond must be positive; integer division gives 333 ms for 3 per second, and
        // above 1000 the interval is 0, so no spacing applies.
        this.requestIntervalMs = 1000L / config.getThrottling().getRequestsPerSecond();
        // Overrides the base default of 3 retries; with 2, a call is tried at most 3 times.
        this.maxRetries = config.getRateLimit().getMaxRetries();
    }

    /**
     * Sends the prompt with InvokeModel in the Anthropic messages format.
     */
    @Override
    protected String generateResponse(String prompt) {
        ObjectNode body = objectMapper.createObjectNode()
                .put("anthropic_version", config.getAnthropicVersion())
                .put("max_tokens", config.getMaxTokens())
                .put("temperature", config.getTemperature())
                .put("top_p", config.getTopP());
        // top_k is added only when configured.
        if (config.getTopK() != null) {
            body.put("top_k", config.getTopK());
        }
        // A single user message holds the whole prompt.
        body.putArray("messages").addObject().put("role", "user").put("content", prompt);

        // Acquired before the rate wait, so a thread waiting for its slot already holds a permit;
        // an interrupt does not skip the limit.
        concurrentRequests.acquireUninterruptibly();
        try {
            waitForRequestSlot();
            // Counted per attempt, so a call retried twice counts three times.
            BedrockMetrics.API_CALLS.increment();
            Timer.Sample sample = Timer.start();
            try {
                InvokeModelResponse response = client.invokeModel(request -> request
                        .modelId(config.getModelId())
                        .contentType("application/json")
                        .accept("application/json")
                        .body(SdkBytes.fromUtf8String(body.toString())));
                // path returns missing nodes instead of throwing, so an answer without content
                // text yields an empty string.
                return objectMapper.readTree(response.body().asUtf8String()).path("content").path(0).path("text").asText();
            } catch (IOException e) {
                // JSON read errors are wrapped unchecked so that withRetry, which catches
                // RuntimeException, retries them too.
                BedrockMetrics.FAILED_CALLS.increment();
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                BedrockMetrics.FAILED_CALLS.increment();
                throw e;
            } finally {
                // Latency is recorded for failed attempts as well.
                sample.stop(BedrockMetrics.API_LATENCY);
            }
        } finally {
            // Released in finally so a failing call does not keep its permit.
            concurrentRequests.release();
        }
    }

    /** Spaces requests so that no more than requestsPerSecond start in a second. */
    private synchronized void waitForRequestSlot() {
        // Sleeping while holding the lock makes later callers queue behind it. Example: with a 250
        // ms interval, next slot at t=1000 and a call at t=900, it sleeps 100 ms, then sets the
        // next slot to 1250.
        long wait = nextRequestAt - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        // Math.max keeps idle time from building up extra slots, so after a long pause the next
        // slot counts from now.
        nextRequestAt = Math.max(nextRequestAt, System.currentTimeMillis()) + requestIntervalMs;
    }

    /**
     * Waits initialBackoffMs, doubled for each retry, at most maxBackoffMs.
     */
    @Override
    protected void sleepExponentially(int retryCount) {
        AwsBedrockConfig.RateLimit rateLimit = config.getRateLimit();
        // Example: with initialBackoffMs 10 the waits are 10, 20 and 40 ms for retryCount 0, 1 and
        // 2; the shift is capped at 30 doublings.
        sleep(Math.min(rateLimit.getInitialBackoffMs() << Math.min(retryCount, 30), rateLimit.getMaxBackoffMs()));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns early rather than throwing, so the caller
            // continues after a shorter wait.
            Thread.currentThread().interrupt();
        }
    }
}
