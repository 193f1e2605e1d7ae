/*
 * One parameter on which a group's members disagree: the differing values, references to the
 * findings that supplied them, and why they conflict; both lists are copied unmodifiable and
 * reject nulls.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import java.util.List;

public record CryptoOperationGroupConflict(
        String parameterName,
        List<String> conflictingValues,
        List<String> findingReferences,
        String reason) {

    public CryptoOperationGroupConflict {
        conflictingValues = List.copyOf(conflictingValues);
        findingReferences = List.copyOf(findingReferences);
    }
}
