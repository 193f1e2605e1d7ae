package app.scan;

import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Pipeline stage: enriches crypto operation groups with risk signals, algorithm metadata,
 * CWE ids, quantum risk and FIPS assessment.
 *
 * <p>Group CWEs: aggregated from the findings; group-specific CWE rules are evaluated.
 *
 * <p>Manual assessment reasons: inherited from the group and its findings (deduplicated).
 */
public final class GroupEnrichmentPipeline {

    private final RiskSignalMerger signalMerger;
    private final AlgorithmLookup algorithmLookup;
    private final CatalogRiskEnricher findingEnricher;
    private final ManualReasonCollector reasonCollector;
    private final CatalogRiskResolver quantumRiskAssessor;
    private final FipsGroupAssessor fipsAssessor;

    public GroupEnrichmentPipeline(
            RiskSignalMerger signalMerger,
            AlgorithmLookup algorithmLookup,
            CatalogRiskEnricher findingEnricher,
            ManualReasonCollector reasonCollector,
            CatalogRiskResolver quantumRiskAssessor,
            FipsGroupAssessor fipsAssessor) {
        this.signalMerger = Objects.requireNonNull(signalMerger);
        this.algorithmLookup = Objects.requireNonNull(algorithmLookup);
        this.findingEnricher = Objects.requireNonNull(findingEnricher);
        this.reasonCollector = Objects.requireNonNull(reasonCollector);
        this.quantumRiskAssessor = Objects.requireNonNull(quantumRiskAssessor);
        this.fipsAssessor = Objects.requireNonNull(fipsAssessor);
    }

    /**
     * Runs the stages in a fixed order, each reading the list the previous stage produced. Every
     * input group yields exactly one output group, in input order. A null list or null element
     * throws. Later stages depend on earlier ones: collecting manual reasons sees those set while
     * resolving algorithm metadata, and the FIPS assessment sees the quantum risk and CWEs already
     * in place.
     */
    public List<CryptoOperationGroup> enrichGroups(List<CryptoOperationGroup> groups) {
        // Merge the risk signals of the group and its findings into the group assessment
        List<CryptoOperationGroup> withMergedRiskSignals = new ArrayList<>();
        // Group signals come first, then each finding's signals in finding order. A repeated
        // signal keeps its first position.
        for (CryptoOperationGroup group : List.copyOf(Objects.requireNonNull(groups))) {
            List<RiskSignal> signals = new ArrayList<>();
            RiskSignalMerger.mergeSignals(signals, group.riskSignals());
            for (CryptoFinding finding : group.findings()) {
                RiskSignalMerger.mergeSignals(signals, finding.riskSignals());
            }
            CryptoOperationGroupAssessment assessment = group.groupAssessment()
                    .withRiskSignals(signals);
            withMergedRiskSignals.add(group.withGroupAssessment(assessment));
        }

        // Algorithm metadata
        List<CryptoOperationGroup> withAlgorithmData = new ArrayList<>();
        for (CryptoOperationGroup group : List.copyOf(withMergedRiskSignals)) {
            CryptoOperationGroupAssessment assessment = group.groupAssessment();

            // Check for algorithm conflicts first
            boolean hasAlgConflict = group.groupEvidence().conflicts().stream()
                    .anyMatch(c -> "algorithm".equalsIgnoreCase(c.parameterName())
                            || "transformation".equalsIgnoreCase(c.parameterName()));

            // With conflicting algorithm or transformation values, neither value is chosen.
            // Metadata is cleared and the group is marked for manual review. The reason is added
            // only once, even if the group passes through again.
            if (hasAlgConflict) {
                // Conflicting algorithm evidence — do NOT set metadata, mark manual
                CryptoOperationGroupAssessment blocked = assessment
                        .withAlgorithmMetadata(null)
                        .withManualAssessment(true, AlgorithmLookup.appendUnique(
                                assessment.manualAssessmentReasons(),
                                "Group algorithm evidence is conflicting."));
                withAlgorithmData.add(group.withGroupAssessment(blocked));
                continue;
            }

            // 1. Resolved group algorithm parameter
            String resolvedGroupAlg = "";
            // The first RESOLVED algorithm or transformation entry wins, so map iteration order
            // decides when both are present. If none is found the name stays empty, and the lookup
            // below returns null.
            for (Map.Entry<String, ParameterEvidence> ge
                    : group.groupEvidence().resolvedParameters().entrySet()) {
                ParameterEvidence gev = ge.getValue();
                if (AlgorithmLookup.isAlgorithmParameter(ge.getKey())
                        && gev.resolution() == ParameterResolution.RESOLVED) {
                    resolvedGroupAlg = gev.value();
                    break;
                }
            }

            AlgorithmMetadata meta = algorithmLookup.findMetadata(resolvedGroupAlg);
            if (meta != null) {
                // Valid group-level algorithm metadata resolved
                CryptoOperationGroupAssessment resolved =
                        assessment.withAlgorithmMetadata(meta);
                withAlgorithmData.add(group.withGroupAssessment(resolved));
                continue;
            }

            // 2. No resolved group algo — check findings for EXPLICIT algorithm evidence
            //    (not catalog defaults, not rule metadata, not missing)
            boolean hasExplicitEvidence = false;
            // Evidence blocks the fallback only if it came from the code itself and is unresolved
            // or names an algorithm the catalog does not know. A resolved, known name such as
            // "AES" does not block, and catalog defaults or rule metadata never do.
            for (CryptoFinding finding : group.findings()) {
                for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
                    ParameterEvidence ev = entry.getValue();
                    if (AlgorithmLookup.isAlgorithmParameter(entry.getKey())
                            && ev.resolution() != ParameterResolution.MISSING
                            && ev.origin() != ParameterOrigin.CATALOG_DEFAULT
                            && ev.origin() != ParameterOrigin.RULE_METADATA
                            && (ev.resolution() != ParameterResolution.RESOLVED
                                    || algorithmLookup.findMetadata(ev.value()) == null)) {
                        hasExplicitEvidence = true;
                        break;
                    }
                }
                if (hasExplicitEvidence) break;
            }

            // Blocking here keeps the finding-level fallback from attaching metadata that
            // contradicts what the code explicitly shows.
            if (hasExplicitEvidence) {
                // Group has explicit algorithm evidence but it's unknown/blocked
                CryptoOperationGroupAssessment blocked = assessment
                        .withAlgorithmMetadata(null)
                        .withManualAssessment(true, AlgorithmLookup.appendUnique(
                                assessment.manualAssessmentReasons(),
                                "Explicit group algorithm evidence is unknown or unresolved; fallback is blocked."));
                withAlgorithmData.add(group.withGroupAssessment(blocked));
                continue;
            }

            // 3. No evidence at all — search findings as weaker fallback
            AlgorithmMetadata bestMeta = null;
            // The first finding that already carries metadata wins, so finding order decides
            // between candidates.
            for (CryptoFinding finding : group.findings()) {
                if (finding.algorithmMetadata() != null) {
                    bestMeta = finding.algorithmMetadata();
                    break;
                }
            }
            // Second pass: raw finding parameters, with "algorithm" tried before "transformation",
            // and the first name the catalog knows is used.
            if (bestMeta == null) {
                for (CryptoFinding finding : group.findings()) {
                    for (String parameterName : new String[]{"algorithm", "transformation"}) {
                        AlgorithmMetadata parameterMetadata = algorithmLookup.findMetadata(finding.parameters().get(parameterName));
                        if (parameterMetadata != null) {
                            bestMeta = parameterMetadata;
                            break;
                        }
                    }
                    if (bestMeta != null) break;
                }
            }
            CryptoOperationGroupAssessment resolved = bestMeta != null
                    ? assessment.withAlgorithmMetadata(bestMeta)
                    : assessment;
            // Without metadata the group passes through unchanged, keeping whatever its assessment
            // already held.
            withAlgorithmData.add(bestMeta != null
                    ? group.withGroupAssessment(resolved)
                    : group);
        }

        // Adopt the risk signals of the catalog-enriched group finding
        List<CryptoOperationGroup> withEnrichedFindings = new ArrayList<>();
        for (CryptoOperationGroup group : List.copyOf(withAlgorithmData)) {
            // The group is collapsed into one finding and catalog-enriched. Only the enriched risk
            // signals are used; they are appended after the existing ones, skipping duplicates.
            CryptoFinding grouped = GroupFindingMerger.collapseGroup(group);
            CryptoFinding enriched = findingEnricher.riskEnricher.enrich(grouped);
            CryptoOperationGroupAssessment assessment = group.groupAssessment();
            List<RiskSignal> signals = new ArrayList<>(group.groupAssessment().riskSignals());
            for (RiskSignal sig : enriched.riskSignals()) {
                if (!signals.contains(sig)) {
                    signals.add(sig);
                }
            }
            withEnrichedFindings.add(group.withGroupAssessment(assessment.withRiskSignals(signals)));
        }

        // Collect manual assessment reasons, aggregate CWE ids
        // and evaluate group-specific rules
        List<CryptoOperationGroup> withCwes = new ArrayList<>();
        for (CryptoOperationGroup group : List.copyOf(withEnrichedFindings)) {
            // The collected list starts from the group's current reasons, so reasons added while
            // resolving algorithm metadata survive. It replaces the reason list below, and the
            // manual flag is true exactly when the list is non-empty.
            List<String> manualReasons = reasonCollector.collectManualReasons(group);
            CryptoOperationGroupAssessment assessment = group.groupAssessment();

            // CWE ids: collect the group's and its findings', then filter
            DetectorRegistry cweResolver = reasonCollector.cweResolver;
            // CWE order: the group's own ids, then each finding's, then those from group rules.
            // Every id passes through CweFilter.addCweId, which decides what enters the filtered
            // list.
            List<String> cweIds = new ArrayList<>(group.groupAssessment().cwes());
            for (CryptoFinding finding : group.findings()) {
                cweIds.addAll(finding.cwes());
            }
            // Evaluate group-specific CWE rules
            List<CweAssessment> groupRules = new ArrayList<>();
            // Every registered group rule is evaluated against the group as it stood after adopting
            // the catalog risk signals.
            for (GroupCweRule rule : cweResolver.detectors) {
                groupRules.addAll(rule.assess(group));
            }
            groupRules = List.copyOf(groupRules);
            cweIds.addAll(CweFilter.collectAffectedCweIds(groupRules));
            List<String> filtered = new ArrayList<>();
            for (String id : cweIds) {
                CweFilter.addCweId(filtered, id);
            }
            CryptoOperationGroupAssessment assessmentWithCwes = assessment
                    .withCwes(List.copyOf(filtered))
                    .withManualAssessment(!manualReasons.isEmpty(), manualReasons);

            withCwes.add(group.withGroupAssessment(assessmentWithCwes));
        }

        // Quantum risk with conservative merge logic:
        // group = max(own rating, worst finding assessment)
        // 1. Catalog resolver on aggregated group = group-own rating
        // 2. Worst individual finding = max across all findings
        // 3. Group = max(group-own, worst finding)
        List<CryptoOperationGroup> withQuantumRisk = new ArrayList<>();
        for (CryptoOperationGroup group : List.copyOf(withCwes)) {
            // Own rating from group-aggregated finding
            CryptoFinding grpAgg = GroupFindingMerger.collapseGroup(group);
            grpAgg = this.quantumRiskAssessor.catalogIndex
                    .resolve(List.of(grpAgg)).get(0);
            List<String> manualReasons = new ArrayList<>(
                    group.groupAssessment().manualAssessmentReasons());
            // Resolver reasons are appended to the group's reasons; duplicates are skipped.
            for (String r : grpAgg.manualAssessmentReasons()) {
                if (!manualReasons.contains(r)) {
                    manualReasons.add(r);
                }
            }
            // Own rating from resolver
            QuantumRisk groupOwnRating = grpAgg.quantumRisk();

            // Worst individual finding assessment
            QuantumRisk worstFindingRating = QuantumRisk.UNKNOWN;
            for (CryptoFinding finding : group.findings()) {
                QuantumRisk findingRisk = finding.quantumRisk();
                worstFindingRating = CatalogRiskResolver.higherRisk(worstFindingRating, findingRisk);
            }

            // Group gets the worst of its own rating and worst finding
            QuantumRisk resolvedRisk = CatalogRiskResolver.higherRisk(groupOwnRating, worstFindingRating);

            // The manual flag is recomputed from the merged reason list.
            boolean gapsExplicit = !manualReasons.isEmpty();
            CryptoOperationGroupAssessment withQRisk = group.groupAssessment()
                    .withQuantumRisk(resolvedRisk)
                    .withManualAssessment(gapsExplicit, manualReasons);
            withQuantumRisk.add(group.withGroupAssessment(withQRisk));
        }
        withQuantumRisk = List.copyOf(withQuantumRisk);

        // FIPS system-level source assessment
        List<CryptoOperationGroup> withFips = new ArrayList<>();
        // FIPS runs last, on groups that already carry final signals, CWEs, reasons and quantum
        // risk.
        for (CryptoOperationGroup group : List.copyOf(withQuantumRisk)) {
            CryptoOperationGroup withFipsAssessment = fipsAssessor.assessGroup(group);
            withFips.add(withFipsAssessment);
        }
        return List.copyOf(withFips);
    }
}
