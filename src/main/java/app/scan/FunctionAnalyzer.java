/*
 * Builds per-function and per-group summaries for reporting. analyzeFunctions puts findings into
 * buckets by key, then folds each bucket into a FunctionSummary. analyzeGroups takes risk and
 * algorithm from GroupAnalyzer's static helpers, the quantum label from QuantumRiskLabels, and the
 * review from an OperationGroupReviewBuilder created on each call. Both return LinkedHashMaps, so
 * iteration follows input order.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Summarizes the crypto functions by catalog function and the operation groups by group id, in
 * first-seen order.
 */
public final class FunctionAnalyzer {

    /** Keyed by the function's api key, or the rule id when a finding has no function metadata. */
    public Map<String, FunctionSummary> analyzeFunctions(List<CryptoFinding> cryptoFunctions) {
        Map<String, List<CryptoFinding>> byFunction = new LinkedHashMap<>();
        for (CryptoFinding finding : cryptoFunctions) {
            // A finding without metadata falls back to its rule id, so findings from the same rule
            // that lack metadata share one bucket. An api key that equals a rule id would land in
            // that same bucket.
            String key = finding.functionMetadata() == null ? finding.ruleId() : finding.functionMetadata().apiKey();
            byFunction.computeIfAbsent(key, ignored -> new ArrayList<>()).add(finding);
        }
        Map<String, FunctionSummary> result = new LinkedHashMap<>();
        byFunction.forEach((key, findings) -> {
            // Name, library and language come only from the bucket's first finding. When that
            // finding lacks metadata, the key becomes the name and the library and language become
            // empty strings.
            var function = findings.get(0).functionMetadata();
            QuantumRisk highest = QuantumRisk.UNKNOWN;
            List<String> cwes = new ArrayList<>();
            for (CryptoFinding finding : findings) {
                // The fold starts at UNKNOWN and replaces it only with a risk that compares
                // strictly greater, so the result follows the enum's declaration order. A bucket
                // whose findings all have UNKNOWN risk stays UNKNOWN.
                highest = finding.quantumRisk().compareTo(highest) > 0 ? finding.quantumRisk() : highest;
                // List.contains drops repeats and keeps CWEs in first-seen order across the
                // bucket. The cost grows with the square of the number of CWEs.
                finding.cwes().stream().filter(cwe -> !cwes.contains(cwe)).forEach(cwes::add);
            }
            result.put(key, new FunctionSummary(key, function == null ? key : function.name(),
                    function == null ? "" : function.library(), function == null ? "" : function.language(),
                    findings.size(), highest, cwes));
        });
        return result;
    }

    /** Keyed by group id; each summary carries the group's review. */
    public Map<String, GroupSummary> analyzeGroups(List<CryptoOperationGroup> groups) {
        OperationGroupReviewBuilder reviewBuilder = new OperationGroupReviewBuilder(new RiskSignalDescriber());
        Map<String, GroupSummary> result = new LinkedHashMap<>();
        for (CryptoOperationGroup group : groups) {
            QuantumRisk risk = GroupAnalyzer.highestRisk(group);
            AlgorithmMetadata metadata = GroupAnalyzer.algorithmMetadata(group);
            // Without algorithm metadata, the traced "algorithm" parameter names the algorithm.
            // The text UNKNOWN is used when neither is present.
            String algorithm = metadata != null ? metadata.name() : group.tracedParameters().getOrDefault("algorithm", "UNKNOWN");
            // Manual review is flagged if any one of three holds: the group assessment asks for
            // it, the group evidence has conflicts, or any member finding asks for it.
            boolean manual = group.groupAssessment().manualAssessmentRequired() || group.groupEvidence().hasConflicts()
                    || group.findings().stream().anyMatch(CryptoFinding::manualAssessmentRequired);
            result.put(group.groupId(), new GroupSummary(group.groupId(), group.operation().name(), algorithm, risk,
                    QuantumRiskLabels.classify(risk, metadata), group.findings().size(), manual,
                    reviewBuilder.buildReview(group)));
        }
        return result;
    }
}
