package com.talnera.javadoc.model;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Body of a documentation generation request: the source root, the Maven modules to limit the
 * run to (empty for all) and optional filters that replace the configured ones.
 */
@Data
public class GenerateRequest {
    private String path;
    /**
     * An explicit JSON null becomes an empty list, so modules is never null and empty means every
     * module.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<String> modules = new ArrayList<>();
    /** Keys: packageFilters, classFilters, interfaceFilters, excludePatterns, excludeMethods. */
    private Map<String, Object> filters;
}
