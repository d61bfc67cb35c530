/*
 * Declares documentation generation for one method's metadata, and for a list of methods in one
 * call.
 */
package com.talnera.javadoc.service;

import com.talnera.javadoc.model.MethodMetaData;

import java.util.List;

public interface LLMService {

    String generateMethodDoc(final MethodMetaData method);

    List<String> generateMethodDocsBulk(final List<MethodMetaData> list);
}
