package app.scan;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoContextLifecycleMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupPropagationResult;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Propagates resolved cryptographic evidence from group-level analysis into the
 * individual findings that belong to the group.
 *
 * <p>Resolved group parameters are copied into member findings that lack them,
 * and the group assessment (risk signals, CWEs, quantum risk, manual review
 * reasons and metadata) is carried over to each member.</p>
 */
public final class FindingPropagator {

    private final FindingKeyIndex findingIndex;
    private final ManualReasonResolver reasonResolver;

    /**
     * Builds a propagator with its collaborators.
     */
    public FindingPropagator() {
        this.findingIndex = new FindingKeyIndex();
        this.reasonResolver = new ManualReasonResolver();
    }

    /**
     * Propagates resolved group evidence into all findings referenced by the
     * supplied groups.
     *
     * @param findings complete list of all findings (not nested in groups)
     * @param groups   cryptographic operation groups with resolved evidence
     * @return updated findings and groups with propagated evidence
     */
    public final CryptoOperationGroupPropagationResult propagate(List<CryptoFinding> findings,
                                                                  List<CryptoOperationGroup> groups) {
        // Collect top-level and group member findings for the key index
        List<CryptoFinding> allFindingsIncludingGroupMembers = new ArrayList<>(findings);
        // The key index covers top-level findings and group members, so findingKey can look up
        // either kind.
        groups.forEach(group -> allFindingsIncludingGroupMembers.addAll(group.findings()));
        Map<CryptoFinding, String> findingKeys = findingIndex.buildIndex(allFindingsIncludingGroupMembers);
        // Index the top-level findings by their unique key
        Map<String, CryptoFinding> upgradedByKey = new LinkedHashMap<>();
        for (CryptoFinding finding : findings) {
            // Top-level findings are seeded first. An upgraded member with the same key replaces
            // its entry in place; LinkedHashMap keeps the original position. Members with new keys
            // are appended.
            upgradedByKey.put(FindingKeyIndex.findingKey(finding, findingKeys), finding);
        }
        List<CryptoOperationGroup> upgradedGroups = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            List<CryptoFinding> upgradedFindings = new ArrayList<>();
            // For each finding, enrich it with resolved parameters from the group
            for (CryptoFinding finding : group.findings()) {
                // Identify parameters that have conflicting values within the group
                // (those with different values from different call sites)
                Set<String> conflictedParamNames = group.groupEvidence().conflicts().stream()
                        .map(CryptoOperationGroupConflict::parameterName)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                // Propagate resolved parameters from the group to this finding
                // if the finding lacks the parameter or has it missing
                Map<String, ParameterEvidence> updatedParams = new LinkedHashMap<>(finding.parameterEvidence());
                boolean changed = false;
                for (Map.Entry<String, ParameterEvidence> entry : group.groupEvidence().resolvedParameters().entrySet()) {
                    String existingKey = findKeyIgnoreCase(updatedParams, entry.getKey());
                    ParameterEvidence current = existingKey == null ? null : updatedParams.get(existingKey);
                    // A group value is copied only when the name is not in conflict and the
                    // finding has no entry for it (case-insensitive) or has one marked MISSING.
                    // Entries in any other state are left alone.
                    if (!conflictedParamNames.contains(entry.getKey())
                            && (current == null || current.resolution() == ParameterResolution.MISSING)) {
                        String paramName = entry.getKey();
                        // Call-scoped parameters stay with the call that sets them.
                        if (isCallScoped(finding, paramName)) {
                            continue;
                        }
                        boolean sourceRetainedContext = entry.getValue()
                                .evidenceSource() == ParameterEvidenceSource.RETAINED_CONTEXT;
                        // For evidence that is not retained context, if any member resolves the
                        // parameter itself and treats it as call-scoped, no member receives it.
                        // Retained-context evidence skips this check.
                        if (!sourceRetainedContext) {
                            boolean resolvedForCallOnly = false;
                            // A member that resolves the parameter for its own call only keeps it local
                            for (CryptoFinding sourceFinding : group.findings()) {
                                String sourceKey = findKeyIgnoreCase(sourceFinding.parameterEvidence(), paramName);
                                if (sourceKey != null) {
                                    if (sourceFinding.parameterEvidence()
                                            .get(sourceKey).resolution() == ParameterResolution.RESOLVED) {
                                        if (isCallScoped(sourceFinding, paramName)) {
                                            resolvedForCallOnly = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (resolvedForCallOnly) {
                                continue;
                            }
                        }
                        // Use the existing mapping key (same param) or the group's key
                        String effectiveKey = existingKey != null ? existingKey : entry.getKey();
                        updatedParams.put(effectiveKey, entry.getValue());
                        changed = true;
                    }
                }
                // The finding is rebuilt only when something was copied; otherwise the same
                // instance is reused.
                CryptoFinding propagatedFinding = changed
                        ? finding.withParameterEvidenceAndRiskSignals(updatedParams, finding.riskSignals())
                        : finding;
                // Propagate group-level assessment and manual review reasons to this finding
                CryptoFinding upgradedFinding;
                // With an EMPTY assessment the finding keeps its own signals, CWEs, risk and
                // reasons.
                if (!CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())) {
                    CryptoOperationGroupAssessment groupAssessment = group.groupAssessment();
                    // Combine manual review reasons from finding and group
                    List<String> combinedReasons = unionStrings(
                            ManualReasonResolver.resolveReasons(propagatedFinding.manualAssessmentReasons(), group),
                            groupAssessment.manualAssessmentReasons()
                    );
                    // Propagate group-level CWE taxonomy and recalculated quantum risk
                    upgradedFinding = new CryptoFinding(propagatedFinding.ruleId(), propagatedFinding.operation(),
                            propagatedFinding.cryptoConstruct(), propagatedFinding.findingKind(),
                            propagatedFinding.fipsOperation(), propagatedFinding.fipsPurpose(),
                            propagatedFinding.parameterEvidence(), propagatedFinding.file(),
                            propagatedFinding.line(), propagatedFinding.codeSnippet(), propagatedFinding.antiPattern(),
                            unionRiskSignals(propagatedFinding.riskSignals(), groupAssessment.riskSignals()),
                            propagatedFinding.confidence(), unionStrings(propagatedFinding.cwes(),
                                groupAssessment.cwes()), groupAssessment.highestQuantumRisk(),
                            propagatedFinding.provider(), !combinedReasons.isEmpty(),
                            combinedReasons, propagatedFinding.objectName(), propagatedFinding.objectScope(), propagatedFinding.objectType(),
                            // Prefer the group's algorithm metadata when present
                            groupAssessment.algorithmMetadata() == null
                                    ? propagatedFinding.algorithmMetadata()
                                    : groupAssessment.algorithmMetadata(),
                            // Keep function metadata; prefer the group's FIPS source assessment when present
                            propagatedFinding.functionMetadata(),
                            groupAssessment.fipsSourceAssessment() == null
                                    ? propagatedFinding.fipsSourceAssessment()
                                    : groupAssessment.fipsSourceAssessment(),
                            propagatedFinding.catalogEvidence());
                } else {
                    // No group assessment to propagate
                    upgradedFinding = propagatedFinding;
                }
                // Index the upgraded finding for later lookup
                // This replaces any top-level finding under the same key, so the result lists the
                // upgraded version.
                upgradedByKey.put(FindingKeyIndex.findingKey(upgradedFinding, findingKeys), upgradedFinding);
                upgradedFindings.add(upgradedFinding);
            }
            upgradedGroups.add(group.withFindings(upgradedFindings));
        }
        return new CryptoOperationGroupPropagationResult(new ArrayList<>(upgradedByKey.values()),
                upgradedGroups);
    }

    /**
     * Determines whether a parameter is bound to the individual call rather than
     * to the context object.
     *
     * @param finding Rule finding currently being enriched.
     * @param parameterName Canonical parameter name from the resolved group.
     * @return {@code true} when the context lifecycle is enabled and the parameter's
     *         lifetime is {@code CALL} or not listed; {@code false} otherwise.
     */
    private static boolean isCallScoped(CryptoFinding finding, String parameterName) {
        // Without function metadata the lifecycle is NONE. A disabled lifecycle means nothing is
        // call-scoped.
        CryptoContextLifecycleMetadata lifecycle = finding.functionMetadata() == null
                ? CryptoContextLifecycleMetadata.NONE
                : finding.functionMetadata().grouping().contextLifecycle();
        if (!lifecycle.enabled()) {
            return false;
        }
        // The first name matching case-insensitively decides. Only an exact "CALL" lifetime
        // counts, so other spellings are treated as context-scoped.
        for (Map.Entry<String, String> entry : lifecycle.parameterLifetimes().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(parameterName)) {
                return "CALL".equals(entry.getValue());
            }
        }
        // An enabled lifecycle that does not list the parameter treats it as call-scoped, so it is
        // not propagated.
        return true;
    }

    /**
     * Unions two risk signal lists without duplicates.
     *
     * @param existing existing signals
     * @param additional additional signals
     * @return combined distinct signals
     */
    private static List<RiskSignal> unionRiskSignals(List<RiskSignal> existing,
                                                      List<RiskSignal> additional) {
        // Duplicates already in the existing list are kept; only additional values already present
        // are skipped.
        List<RiskSignal> combined = new ArrayList<>(existing);
        for (RiskSignal signal : additional) {
            if (!combined.contains(signal)) {
                combined.add(signal);
            }
        }
        return combined;
    }

    /**
     * Unions two string lists without duplicates.
     *
     * @param existing existing values
     * @param additional additional values
     * @return combined distinct values
     */
    private static List<String> unionStrings(List<String> existing, List<String> additional) {
        // Duplicates already in the existing list are kept; only additional values already present
        // are skipped.
        List<String> combined = new ArrayList<>(existing);
        for (String value : additional) {
            if (!combined.contains(value)) {
                combined.add(value);
            }
        }
        return combined;
    }

    /**
     * Finds the existing key in the map that matches the given key,
     * ignoring case, or null if no match is found.
     *
     * @param map parameter map
     * @param targetKey the key to search for (case-insensitive)
     * @return the existing key in the map, or null
     */
    private static String findKeyIgnoreCase(Map<String, ?> map, String targetKey) {
        // If the map holds several case variants, the first in iteration order is returned.
        for (String key : map.keySet()) {
            if (key.equalsIgnoreCase(targetKey)) {
                return key;
            }
        }
        return null;
    }
}
