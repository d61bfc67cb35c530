/*
 * Sends documentation prompts built by the base class to an Ollama server over HTTP and returns
 * the generated text. Single-method and bulk calls both build one prompt and send it through
 * generateResponse inside the inherited retry wrapper. The bulk reply is then split into one entry
 * per input method. After construction, Spring calls init through PostConstruct, which hands the
 * template name promptTemplate.txt to the base class before any prompt is built. The bean exists
 * only when llm.provider is ollama.
 */
package com.talnera.javadoc.service;

import com.talnera.javadoc.config.OllamaConfig;
import com.talnera.javadoc.model.MethodMetaData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

/**
 * Service for generating documentation using Ollama local models.
 */
@Service
@ConditionalOnProperty(name = "llm.provider", havingValue = "ollama")
public class OllamaService extends AbstractLLMService {

    private static final Logger logger = LoggerFactory.getLogger(OllamaService.class);

    private final OllamaConfig ollamaConfig;
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final RestClient restClient;

    /**
     * Only the config is injected; the HTTP clients and the JSON mapper are created here, so
     * settings applied to Spring-managed clients do not reach them.
     */
    public OllamaService(OllamaConfig ollamaConfig) {
        this.ollamaConfig = ollamaConfig;
        this.restTemplate = new RestTemplate();
        this.objectMapper = new ObjectMapper();
        this.restClient = RestClient.create();
    }

    @Override
    @PostConstruct
    protected void init() {
        super.init("promptTemplate.txt");
    }

    /**
     * Generate documentation for a single method using Ollama.
     */
    @Override
    public String generateMethodDoc(MethodMetaData method) {
        String prompt = createBasePrompt(method);
        // The prompt is built once, outside the lambda, so every retry resends the same text.
        return withRetry(() -> generateResponse(prompt));
    }

    /**
     * Generate documentation for multiple methods in bulk using Ollama.
     */
    @Override
    public List<String> generateMethodDocsBulk(List<MethodMetaData> methods) {
        String prompt = createBulkPrompt(methods);
        String response = withRetry(() -> generateResponse(prompt));
        // The method count is passed so the split reply can be matched against the number of
        // inputs.
        return splitBulkResponse(response, methods.size());
    }
    
    /**
     * Call the Ollama API to generate a response.
     */
    public String generateResponse(String prompt) {
        // The configured base URL is used as the full request URI, with no path appended.
        String url = ollamaConfig.getBaseUrl();

        // With stream set to false, Ollama returns the whole reply as one JSON object. Map.of
        // rejects null values, so a missing model name throws NullPointerException here.
        Map<String, Object> requestBody = Map.of(
                "model", ollamaConfig.getModel(),
                "prompt", prompt,
                "stream", false
        );

        // By default, retrieve throws on 4xx and 5xx statuses, so an error status reaches the
        // retry wrapper as an exception.
        ResponseEntity<Map> response = restClient.post()
                .uri(url)
                .body(requestBody)
                .retrieve()
                .toEntity(Map.class);

        // The generated text is read from the response field, which gives null if the field is
        // absent; an empty body throws NullPointerException.
        return (String) response.getBody().get("response");
    }

    /**
     * Call the Ollama API to generate a response.
     */
    private String callOllamaAPI(String prompt) {

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            ObjectNode requestBody = objectMapper.createObjectNode();
            requestBody.put("model", ollamaConfig.getModel());
            requestBody.put("prompt", prompt);

            // Each optional setting is written only when it is configured, so a null setting never
            // becomes a JSON null.
            if (ollamaConfig.getMaxTokens() != null) {
                requestBody.put("max_tokens", ollamaConfig.getMaxTokens());
            }
            
            if (ollamaConfig.getTemperature() != null) {
                requestBody.put("temperature", ollamaConfig.getTemperature());
            }

            if (ollamaConfig.getTopK() != null) {
                requestBody.put("top_k", ollamaConfig.getTopK());
            }

            if (ollamaConfig.getTopP() != null) {
                requestBody.put("top_p", ollamaConfig.getTopP());
            }
            
            HttpEntity<String> request = new HttpEntity<>(requestBody.toString(), headers);
            String response = restTemplate.postForObject(ollamaConfig.getBaseUrl(), request, String.class);
            
            JsonNode responseJson = objectMapper.readTree(response);
            // If the reply has no response field, get returns null and asText throws; the catch
            // below wraps that as well.
            return responseJson.get("response").asText();

        } catch (Exception e) {
            // Every failure, including JSON parsing errors, is logged and then rethrown unchecked
            // with the original as its cause.
            logger.error("Error calling Ollama API", e);
            throw new RuntimeException("Failed to generate documentation", e);
        }
    }

    /**
     * Sleep for an exponentially growing delay.
     */
    @Override
    protected void sleepExponentially(int retryCount) {
        try {
            // The delay doubles with each retry: count 0 waits 1000 ms, 1 waits 2000 ms and 3
            // waits 8000 ms.
            long delay = (long) Math.pow(2, retryCount) * 1000;
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // The sleep ends early without rethrowing, so the interrupt flag is restored for
            // callers to check.
            Thread.currentThread().interrupt();
        }
    }
}
