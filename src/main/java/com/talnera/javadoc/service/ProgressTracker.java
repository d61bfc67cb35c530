/*
 * One tracker bean holds the progress of a single documentation run: generator tasks report into
 * it in parallel while readers poll counts, lists, a summary and a pull request body. File
 * outcomes go to three collections: processed entries in arrival order, plus skipped and failed
 * maps keyed by path, where a later report for the same path replaces the reason. start and
 * complete bracket a run but leave the counts alone. Only reset empties them, so a run started
 * without reset adds to the previous totals.
 */
package com.talnera.javadoc.service;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Shared state of the current documentation run: counts, processed, skipped and failed files,
 * errors, and whether the run is complete or aborted. Every member is synchronized, since files
 * are processed in parallel.
 */
@Component
public class ProgressTracker {

    /**
     * Files found by the walk, set by setFileCounts.
     */
    private int totalFilesInProject;
    /**
     * Files passing the module and package filter, before the package exclusion.
     */
    private int totalFilesInModules;
    private int filesToProcess;
    /**
     * Methods found before generation, so it can exceed methodsProcessed when files fail.
     */
    private int totalMethods;
    /**
     * Summed from fileProcessed, so it only counts methods of files that were written or had
     * nothing to write.
     */
    private int methodsProcessed;
    /**
     * One map per processed file, holding filename, methodsProcessed and timestamp, in completion
     * order.
     */
    private final List<Map<String, Object>> processedFiles = new ArrayList<>();
    /**
     * Maps path to reason; a repeat report replaces the reason but keeps the path's place in
     * insertion order.
     */
    private final Map<String, String> skippedFiles = new LinkedHashMap<>();
    /**
     * Maps path to the first line of the error message.
     */
    private final Map<String, String> failedFiles = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Null until start; getDuration reports "0s" until then.
     */
    private Instant startTime;
    /**
     * Null while running, so getDuration measures up to now.
     */
    private Instant endTime;
    private boolean complete;
    /**
     * Checked by the generator only when a file task starts; it does not stop calls already
     * running.
     */
    private boolean aborted;

    /** Empties every count and list. */
    public synchronized void reset() {
        totalFilesInProject = 0;
        totalFilesInModules = 0;
        filesToProcess = 0;
        totalMethods = 0;
        methodsProcessed = 0;
        processedFiles.clear();
        skippedFiles.clear();
        failedFiles.clear();
        errors.clear();
        startTime = null;
        endTime = null;
        complete = false;
        aborted = false;
    }

    /** Marks the start of a run. */
    public synchronized void start() {
        startTime = Instant.now();
        endTime = null;
        complete = false;
        aborted = false;
    }

    /** Marks the end of a run, whether it finished, was aborted or failed. */
    public synchronized void complete() {
        endTime = Instant.now();
        complete = true;
    }

    /** Makes the run stop taking new files. */
    public synchronized void abort() {
        aborted = true;
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized void setFileCounts(int inProject, int inModules, int toProcess) {
        totalFilesInProject = inProject;
        totalFilesInModules = inModules;
        filesToProcess = toProcess;
    }

    /** Counts the methods of a file that are to be documented, before the LLM is asked. */
    public synchronized void methodsFound(int count) {
        // Accumulates over files, and over runs until reset.
        totalMethods += count;
    }

    public synchronized void fileProcessed(Path file, int methodsProcessed) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("filename", file.toString());
        entry.put("methodsProcessed", methodsProcessed);
        entry.put("timestamp", LocalDateTime.now().toString());
        processedFiles.add(entry);
        // The this prefix is needed because the parameter shadows the field.
        this.methodsProcessed += methodsProcessed;
    }

    public synchronized void fileSkipped(Path file, String reason) {
        skippedFiles.put(file.toString(), reason);
    }

    public synchronized void fileFailed(Path file, Exception error) {
        // String.valueOf turns a null message into "null"; only the first line is kept, and an
        // empty message gives an empty reason.
        failedFiles.put(file.toString(), String.valueOf(error.getMessage()).lines().findFirst().orElse(""));
        // The full exception, including its class name, also goes to the error list.
        addError(file + ": " + error);
    }

    public synchronized void addError(String error) {
        errors.add(error);
    }

    public synchronized int getTotalFilesInProject() {
        return totalFilesInProject;
    }

    public synchronized int getTotalFilesInModules() {
        return totalFilesInModules;
    }

    public synchronized int getFilesToProcess() {
        return filesToProcess;
    }

    public synchronized int getProcessedFiles() {
        return processedFiles.size();
    }

    public synchronized int getSkippedFiles() {
        return skippedFiles.size();
    }

    public synchronized int getFailedFiles() {
        return failedFiles.size();
    }

    public synchronized int getTotalMethods() {
        return totalMethods;
    }

    public synchronized int getMethodsProcessed() {
        return methodsProcessed;
    }

    public synchronized List<String> getSkippedFilesList() {
        // Returns a copy, so callers can iterate while tasks keep reporting.
        return new ArrayList<>(skippedFiles.keySet());
    }

    public synchronized String getSkippedFileReason(String file) {
        return skippedFiles.get(file);
    }

    public synchronized List<String> getFailedFilesList() {
        return new ArrayList<>(failedFiles.keySet());
    }

    public synchronized String getFailedFileReason(String file) {
        return failedFiles.get(file);
    }

    /** At most {@code limit} processed-file entries, newest first. */
    public synchronized List<Map<String, Object>> getRecentlyProcessedFiles(int limit) {
        // Copying the reversed view under the lock gives the caller a snapshot; with 5 entries and
        // limit 3 it returns the last three, newest first.
        List<Map<String, Object>> recent = new ArrayList<>(processedFiles.reversed());
        return recent.subList(0, Math.min(limit, recent.size()));
    }

    public synchronized String getAllErrorsAsText() {
        // Errors are separated by a blank line.
        return errors.isEmpty() ? "No errors" : String.join("\n\n", errors);
    }

    public synchronized String getProgressSummary() {
        // Failed files count as done, so the percentage can reach 100 despite failures.
        int done = processedFiles.size() + failedFiles.size();
        // Example: 3 processed and 1 failed of 8 gives 4 * 100 / 8 = 50%; with nothing to process
        // it shows 0% until complete, then 100%.
        int percent = filesToProcess == 0 ? (complete ? 100 : 0) : done * 100 / filesToProcess;
        return String.format("%d/%d files done (%d%%): %d processed, %d failed, %d skipped, %d methods documented%s",
                done, filesToProcess, percent, processedFiles.size(), failedFiles.size(), skippedFiles.size(),
                methodsProcessed, aborted ? ", aborted" : "");
    }

    /** Run time so far, or of the whole run once complete, such as "1m 05s". */
    public synchronized String getDuration() {
        if (startTime == null) {
            return "0s";
        }
        Duration duration = Duration.between(startTime, endTime != null ? endTime : Instant.now());
        long minutes = duration.toMinutes();
        int seconds = duration.toSecondsPart();
        // Example: 125 seconds gives "2m 05s" and 42 seconds gives "42s".
        return minutes > 0 ? String.format("%dm %02ds", minutes, seconds) : seconds + "s";
    }

    /** Markdown summary of the run for a pull request. */
    public synchronized String buildPrBody() {
        // Calling getDuration here works because synchronized locks are reentrant.
        StringBuilder body = new StringBuilder("## Generated Javadoc\n\n")
                .append("- Files processed: ").append(processedFiles.size()).append('\n')
                .append("- Methods documented: ").append(methodsProcessed).append('\n')
                .append("- Files skipped: ").append(skippedFiles.size()).append('\n')
                .append("- Files failed: ").append(failedFiles.size()).append('\n')
                .append("- Duration: ").append(getDuration()).append("\n\n### Files\n\n");
        // Every processed file is listed, including those with zero methods, while skipped and
        // failed files appear only as counts.
        for (Map<String, Object> file : processedFiles) {
            body.append("- `").append(file.get("filename")).append("`: ")
                    .append(file.get("methodsProcessed")).append(" methods\n");
        }
        return body.toString();
    }
}
