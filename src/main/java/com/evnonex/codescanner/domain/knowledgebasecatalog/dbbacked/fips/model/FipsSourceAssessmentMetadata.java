package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

import java.util.List;
import java.util.Map;

/**
 * What the FIPS source-level review covers and the limits it checks. Language ids are lower-case,
 * api keys are the function catalog's, and the algorithm names, modes and paddings are upper-case.
 * Minimum key sizes are keyed by upper-cased algorithm name.
 */
public record FipsSourceAssessmentMetadata(
        String assessmentName,
        String standard,
        String disclaimer,
        List<String> coveredLanguages,
        List<String> coveredApiKeys,
        List<FipsOperation> coveredOperations,
        Map<String, Integer> minimumKeySizes,
        List<String> approvedModes,
        List<String> disallowedPaddings,
        List<String> disallowedRandomSources,
        int minimumIterationCount) {

    public FipsSourceAssessmentMetadata {
        coveredLanguages = List.copyOf(coveredLanguages);
        coveredApiKeys = List.copyOf(coveredApiKeys);
        coveredOperations = List.copyOf(coveredOperations);
        minimumKeySizes = Map.copyOf(minimumKeySizes);
        approvedModes = List.copyOf(approvedModes);
        disallowedPaddings = List.copyOf(disallowedPaddings);
        disallowedRandomSources = List.copyOf(disallowedRandomSources);
    }
}
