/*
 * Immutable tallies over a scan's crypto functions. The maps give counts per quantum risk and per
 * confidence, and the list gives the CWEs seen. The getters read fixed keys from these copies,
 * treating a missing key as zero.
 */
package com.evnonex.codescanner.domain.model.reporting;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.QuantumRisk;

import java.util.List;
import java.util.Map;

/** Counts over a scan's crypto functions: by quantum risk, by confidence, and the CWEs seen. */
public final class AnalysisStatistics {

    private final Map<QuantumRisk, Integer> vulnerabilityCounts;
    private final Map<ConfidenceScore, Integer> confidenceCounts;
    private final List<String> allCwes;

    public AnalysisStatistics(Map<QuantumRisk, Integer> vulnerabilityCounts,
            Map<ConfidenceScore, Integer> confidenceCounts, List<String> allCwes) {
        // Map.copyOf and List.copyOf reject null keys, values and elements and give unmodifiable
        // copies. The map copies have no defined iteration order.
        this.vulnerabilityCounts = Map.copyOf(vulnerabilityCounts);
        this.confidenceCounts = Map.copyOf(confidenceCounts);
        this.allCwes = List.copyOf(allCwes);
    }

    public Map<QuantumRisk, Integer> vulnerabilityCounts() {
        return vulnerabilityCounts;
    }

    public Map<ConfidenceScore, Integer> confidenceCounts() {
        return confidenceCounts;
    }

    public List<String> allCwes() {
        return allCwes;
    }

    /**
     * A key absent from the map counts as 0; with only HIGH mapped to 3, this returns 0 while
     * getHighCount returns 3.
     */
    public int getCriticalCount() {
        return vulnerabilityCounts.getOrDefault(QuantumRisk.CRITICAL, 0);
    }

    public int getHighCount() {
        return vulnerabilityCounts.getOrDefault(QuantumRisk.HIGH, 0);
    }

    public int getHighConfidenceCount() {
        return confidenceCounts.getOrDefault(ConfidenceScore.HIGH, 0);
    }

    /**
     * This is the list's size as passed in, so it counts distinct CWEs only if callers put each
     * CWE in once.
     */
    public int getUniqueCweCount() {
        return allCwes.size();
    }
}
