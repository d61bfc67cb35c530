/*
 * Unit tests for the default FilterConfig and for PackageParser.extractPackage.
 */
package com.talnera.javadoc.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.talnera.javadoc.utils.PackageParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterConfigTest {

    @Test
    void filtersWithoutPatternsPassEveryPathAndNoMethod() {
        // A FilterConfig built without patterns must let any path and package through, but must
        // reject every method.
        FilterConfig filters = new FilterConfig();
        // Parses a one-method class and takes its first MethodDeclaration to pass to the method
        // check.
        MethodDeclaration method = StaticJavaParser.parse("class OrderService { void a() {} }")
                .findFirst(MethodDeclaration.class).orElseThrow();

        assertTrue(filters.shouldProcess(Path.of("/tree/module-a/src/OrderService.java"), "com.shop"));
        assertFalse(filters.shouldProcess(method));
    }

    @Test
    void packageNameLeavesOutTheSemicolon(@TempDir Path dir) throws Exception {
        // The package line follows a comment line and has leading spaces, and the parser must
        // still return the bare name without "package" or the semicolon.
        Path file = Files.writeString(dir.resolve("A.java"), "// header\n  package com.shop.orders;\nclass A {}\n");

        assertEquals("com.shop.orders", PackageParser.extractPackage(file));
    }
}
