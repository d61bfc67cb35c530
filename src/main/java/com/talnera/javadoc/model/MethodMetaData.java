package com.talnera.javadoc.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a prompt needs to know of one method.
 */
@Data
@AllArgsConstructor
public class MethodMetaData {
    /** Simple name of the declaring class or interface */
    private String className;
    /** Declaration line: modifiers, return type, name, parameters and throws clause */
    private String signature;
    /** Source of the whole method */
    private String code;
}
