package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

/**
 * One parameter that a function takes; a null default means none is cataloged.
 */
public record ParameterDefinition(String name, boolean required, String defaultValue) {
}
