/*
 * Per-group outcome of comparing member parameters: agreed values keyed by parameter name, plus
 * any conflicts, both frozen at construction.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parameters that a group's members agree on, and those they conflict on. */
public record CryptoOperationGroupEvidence(
        Map<String, ParameterEvidence> resolvedParameters,
        List<CryptoOperationGroupConflict> conflicts) {

    /**
     * Has no conflicts, so hasConflicts() is false for it.
     */
    public static final CryptoOperationGroupEvidence EMPTY = new CryptoOperationGroupEvidence(Map.of(), List.of());

    public CryptoOperationGroupEvidence {
        // Copying through a LinkedHashMap keeps the caller's insertion order, which Map.copyOf
        // would not guarantee. It also detaches the result from later edits to the caller's map.
        resolvedParameters = Collections.unmodifiableMap(new LinkedHashMap<>(resolvedParameters));
        conflicts = List.copyOf(conflicts);
    }

    public boolean hasConflicts() {
        return !conflicts.isEmpty();
    }
}
