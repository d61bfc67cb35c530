/*
 * Checks that WebSocketService sends the tracker's state to /topic/progress, using a mocked
 * messaging template so the sent payload can be captured.
 */
package com.talnera.javadoc.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.messaging.simp.SimpMessagingTemplate;

class WebSocketServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void updateTellsProcessedMethodsFromAllFound() {
        SimpMessagingTemplate template = mock(SimpMessagingTemplate.class);
        // Sets up a finished run: 3 methods found, and one file processed with 1 method
        // documented.
        ProgressTracker tracker = new ProgressTracker();
        tracker.start();
        tracker.methodsFound(3);
        tracker.fileProcessed(Path.of("OrderService.java"), 1);
        tracker.complete();

        // The updates are sent asynchronously, so the verify below waits up to 2 seconds for the
        // send.
        new WebSocketService(template, tracker).startProgressUpdates();

        ArgumentCaptor<Object> update = ArgumentCaptor.forClass(Object.class);
        verify(template, timeout(2000)).convertAndSend(eq("/topic/progress"), update.capture());
        // totalMethods must carry the 3 found methods, and methodsProcessed the 1 documented so
        // far.
        assertThat((Map<String, Object>) update.getValue()).containsEntry("totalMethods", 3)
                .containsEntry("methodsProcessed", 1);
    }
}
