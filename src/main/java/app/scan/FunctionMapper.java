/*
 * Turns crypto function findings into ordered, string-keyed maps for the function report.
 * mapFunctions first indexes every group member by FindingKeyIndex.stableKey, then looks up each
 * function by the same key to pick up group-level risk, inventory, id and guidance. format
 * supplies the nested function block. The static quantumVulnerability builds the risk block
 * through QuantumRiskLabels.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each crypto function call for the function report, seen through the group it belongs to,
 * and formats a finding's function metadata for every report.
 */
public final class FunctionMapper {

    /**
     * Comes from the caller and serves both the whole-group inventory and the single-finding
     * inventory.
     */
    private final AlgorithmInventoryMapper inventoryMapper;
    private final FindingMapper findingMapper = new FindingMapper();
    private final RiskEvaluator riskEvaluator = new RiskEvaluator();
    private final FindingKeyIndex keyIndex = new FindingKeyIndex();

    public FunctionMapper(AlgorithmInventoryMapper inventoryMapper) {
        this.inventoryMapper = inventoryMapper;
    }

    /**
     * One map per function in the given order. A grouped function takes its quantum risk from a
     * non-EMPTY group assessment and its inventory from the whole group; an ungrouped one uses its
     * own.
     */
    public List<Map<String, Object>> mapFunctions(List<CryptoFinding> functions, List<CryptoOperationGroup> groups,
            boolean includeRuleIdentifiers, CryptoReviewAnalysis analysis) {
        Map<String, CryptoOperationGroup> groupsByKey = new HashMap<>();
        // When a finding belongs to more than one group, the later group in the list wins, because
        // put overwrites the earlier entry. A function whose key matches no member stays
        // ungrouped.
        groups.forEach(group -> group.findings().forEach(member -> groupsByKey.put(keyIndex.stableKey(member), group)));
        List<Map<String, Object>> mapped = new ArrayList<>();
        for (CryptoFinding function : functions) {
            CryptoOperationGroup group = groupsByKey.get(keyIndex.stableKey(function));
            Map<String, Object> values = new LinkedHashMap<>();
            // The field order in each report map is the insertion order below, because a
            // LinkedHashMap is used. The rule id is added only on request.
            if (includeRuleIdentifiers) {
                values.put("ruleId", function.ruleId());
            }
            values.put("file", function.file());
            values.put("line", function.line());
            values.put("function", format(function));
            values.put("operation", function.operation().name());
            values.put("cryptoConstruct", function.cryptoConstruct().name());
            values.put("parameters", function.parameters());
            values.put("parameterSummary", findingMapper.summary(function));
            values.put("parameterDetails", findingMapper.format(function.parameterEvidence()));
            values.put("risk", riskEvaluator.risk(function));
            values.put("quantumVulnerability", quantumVulnerability(function, group));
            // A grouped function reports its whole group's inventory, so all members of one group
            // show the same inventory.
            values.put("algorithmInventory", group != null ? inventoryMapper.build(group) : inventoryMapper.build(function));
            values.put("fipsSourceAssessment", riskEvaluator.format(function));
            // Map.of rejects null values, so manualAssessmentReasons must not be null here. The
            // nested map is unmodifiable and has no fixed key order.
            values.put("manualAssessment", Map.of(
                    "required", function.manualAssessmentRequired(),
                    "reasons", function.manualAssessmentReasons()));
            // The guidance result is dereferenced directly, so analysis must return an entry for
            // every group id reached here. The migration decision is stored as null when
            // decisionsByGroup has no entry for the group.
            if (group != null) {
                values.put("groupId", group.groupId());
                values.put("developerAction", analysis.guidance(group.groupId()).developerAction);
                values.put("migrationDecision", analysis.migration().decisionsByGroup().get(group.groupId()));
            }
            mapped.add(values);
        }
        return mapped;
    }

    /** The cataloged function, when the finding has one, and the signature and arity it matched. */
    public Map<String, Object> format(CryptoFinding finding) {
        Map<String, Object> values = new LinkedHashMap<>();
        CryptoFunctionMetadata function = finding.functionMetadata();
        // Without catalog metadata, only the matched signature and arity are emitted, so readers
        // of this block cannot rely on apiKey or name being present.
        if (function != null) {
            values.put("apiKey", function.apiKey());
            values.put("name", function.name());
            values.put("library", function.library());
            values.put("language", function.language());
        }
        values.put("matchedSignature", finding.catalogEvidence().displaySignature());
        values.put("matchedArity", finding.catalogEvidence().matchedArity());
        return values;
    }

    private static Map<String, Object> quantumVulnerability(CryptoFinding function, CryptoOperationGroup group) {
        // An EMPTY group assessment is treated like no group for the risk level, so the function's
        // own risk is used. Metadata, however, still comes from RiskEvaluator.algorithmMetadata
        // whenever there is a group, so the level and the metadata can come from different
        // sources.
        QuantumRisk risk = group != null && !CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())
                ? group.groupAssessment().highestQuantumRisk()
                : function.quantumRisk();
        AlgorithmMetadata metadata = group != null ? RiskEvaluator.algorithmMetadata(group, function) : function.algorithmMetadata();
        // The category is computed once and feeds both the raw category field and its display
        // label, so the two always match.
        String category = QuantumRiskLabels.classify(risk, metadata);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("level", risk.name());
        values.put("category", category);
        values.put("categoryLabel", QuantumRiskLabels.displayLabel(category));
        values.put("reason", QuantumRiskLabels.explanation(risk, metadata));
        return values;
    }
}
