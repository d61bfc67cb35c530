/*
 * Tests how splitBulkResponse cuts one model reply into per-method docs, on an OllamaService built
 * from a default OllamaConfig.
 */
package com.talnera.javadoc.service;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnera.javadoc.config.OllamaConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractLLMServiceTest {

    private final OllamaService service = new OllamaService(new OllamaConfig());

    @Test
    void bulkAnswerSplitsIntoOneDocPerMethodOrFails() {
        // A dashed line splits the entries even with spaces around it, and a trailing separator
        // adds no empty entry. Newlines inside an entry are kept.
        assertEquals(List.of("Adds.\n@return the sum", "Clears."),
                service.splitBulkResponse("Adds.\n@return the sum\n  -----  \nClears.\n-----\n", 2));
        // The reply holds two entries but three are expected, so the split must fail with an
        // IllegalStateException that names the expected count.
        assertThatThrownBy(() -> service.splitBulkResponse("Adds.\n-----\nClears.", 3))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("Expected 3 method docs");
    }
}
