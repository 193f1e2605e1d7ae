package com.evnonex.codescanner.domain.enums;

/**
 * How a parameter value resolved: "missing", "dynamic/unresolved" and "resolved" are kept apart.
 */
public enum ParameterResolution {
    /**
     * No fallback constant exists; every parameter must take one of these three.
     */
    RESOLVED,
    DYNAMIC_OR_UNRESOLVED,
    MISSING
}
