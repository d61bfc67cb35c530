/*
 * Pushes progress snapshots from the shared ProgressTracker to subscribers of /topic/progress,
 * every two seconds, on a single scheduler thread. Each call to startProgressUpdates first stops
 * the previous scheduler, so only one started this way is active. The periodic task stops itself
 * once the tracker reports completion, after one final message that adds the duration, a wider
 * file list and the pull request body.
 */
package com.talnera.javadoc.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Service class for handling websocket messages.
 * This service class interacts with clients to send progress updates and other messages to the client.
 */
@Service
@RequiredArgsConstructor
public class WebSocketService {

    private final SimpMessagingTemplate messagingTemplate;
    private final ProgressTracker progressTracker;
    /**
     * Written by callers of start and stop and also by the scheduler thread when the run
     * completes.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Start sending progress updates to clients.
     */
    public void startProgressUpdates() {

        stopProgressUpdates();

        scheduler = Executors.newSingleThreadScheduledExecutor();

        // An initial delay of zero sends the first update immediately.
        scheduler.scheduleAtFixedRate(this::sendProgressUpdate,
                0, 2, TimeUnit.SECONDS);
    }
    /**
     * Stop sending progress updates to clients.
     */
    public void stopProgressUpdates() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdown lets the current update finish but prevents further runs. Clearing the
            // field lets start build a fresh scheduler.
            scheduler.shutdown();
            scheduler = null;
        }
    }
    /**
     * Send a progress update to clients.
     */
    private void sendProgressUpdate() {

        Map<String, Object> update = new HashMap<>();
        update.put("progress", progressTracker.getProgressSummary());
        update.put("totalFiles", progressTracker.getFilesToProcess());
        update.put("processedFiles", progressTracker.getProcessedFiles());
        update.put("skippedFiles", progressTracker.getSkippedFiles());
        update.put("totalMethods", progressTracker.getTotalMethods());
        update.put("methodsProcessed", progressTracker.getMethodsProcessed());
        update.put("isComplete", progressTracker.isComplete());
        // While running, the list is capped at 10 entries; the final message widens it to 10,000.
        update.put("recentlyProcessedFiles", progressTracker.getRecentlyProcessedFiles(10));
        update.put("prBody", "prBodySample");
        update.put("totalFilesInProject",progressTracker.getTotalFilesInProject());
        update.put("totalFilesInModules", progressTracker.getTotalFilesInModules());

        if (progressTracker.isComplete()) {
            update.put("duration", progressTracker.getDuration());
            update.put("recentlyProcessedFiles", progressTracker.getRecentlyProcessedFiles(10_000));
            update.put("prBody", progressTracker.buildPrBody());
            // Stopping from inside the task is possible because shutdown does not interrupt the
            // current run, so this final message is still sent below.
            stopProgressUpdates();
        }

        messagingTemplate.convertAndSend("/topic/progress", update);
    }
}
