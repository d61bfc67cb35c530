package com.talnera.javadoc.config;

import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration class for filtering code elements during documentation generation.
 * 
 * <p>This class provides filtering capabilities to include or exclude
 * specific packages, classes, methods, and files from the documentation process.</p>
 */
@ConfigurationProperties(prefix = "filters")
public class FilterConfig {
    
    /** Patterns for target classes by type (package, class, interface) */
    private Map<String, List<String>> targetClassPatterns = new HashMap<>();
    
    /** Patterns to exclude from processing */
    private List<String> excludePatterns = new ArrayList<>();
    
    /** Specific methods to exclude from processing */
    private List<String> excludeMethods = new ArrayList<>();

    /**
     * Module names are matched against path segments by isModuleMatch. An empty list lets every
     * path pass.
     */
    private List<String> selectedModules = new ArrayList<>();

    public enum FilterMode {
        MODULES_AND_PACKAGES,  // Filter by both
        PACKAGES_ONLY,         // Filter only by packages
        MODULES_ONLY           // Filter only by modules
    }

    /**
     * In the default mode package filters are ignored, so only selectedModules affect path-based
     * filtering.
     */
    private FilterMode mode = FilterMode.MODULES_ONLY;

    /**
     * Both checks always run, even when the mode uses only one. Each returns true for an empty
     * list, so with no filters every file passes.
     */
    public boolean shouldProcess(Path filePath, String packageName) {
        boolean moduleMatch = isModuleMatch(filePath);
        boolean packageMatch = isPackageMatch(packageName);

        return switch (mode) {
            case MODULES_AND_PACKAGES -> moduleMatch && packageMatch;
            case PACKAGES_ONLY -> packageMatch;
            case MODULES_ONLY -> moduleMatch;
        };
    }

    private boolean isModuleMatch(Path filePath) {
        if (selectedModules.isEmpty()) {
            return true;
        }

        // Backslashes are normalised so Windows paths match too. The surrounding slashes make
        // module "core" match "/repo/core/src" but not "/repo/core-api/src".
        String pathString = filePath.toString().replace("\\", "/");
        return selectedModules.stream()
                .anyMatch(module -> pathString.contains("/" + module + "/"));
    }

    private boolean isPackageMatch(String packageName) {
        List<String> selectedPackages = targetClassPatterns.getOrDefault("package", List.of());
        if (selectedPackages.isEmpty()) {
            return true;
        }

        return selectedPackages.stream()
                .anyMatch(pkg -> {
                    // A pattern "com.a.*" matches "com.a.b" and deeper packages, but not "com.a"
                    // itself, because the trailing dot is required.
                    if (pkg.endsWith(".*")) {
                        // Wildcard pattern matches any subpackage of the base package
                        String basePkg = pkg.substring(0, pkg.length() - 2);
                        return packageName.startsWith(basePkg + ".");
                    }
                    // Without a wildcard only the exact package matches, so "com.a" does not cover
                    // "com.a.b".
                    return packageName.equals(pkg);
                });
    }

    public Map<String, List<String>> getTargetClassPatterns() { return targetClassPatterns; }
    public void setTargetClassPatterns(Map<String, List<String>> targetClassPatterns) { this.targetClassPatterns = targetClassPatterns; }
    
    public List<String> getExcludePatterns() { return excludePatterns; }
    public void setExcludePatterns(List<String> excludePatterns) { this.excludePatterns = excludePatterns; }
    
    public List<String> getExcludeMethods() { return excludeMethods; }
    public void setExcludeMethods(List<String> excludeMethods) { this.excludeMethods = excludeMethods; }

    public List<String> getSelectedModules() { return selectedModules; }
    public void setSelectedModules(List<String> selectedModules) { this.selectedModules = selectedModules; }
    
    /**
     * Exact name comparison, with no pattern or wildcard support.
     */
    public boolean isExcludedMethod(String methodName) {
        return excludeMethods.contains(methodName);
    }
    
    /**
     * Checks if a class should be processed based on filtering patterns.
     * 
     * <p>A class is processed if:</p>
     * <ul>
     *   <li>It does not match any exclude patterns, AND</li>
     *   <li>It matches the target patterns for its declaration type</li>
     * </ul>
     * 
     * @param clazz the class or interface declaration to check
     * @return true if the class should be processed, false otherwise
     */
    public boolean shouldProcess(ClassOrInterfaceDeclaration clazz) {
        String className = clazz.getNameAsString();
        String type = clazz.isInterface() ? "interface" : "class";
        
        // Exclusion is checked first and uses substring matching, so an entry "Test" drops both
        // "TestUtils" and "MyTest".
        if (excludePatterns.stream().anyMatch(className::contains)) {
            return false;
        }
        
        // Inclusion is a suffix match on the simple name, e.g. "Service" accepts "UserService".
        // With no patterns for the declaration type, nothing is accepted.
        return targetClassPatterns.getOrDefault(type, List.of())
                .stream()
                .anyMatch(className::endsWith);
    }
    
    private final Set<String> methodPatterns = new HashSet<>();
    
    /**
     * Checks if a method should be processed based on filtering patterns.
     * 
     * <p>A method is processed if:</p>
     * <ul>
     *   <li>Its containing class matches the target class patterns</li>
     *   <li>It matches any method name patterns (or no patterns are defined)</li>
     * </ul>
     * 
     * @param method the method declaration to check
     * @return true if the method should be processed, false otherwise
     */
    public boolean shouldProcess(MethodDeclaration method) {
        // Only the "class" patterns are consulted, even for interface members, and the match is by
        // substring rather than suffix. A method with no enclosing class or interface is rejected.
        boolean classMatches = method.findAncestor(ClassOrInterfaceDeclaration.class)
            .map(cls -> targetClassPatterns.getOrDefault("class", List.of()).stream()
                .anyMatch(cls.getNameAsString()::contains))
            .orElse(false);
            
        boolean methodMatches = methodPatterns.isEmpty() || 
            methodPatterns.stream().anyMatch(pattern -> 
                method.getNameAsString().matches(pattern));
                
        return classMatches && methodMatches;
    }
    
    /**
     * Determines if a file should be rejected based on its content.
     * 
     * <p>Currently only excludes files from this documentation generator package.</p>
     * 
     * @param fileContent the content of the file to check
     * @return true if the file should be rejected, false otherwise
     */
    public boolean shouldRejectBasedOnPackage(String fileContent) {
        // Plain substring test on the whole source text, so files in subpackages are rejected too.
        return fileContent.contains("package com.talnera.javadoc");
    }
}
