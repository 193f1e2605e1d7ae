/*
 * Turns one operation group into a single finding. The representative member, chosen as the first
 * finding with the highest quantum risk, supplies the rule id, line, snippet, provider, function
 * metadata and catalog evidence. The group supplies operation, construct, file and object fields,
 * and the group assessment supplies CWEs, quantum risk, manual review data and metadata.
 * Parameters start from the representative's evidence with conflicting names removed, and the
 * group's resolved parameters are then laid over them. FIPS operation and purpose are derived from
 * agreement across all members.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Collapses a group of related findings into a single representative finding.
 *
 * <p>The finding with the highest quantum risk represents the group. Its
 * parameter evidence is overlaid with the group's resolved parameters, and
 * parameters that are in conflict within the group are dropped.</p>
 */
public final class GroupFindingMerger {

    /**
     * Collapses the group into one finding carrying the group's assessment.
     *
     * @param group group with at least one finding
     * @return resulting crypto finding
     */
    public static CryptoFinding collapseGroup(CryptoOperationGroup group) {
        // The representative selection below starts at get(0), so an empty group has to be
        // rejected before it.
        if (group.findings().isEmpty()) {
            throw new IllegalArgumentException("group must contain at least one finding");
        }
        // The comparison is strict, so ties keep the earlier finding; for risks [LOW, HIGH, HIGH]
        // the first HIGH wins, and unranked risks score 0.
        CryptoFinding representative = group.findings().get(0);
        for (CryptoFinding finding : group.findings()) {
            if (riskRank(finding.quantumRisk()) > riskRank(representative.quantumRisk())) {
                representative = finding;
            }
        }
        CryptoOperationGroupAssessment assessment = group.groupAssessment();
        Map<String, ParameterEvidence> rawGroupParameters = new LinkedHashMap<>(representative.parameterEvidence());
        // Names are removed case-insensitively, so a conflict on "algorithm" also drops a
        // representative key spelled "Algorithm".
        group.groupEvidence().conflicts().forEach(conflict -> rawGroupParameters.keySet()
                .removeIf(name -> name.equalsIgnoreCase(conflict.parameterName())));
        rawGroupParameters.putAll(group.groupEvidence().resolvedParameters());
        // Group signals come first, then assessment signals not already present, in their original
        // order.
        List<RiskSignal> riskSignals = new ArrayList<>();
        addDistinctSignals(riskSignals, group.riskSignals());
        addDistinctSignals(riskSignals, assessment.riskSignals());
        // Confidence is HIGH whenever the assessment carries algorithm metadata; otherwise it is
        // the representative's own confidence.
        return new CryptoFinding(representative.ruleId(),
                group.operation(),
                group.cryptoConstruct(),
                representative.findingKind(),
                resolveFipsOperation(group),
                resolveFipsPurpose(group),
                rawGroupParameters,
                group.file(),
                representative.line(),
                representative.codeSnippet(),
                representative.antiPattern(),
                riskSignals,
                assessment.algorithmMetadata() == null ? representative.confidence() : ConfidenceScore.HIGH,
                assessment.cwes(),
                assessment.highestQuantumRisk(),
                representative.provider(),
                assessment.manualAssessmentRequired(),
                assessment.manualAssessmentReasons(),
                group.objectName(),
                group.objectScope(),
                group.objectType(),
                assessment.algorithmMetadata(),
                representative.functionMetadata(),
                assessment.fipsSourceAssessment(),
                representative.catalogEvidence());
    }

    /**
     * Yields an operation only when the known values agree. For example, {ENCRYPT, UNKNOWN,
     * ENCRYPT} gives ENCRYPT, while no known operation or two different ones give UNKNOWN.
     */
    private static FipsOperation resolveFipsOperation(CryptoOperationGroup group) {
        List<FipsOperation> operations = group.findings().stream()
                .map(CryptoFinding::fipsOperation)
                .filter(value -> value != FipsOperation.UNKNOWN)
                .distinct()
                .collect(Collectors.toList());
        if (operations.size() == 1) {
            return operations.get(0);
        }
        return FipsOperation.UNKNOWN;
    }

    // A purpose is only known when the members agree on one operation and on at most one purpose.
    private static FipsPurpose resolveFipsPurpose(CryptoOperationGroup group) {
        // Computed again here so that the purpose always rests on the same agreement rule as the
        // operation.
        FipsOperation operation = resolveFipsOperation(group);
        if (operation == FipsOperation.UNKNOWN) {
            return FipsPurpose.UNKNOWN;
        }
        List<FipsPurpose> purposes = group.findings().stream()
                .map(CryptoFinding::fipsPurpose)
                .filter(value -> value != FipsPurpose.UNKNOWN)
                .distinct()
                .collect(Collectors.toList());
        if (purposes.size() > 1) {
            return FipsPurpose.UNKNOWN;
        }
        if (purposes.isEmpty()) {
            // When no member states a purpose, it is derived from the agreed operation instead.
            return FipsPurposeMapper.purposeOf(operation);
        }
        return purposes.get(0);
    }

    /**
     * Same scale as CatalogRiskResolver: CRITICAL 4 down to LOW 1, and anything else 0.
     */
    private static int riskRank(QuantumRisk risk) {
        if (risk == QuantumRisk.CRITICAL) {
            return 4;
        }
        if (risk == QuantumRisk.HIGH) {
            return 3;
        }
        if (risk == QuantumRisk.MEDIUM) {
            return 2;
        }
        if (risk == QuantumRisk.LOW) {
            return 1;
        }
        return 0;
    }

    /**
     * The duplicate check is a linear contains test, so the target list keeps first-seen order.
     */
    private static void addDistinctSignals(List<RiskSignal> target, Iterable<RiskSignal> signals) {
        for (RiskSignal signal : signals) {
            if (!target.contains(signal)) {
                target.add(signal);
            }
        }
    }
}
