package com.talnera.javadoc.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.client.RestTemplate;

/**
 * Main application configuration class.
 * 
 * <p>This configuration class enables:</p>
 * <ul>
 *   <li>Asynchronous processing</li>
 *   <li>Configuration properties binding for type-safe configuration</li>
 *   <li>RestTemplate bean for HTTP client operations</li>
 * </ul>
 */
@Configuration
@EnableAsync
@EnableConfigurationProperties({FilterConfig.class})
public class AppConfig {
    
    /**
     * Creates a RestTemplate bean for making HTTP requests.
     * 
     * @return configured RestTemplate instance
     */
    @Bean
    public RestTemplate restTemplate() {
        // Built with library defaults only. As a singleton bean, this one instance is shared by
        // every class that injects RestTemplate.
        return new RestTemplate();
    }
}
