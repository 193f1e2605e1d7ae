package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model;

import java.util.Map;

/**
 * Algorithms keyed by upper-cased canonical name, and aliases (upper-cased) mapped to those keys.
 */
public record AlgorithmReferenceCatalog(Map<String, AlgorithmMetadata> algorithms, Map<String, String> aliases) {

    public AlgorithmReferenceCatalog {
        algorithms = Map.copyOf(algorithms);
        aliases = Map.copyOf(aliases);
    }
}
