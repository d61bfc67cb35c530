/*
 * processDirectory starts a background run that walks the root and sorts files through
 * FilterConfig into skipped and to-process. It then submits one task per file to the same executor
 * and waits for all of them before marking the tracker complete. Each file task parses the source
 * at Java 21 level under lexical preservation and picks the undocumented methods the filters pass.
 * It asks the LLM service for their docs in one call and writes the file back. ProgressTracker is
 * the shared state every task reports into, and its abort flag stops files that have not started
 * yet.
 */
package com.talnera.javadoc.service;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;
import com.talnera.javadoc.config.FilterConfig;
import com.talnera.javadoc.model.MethodMetaData;
import com.talnera.javadoc.utils.BedrockMetrics;
import com.talnera.javadoc.utils.PackageParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Documentation run over a source tree: finds the Java files that the filters pass, asks the LLM
 * service for the Javadoc of their undocumented methods and writes it into the files, leaving
 * the rest of each file as it was.
 */
@Slf4j
@RequiredArgsConstructor
public abstract class AbstractDocGeneratorService implements DocGeneratorService {

    private final LLMService llmService;
    private final FilterConfig filterConfig;
    private final ProgressTracker progressTracker;
    private final ExecutorService executor;

    /**
     * Starts the run and returns at once; the files are processed in parallel on the executor.
     */
    @Override
    public void processDirectory(Path root, List<String> mavenModules) {
        // Sets the start time and clears the complete and aborted flags before the background task
        // exists, so a status poll right after this call sees a running run.
        progressTracker.start();
        // The coordinating task holds one executor thread while it waits on the file tasks, so the
        // executor must run several tasks at once.
        executor.submit(() -> run(root));
    }

    private void run(Path root) {
        try {
            List<Path> javaFiles;
            // Try-with-resources closes the directory stream that Files.walk keeps open.
            try (Stream<Path> walk = Files.walk(root)) {
                // The regular-file check drops directories whose names end in .java.
                javaFiles = walk.filter(file -> file.toString().endsWith(".java") && Files.isRegularFile(file)).toList();
            }
            List<Path> toProcess = new ArrayList<>();
            int inModules = 0;
            for (Path file : javaFiles) {
                // The first filter uses the path and the package PackageParser extracts; only
                // files passing it count toward inModules.
                if (!filterConfig.shouldProcess(file, PackageParser.extractPackage(file))) {
                    progressTracker.fileSkipped(file, "Not in the selected modules or packages");
                    continue;
                }
                inModules++;
                // The second filter reads the whole file, so it applies after the module count; a
                // read failure here ends the whole run through the outer catch.
                if (filterConfig.shouldRejectBasedOnPackage(Files.readString(file))) {
                    progressTracker.fileSkipped(file, "Package excluded from documentation");
                } else {
                    toProcess.add(file);
                }
            }
            // Example: 10 files found, 7 passing the first filter and 2 of those rejected by
            // package gives counts 10, 7 and 5.
            progressTracker.setFileCounts(javaFiles.size(), inModules, toProcess.size());
            List<Future<?>> tasks = new ArrayList<>();
            for (Path file : toProcess) {
                // Each task checks the abort flag only when it starts, so an abort lets running
                // tasks finish.
                tasks.add(executor.submit(() -> processFileUnlessAborted(file)));
            }
            for (Future<?> task : tasks) {
                // Waiting for every task keeps complete() in the finally block from running before
                // all files are done.
                task.get();
            }
        } catch (Exception e) {
            // A failure of the walk, the filters or the waiting is recorded as a run error; files
            // already written stay written.
            log.error("Documentation run failed for {}", root, e);
            progressTracker.addError("Run failed for " + root + ": " + e);
        } finally {
            // This runs on every path out of the try, so the tracker reports complete even after
            // an error.
            progressTracker.complete();
        }
    }

    private void processFileUnlessAborted(Path file) {
        if (progressTracker.isAborted()) {
            return;
        }
        try {
            // Exceptions of one file, parse and LLM failures included, are recorded against that
            // file and do not stop the others.
            processFile(file);
        } catch (Exception e) {
            log.warn("Failed to document {}: {}", file, e.getMessage());
            progressTracker.fileFailed(file, e);
        }
    }

    private void processFile(Path file) throws IOException {
        String source = Files.readString(file);
        // A failed parse throws ParseProblemException carrying the parser's problems, which the
        // caller records as a file failure.
        ParseResult<CompilationUnit> parsed = new JavaParser(new ParserConfiguration()
                .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_21)).parse(source);
        if (!parsed.isSuccessful() || parsed.getResult().isEmpty()) {
            throw new ParseProblemException(parsed.getProblems());
        }
        // Lexical preservation makes print reproduce the untouched code as it was, so only the
        // added comments change the file.
        CompilationUnit unit = LexicalPreservingPrinter.setup(parsed.getResult().get());
        // The filters run in order: type filter, method filter, name exclusion, then no Javadoc.
        // Enum and record methods are not found because those are other declaration types. The
        // resulting order is the order the docs must come back in.
        List<MethodDeclaration> methods = unit.findAll(ClassOrInterfaceDeclaration.class).stream()
                .filter(filterConfig::shouldProcess)
                .flatMap(type -> type.getMethods().stream())
                .filter(filterConfig::shouldProcess)
                .filter(method -> !filterConfig.isExcludedMethod(method.getNameAsString()))
                .filter(method -> method.getJavadocComment().isEmpty())
                .toList();
        // Counted before the LLM call, so totalMethods includes methods of files that later fail.
        progressTracker.methodsFound(methods.size());
        if (!methods.isEmpty()) {
            List<MethodMetaData> metaData = methods.stream().map(this::toMetaData).toList();
            // One method uses the single prompt, while several go in one bulk prompt whose answer
            // must split into exactly that many docs or the file fails.
            List<String> docs = metaData.size() == 1
                    ? List.of(llmService.generateMethodDoc(metaData.get(0)))
                    : llmService.generateMethodDocsBulk(metaData);
            // These are the original source lines, where parser line N is element N - 1.
            String[] lines = source.split("\\R", -1);
            for (int i = 0; i < methods.size(); i++) {
                MethodDeclaration method = methods.get(i);
                String line = lines[method.getBegin().orElseThrow().line - 1];
                // Example: for the line "    int bill(int cents)" the indentation is four spaces.
                String indentation = line.substring(0, line.length() - line.stripLeading().length());
                JavadocComment comment = StaticJavaParser.parseJavadoc(clean(docs.get(i)), false).toComment(indentation);
                // Removes the trailing space on blank comment lines, so they read " *".
                method.setComment(comment.setContent(comment.getContent().replace(" * \n", " *\n")));
            }
            // The file is rewritten only when at least one method got a doc.
            Files.writeString(file, LexicalPreservingPrinter.print(unit));
            BedrockMetrics.PROCESSED_METHODS.increment(methods.size());
        }
        // Files with no methods to document still count as processed.
        BedrockMetrics.PROCESSED_FILES.increment();
        progressTracker.fileProcessed(file, methods.size());
    }

    private MethodMetaData toMetaData(MethodDeclaration method) {
        // The class name is empty when no enclosing class or interface is found.
        String className = method.findAncestor(ClassOrInterfaceDeclaration.class)
                .map(ClassOrInterfaceDeclaration::getNameAsString).orElse("");
        // The signature includes modifiers, the throws clause and parameter names, while the code
        // is the printed method with its body.
        return new MethodMetaData(className, method.getDeclarationAsString(true, true, true), method.toString());
    }

    /** Drops the comment delimiters and leading asterisks that a model may add. */
    private static String clean(String doc) {
        return doc.strip()
                .replaceFirst("^/\\*\\*", "")
                .replaceFirst("\\*/$", "")
                .replaceAll("(?m)^\\s*\\* ?", "")
                .strip();
    }
}
