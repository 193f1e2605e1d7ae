package com.evnonex.codescanner.domain.model.analysis.review;

import java.util.List;
import java.util.Map;

/** The scan-wide verdict: readiness, manual and high-risk counts, recommendations and tallies. */
public record CryptoFindingAssessment(
        String readiness,
        boolean manualAssessmentRequired,
        int manualAssessmentCount,
        int highRiskCount,
        List<String> recommendations,
        Map<String, Integer> quantumRiskCounts,
        Map<String, Integer> confidenceCounts,
        Map<String, Integer> operationCounts,
        Map<String, Integer> algorithmCounts,
        List<String> cwes) {
}
