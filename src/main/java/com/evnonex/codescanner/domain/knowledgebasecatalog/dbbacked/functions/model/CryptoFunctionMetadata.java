package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

/**
 * One cataloged crypto function. The api key is "language:library:qualified name".
 */
public record CryptoFunctionMetadata(
        String apiKey,
        String name,
        String library,
        String language,
        CryptoFunctionGroupingMetadata grouping) {
}
