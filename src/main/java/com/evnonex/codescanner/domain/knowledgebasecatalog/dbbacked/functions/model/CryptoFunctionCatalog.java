package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

import java.util.Map;

/** Cataloged functions keyed by api key. */
public record CryptoFunctionCatalog(Map<String, CryptoFunctionMetadata> functions) {

    public CryptoFunctionCatalog {
        functions = Map.copyOf(functions);
    }
}
