/*
 * Condenses a scan result and its statistics into one CryptoFindingAssessment. It counts the
 * findings and groups that need manual review or carry high quantum risk, tallies the groups by
 * operation and by algorithm, picks a readiness label and builds a list of recommendations. All of
 * this happens in one static call. The private helpers only build insertion-ordered count maps, so
 * nothing is shared between calls.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoFindingAssessment;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CryptoAssessmentFactory {

    public static CryptoFindingAssessment buildAssessment(ScanResult scanResult, AnalysisStatistics statistics) {
        int manualFindings = (int) scanResult.cryptoFunctions().stream().filter(CryptoFinding::manualAssessmentRequired).count();
        // A group counts as manual when its evidence has conflicts or its assessment asks for
        // manual review.
        int manualGroups = (int) scanResult.groups().stream()
                .filter(group -> group.groupEvidence().hasConflicts() || group.groupAssessment().manualAssessmentRequired())
                .count();
        // The larger of the two tallies is reported, not their sum. For example, 3 flagged
        // findings inside 1 flagged group give a manualCount of 3, not 4.
        int manualCount = Math.max(manualFindings, manualGroups);
        // Counts single findings rated CRITICAL or HIGH, and this is the high-risk number stored
        // in the assessment. The group-level highRiskGroups only affects the readiness label and
        // the recommendations.
        int highRisk = (int) scanResult.cryptoFunctions().stream()
                .filter(finding -> finding.quantumRisk() == QuantumRisk.CRITICAL || finding.quantumRisk() == QuantumRisk.HIGH).count();
        int highRiskGroups = (int) scanResult.groups().stream()
                .filter(group -> group.groupAssessment().highestQuantumRisk() == QuantumRisk.CRITICAL
                        || group.groupAssessment().highestQuantumRisk() == QuantumRisk.HIGH)
                .count();
        // LinkedHashMap keeps keys in the order the groups first produced them, so the same groups
        // list always yields the same map order.
        Map<String, Integer> operationCounts = new LinkedHashMap<>();
        scanResult.groups().forEach(group -> increment(operationCounts, group.operation().name()));
        Map<String, Integer> algorithmCounts = new LinkedHashMap<>();
        scanResult.groups().forEach(group -> {
            var algorithm = group.groupAssessment().algorithmMetadata();
            String label = algorithm == null ? "UNKNOWN" : algorithm.name();
            // A group whose assessment equals EMPTY has no assessed metadata. Its label is
            // replaced by the traced algorithm parameter, or by UNKNOWN when none was traced,
            // overriding the metadata-based label chosen above.
            if (CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
                label = group.tracedParameters().getOrDefault("algorithm", "UNKNOWN");
            }
            increment(algorithmCounts, label);
        });
        // Readiness takes the first tier that matches: any critical count, then any high count or
        // high-risk group, then any manual item. For example, zero critical, zero high, no
        // high-risk groups and a manualCount of 2 give MANUAL_ASSESSMENT_REQUIRED.
        String readiness = statistics.getCriticalCount() > 0
                ? "CRITICAL_REVIEW_REQUIRED"
                : statistics.getHighCount() > 0 || highRiskGroups > 0 ? "HIGH_RISK_REVIEW_REQUIRED"
                : manualCount > 0 ? "MANUAL_ASSESSMENT_REQUIRED" : "NO_HIGH_RISK_FINDINGS_REPORTED";
        List<String> recommendations = new java.util.ArrayList<>();
        if (statistics.getCriticalCount() > 0 || statistics.getHighCount() > 0 || highRiskGroups > 0) {
            recommendations.add("Prioritize high quantum-risk cryptographic operations for review.");
            recommendations.add("Plan migration paths toward approved post-quantum alternatives.");
        }
        if (manualCount > 0) {
            recommendations.add("Review findings with unresolved or dynamic crypto parameters manually.");
        }
        // This reminder is added in every case, so the list is never empty and holds between one
        // and four entries.
        recommendations.add("Review the stated assessment limits before approving production use.");
        return new CryptoFindingAssessment(readiness, manualCount > 0, manualCount, highRisk, recommendations,
                quantumRiskCounts(statistics), confidenceCounts(statistics), operationCounts, algorithmCounts,
                statistics.allCwes());
    }

    /**
     * Writes an entry for every QuantumRisk constant in enum order, defaulting to 0, so consumers
     * see a fixed key set even for levels that never occurred.
     */
    private static Map<String, Integer> quantumRiskCounts(AnalysisStatistics statistics) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (QuantumRisk risk : QuantumRisk.values()) {
            counts.put(risk.name(), statistics.vulnerabilityCounts().getOrDefault(risk, 0));
        }
        return counts;
    }

    /**
     * Uses the same fixed, zero-filled layout as quantumRiskCounts, keyed by ConfidenceScore
     * names.
     */
    private static Map<String, Integer> confidenceCounts(AnalysisStatistics statistics) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ConfidenceScore score : ConfidenceScore.values()) {
            counts.put(score.name(), statistics.confidenceCounts().getOrDefault(score, 0));
        }
        return counts;
    }

    private static void increment(Map<String, Integer> counts, String key) {
        counts.put(key, counts.getOrDefault(key, 0) + 1);
    }
}
