package com.talnera.javadoc.config;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;

import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for application metrics and monitoring.
 * 
 * <p>This configuration sets up common tags and JVM/processor metrics.</p>
 */
@Configuration
public class MetricsConfig {
    
    /**
     * Customizes the meter registry with common tags for all metrics.
     * 
     * <p>Adds application and environment tags for filtering and grouping
     * metrics in monitoring systems.</p>
     * 
     * @return meter registry customizer with common tags
     */
    @Bean
    public MeterRegistryCustomizer<MeterRegistry> metricsCommonTags() {
        // The tags are added to every meter in the registry. The environment value comes from the
        // ENV variable and falls back to "dev" when it is unset.
        return registry -> registry.config()
                .commonTags(
                    "application", "javadoc-generator",
                    "environment", System.getenv().getOrDefault("ENV", "dev")
                );
    }
    
    /**
     * Creates JVM memory metrics binder.
     * 
     * <p>Exposes JVM heap and non-heap memory usage metrics to monitoring systems.</p>
     * 
     * @return JVM memory metrics binder
     */
    @Bean
    public MeterBinder jvmMemoryMetrics() {
        // Declared as MeterBinder beans so Spring Boot binds them to the registry without explicit
        // registration.
        return new JvmMemoryMetrics();
    }
    
    /**
     * Creates processor metrics binder.
     * 
     * <p>Exposes CPU and system load metrics for performance monitoring.</p>
     * 
     * @return processor metrics binder
     */
    @Bean
    public MeterBinder processorMetrics() {
        return new ProcessorMetrics();
    }
}
