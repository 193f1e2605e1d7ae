package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model;

import java.util.List;
import java.util.Map;

/** Parameter definitions, with their defaults, keyed by function api key. */
public record ParameterEvidenceResolverCatalog(Map<String, List<ParameterDefinition>> definitions) {

    public ParameterEvidenceResolverCatalog {
        definitions = Map.copyOf(definitions);
    }
}
