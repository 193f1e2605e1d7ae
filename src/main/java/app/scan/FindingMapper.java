/*
 * Builds report-ready maps from findings. mapFindings makes one ordered map per finding and draws
 * on format for the per-parameter evidence, on summary for the parameter counts, and on
 * RiskEvaluator for the risk and FIPS source-assessment entries. format and summary are public, so
 * other reports can show parameters with the same layout and counts.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps findings for the findings report, and formats parameter evidence and its counts for every
 * report that shows parameters.
 */
public final class FindingMapper {

    /**
     * Supplies each mapped finding's risk entry and its formatted FIPS source assessment.
     */
    private final RiskEvaluator riskEvaluator = new RiskEvaluator();

    /** One map per finding, in the given order; "ruleId" is left out when rule ids are off. */
    public List<Map<String, Object>> mapFindings(List<CryptoFinding> findings, boolean includeRuleIdentifiers) {
        List<Map<String, Object>> mapped = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            // Insertion order is kept, so the keys appear in the output in the order they are put
            // here.
            Map<String, Object> values = new LinkedHashMap<>();
            if (includeRuleIdentifiers) {
                values.put("ruleId", finding.ruleId());
            }
            values.put("file", finding.file());
            values.put("line", finding.line());
            values.put("findingKind", finding.findingKind().name());
            values.put("operation", finding.operation().name());
            values.put("cryptoConstruct", finding.cryptoConstruct().name());
            // The key is kept with a null value when the algorithm was not identified.
            values.put("algorithm", finding.algorithmMetadata() == null ? null : finding.algorithmMetadata().name());
            values.put("provider", finding.provider());
            values.put("objectName", finding.objectName());
            values.put("objectScope", finding.objectScope());
            values.put("objectType", finding.objectType());
            values.put("snippet", finding.codeSnippet());
            values.put("antiPattern", finding.antiPattern());
            values.put("confidence", finding.confidence().name());
            values.put("parameters", finding.parameters());
            values.put("parameterSummary", summary(finding));
            values.put("parameterDetails", format(finding.parameterEvidence()));
            values.put("risk", riskEvaluator.risk(finding));
            values.put("fipsSourceAssessment", riskEvaluator.format(finding));
            // Map.of needs non-null values, so the reasons list must never be null here.
            values.put("manualAssessment", Map.of(
                    "required", finding.manualAssessmentRequired(),
                    "reasons", finding.manualAssessmentReasons()));
            mapped.add(values);
        }
        return mapped;
    }

    /** Each parameter's evidence by name, in the map's order. */
    public Map<String, Object> format(Map<String, ParameterEvidence> parameters) {
        Map<String, Object> formatted = new LinkedHashMap<>();
        parameters.forEach((name, evidence) -> {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("value", evidence.value());
            detail.put("detectedExpression", evidence.detectedExpression());
            // Each enum is written by name, so resolution, confidence, origin and evidence source
            // must all be set on every entry.
            detail.put("resolution", evidence.resolution().name());
            detail.put("confidence", evidence.confidence().name());
            detail.put("origin", evidence.origin().name());
            detail.put("source", evidence.evidenceSource().name());
            detail.put("flowPath", evidence.flowPath());
            detail.put("policyAssessments", evidence.policyAssessments());
            formatted.put(name, detail);
        });
        return formatted;
    }

    /**
     * Parameter counts: detected (every entry not MISSING) splits into resolved and unresolved
     * (dynamic); missing counts the MISSING markers.
     */
    public Map<String, Object> summary(CryptoFinding finding) {
        int missing = count(finding, ParameterResolution.MISSING);
        Map<String, Object> summary = new LinkedHashMap<>();
        // Five entries with one MISSING give detected 4; if three of the rest are RESOLVED and one
        // DYNAMIC_OR_UNRESOLVED, the counts are resolved 3 and unresolved 1. Any other resolution
        // value would count as detected but as neither resolved nor unresolved.
        summary.put("detected", finding.parameterEvidence().size() - missing);
        summary.put("resolved", count(finding, ParameterResolution.RESOLVED));
        summary.put("unresolved", count(finding, ParameterResolution.DYNAMIC_OR_UNRESOLVED));
        summary.put("missing", missing);
        return summary;
    }

    private static int count(CryptoFinding finding, ParameterResolution resolution) {
        // Each call streams the whole evidence map, so one summary walks it three times.
        return (int) finding.parameterEvidence().values().stream()
                .filter(evidence -> evidence.resolution() == resolution)
                .count();
    }
}
