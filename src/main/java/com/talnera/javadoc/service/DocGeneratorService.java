/*
 * Declares one operation that processes a root directory together with a list of Maven module
 * names.
 */
package com.talnera.javadoc.service;

import java.nio.file.Path;
import java.util.List;

public interface DocGeneratorService {

    void processDirectory(Path root, List<String> mavenModules);

}
