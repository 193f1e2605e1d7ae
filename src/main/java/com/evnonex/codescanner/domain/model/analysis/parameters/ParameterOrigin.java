package com.evnonex.codescanner.domain.model.analysis.parameters;

/** Where a parameter value came from. */
public enum ParameterOrigin {
    LITERAL,
    EXPRESSION,
    CATALOG_DEFAULT,
    RULE_METADATA,
    GROUP_RESOLVED,
    NOT_FOUND
}
