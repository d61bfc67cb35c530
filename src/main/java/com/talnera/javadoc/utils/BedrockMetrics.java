/*
 * Registers Micrometer meters in the global registry at class load, counting Bedrock calls and
 * failures, timing call latency, and counting processed files and methods.
 */
package com.talnera.javadoc.utils;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

public class BedrockMetrics {
    /**
     * Requesting the same name and tags from the registry again returns this same meter.
     */
    public static final Counter API_CALLS = Metrics.counter("bedrock.calls.total");
    public static final Counter FAILED_CALLS = Metrics.counter("bedrock.calls.failed");
    public static final Timer API_LATENCY = Metrics.timer("bedrock.calls.latency");

    public static final Counter PROCESSED_FILES = Metrics.counter("files.processed.total");
    public static final Counter PROCESSED_METHODS = Metrics.counter("methods.processed.total");
}
