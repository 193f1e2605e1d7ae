package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

import java.util.Map;

/**
 * How a function acts on a reusable crypto context: action NEW, CLEAR, RESET_MESSAGE, USE, ...;
 * parameter lifetimes are CALL or CONTEXT.
 */
public record CryptoContextLifecycleMetadata(boolean enabled, String action, Map<String, String> parameterLifetimes) {

    public static final CryptoContextLifecycleMetadata NONE = new CryptoContextLifecycleMetadata(false, "", Map.of());

    public CryptoContextLifecycleMetadata {
        action = action == null ? "" : action;
        parameterLifetimes = Map.copyOf(parameterLifetimes);
    }
}
