package com.talnera.javadoc.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PackageParser {

    /**
     * Only the first trimmed line starting with "package " counts. Every later line is ignored,
     * and a file without one gives an empty string.
     */
    public static String extractPackage(Path file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("package ")) {
                    // Strips the keyword and the semicolon with anything after it.
                    return line.replaceFirst("package\\s+", "")
                               .replaceFirst("\\s*;.*$", "");
                }
            }
        }
        // Default package if none found
        return "";
    }
}
