/*
 * Runs detected crypto function findings through a fixed chain of enrichment stages and returns
 * the final list. First, anti-pattern signals from the full finding list are merged into the
 * function at the same file and line. The later stages then attach algorithm metadata, resolve
 * parameter evidence, assess exposure signals, confidence and CWEs, apply the catalog index and
 * finally add a FIPS source assessment. Each stage takes the previous stage's list and returns one
 * in the same order. The collaborators are injected once and used only during enrich.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.findings.FindingKind;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;
import com.evnonex.codescanner.domain.model.scanning.CryptoFunctionAssessmentInput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps no state between calls beyond its six collaborators.
 */
public final class CryptoFindingEnricher {

    private final RuleResolver ruleResolver;
    private final AlgorithmLookup algorithmLookup;
    private final EvidenceResolver evidenceResolver;
    private final RiskAssessor riskSignalResolver;
    private final AlgorithmCatalogIndex catalogIndex;
    private final FipsEnricher fipsEnricher;

    public CryptoFindingEnricher(
            RuleResolver ruleResolver,
            AlgorithmLookup algorithmLookup,
            EvidenceResolver evidenceResolver,
            RiskAssessor riskSignalResolver,
            AlgorithmCatalogIndex catalogIndex,
            FipsEnricher fipsEnricher) {
        // Every collaborator is required, so a null one fails here with a NullPointerException
        // instead of partway through a scan.
        this.ruleResolver = Objects.requireNonNull(ruleResolver);
        this.algorithmLookup = Objects.requireNonNull(algorithmLookup);
        this.evidenceResolver = Objects.requireNonNull(evidenceResolver);
        this.riskSignalResolver = Objects.requireNonNull(riskSignalResolver);
        this.catalogIndex = Objects.requireNonNull(catalogIndex);
        this.fipsEnricher = Objects.requireNonNull(fipsEnricher);
    }

    /**
     * The order matters: assessRisk reuses the metadata attached by resolveAlgorithmMetadata and
     * falls back to its own name lookup only when none was attached. The FIPS stage runs last, so
     * it sees the signals, CWEs and catalog changes made before it.
     */
    public final List<CryptoFinding> enrich(CryptoFunctionAssessmentInput input) {
        Objects.requireNonNull(input, "input is required");
        // Only input.cryptoFunctions() flow onward; the canonical findings serve solely as the
        // source of anti-pattern signals.
        List<CryptoFinding> value = mergeAntiPatternSignals(input.cryptoFunctions(), input.canonicalFindings());
        value = resolveAlgorithmMetadata(value);
        value = resolveEvidence(value);
        value = assessRisk(value);
        value = catalogIndex.enrich(value);
        value = assessFipsSources(value);
        return value;
    }

    /**
     * Builds each function's signal list from its own signals, followed by those of every
     * anti-pattern signal finding at the same file and line, skipping any already present.
     * Example: function signals [A] with matching signal findings [B, A] and [C] give [A, B, C].
     * Duplicates already in the function's own list are kept, and one signal finding can
     * contribute to several functions that share its location.
     */
    private static List<CryptoFinding> mergeAntiPatternSignals(
            List<CryptoFinding> cryptoFunctions, List<CryptoFinding> allFindings) {
        // Filtered once up front, so the inner loop scans only signal findings rather than the
        // whole canonical list.
        List<CryptoFinding> signals = allFindings.stream()
                .filter(f -> f.findingKind() == FindingKind.ANTI_PATTERN_SIGNAL)
                .toList();
        List<CryptoFinding> result = new ArrayList<>();
        for (CryptoFinding function : cryptoFunctions) {
            List<com.evnonex.codescanner.domain.enums.RiskSignal> signalList = new ArrayList<>(function.riskSignals());
            for (CryptoFinding signal : signals) {
                if (isSameLocation(function, signal)) {
                    for (com.evnonex.codescanner.domain.enums.RiskSignal s : signal.riskSignals()) {
                        if (!signalList.contains(s)) {
                            signalList.add(s);
                        }
                    }
                }
            }
            // A finding is rebuilt only when at least one new signal was added; otherwise the same
            // instance is kept. Rebuilt findings keep their antiPattern flag.
            result.add(signalList.equals(function.riskSignals()) ? function : new CryptoFinding(
            		 function.ruleId(),
            	        function.operation(),
            	        function.cryptoConstruct(),
            	        function.findingKind(),
            	        function.fipsOperation(),
            	        function.fipsPurpose(),
            	        function.parameterEvidence(),
            	        function.file(),
            	        function.line(),
            	        function.codeSnippet(),
            	        function.antiPattern(),
            	        signalList,
            	        function.confidence(),
            	        function.cwes(),
            	        function.quantumRisk(),
            	        function.provider(),
            	        function.manualAssessmentRequired(),
            	        function.manualAssessmentReasons(),
            	        function.objectName(),
            	        function.objectScope(),
            	        function.objectType(),
            	        function.algorithmMetadata(),
            	        function.functionMetadata(),
            	        function.fipsSourceAssessment(),
            	        function.catalogEvidence()));
        }
        // Returns an unmodifiable list in the order of cryptoFunctions.
        return List.copyOf(result);
    }

    /**
     * Location means file and line only; rule id and operation are not compared, so any signal at
     * that line applies.
     */
    private static boolean isSameLocation(CryptoFinding a, CryptoFinding b) {
        return a.line() == b.line() && a.file().equals(b.file());
    }

    private List<CryptoFinding> resolveAlgorithmMetadata(List<CryptoFinding> findings) {
        List<CryptoFinding> result = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            // The transformation entry is tried only when the algorithm lookup returns null. An
            // algorithm entry marked MISSING therefore sends the finding to the rule-hint branch
            // even if a transformation entry exists.
            ParameterEvidence evidence = AlgorithmLookup.findParameterEvidence(finding, "algorithm");
            if (evidence == null) {
                evidence = AlgorithmLookup.findParameterEvidence(finding, "transformation");
            }
            CryptoFinding resolved;
            // Evidence counts as usable whenever it is not MISSING. Its value is looked up by
            // name, and an unknown name leaves the finding unchanged instead of falling through to
            // the hint.
            if (evidence != null && evidence.resolution() != ParameterResolution.MISSING
                    && evidence.origin() != ParameterOrigin.CATALOG_DEFAULT) {
                AlgorithmMetadata metadata = algorithmLookup.findMetadata(evidence.value());
                resolved = metadata != null ? finding.withAlgorithmMetadata(metadata) : finding;
            } else if (evidence != null && evidence.resolution() != ParameterResolution.MISSING) {
                // Evidence taken from a catalog default is looked up the same way.
                AlgorithmMetadata metadata = algorithmLookup.findMetadata(evidence.value());
                resolved = metadata != null ? finding.withAlgorithmMetadata(metadata) : finding;
            } else {
                // Without usable evidence, fall back to the rule's algorithm hint.
                AlgorithmMetadata metadata = algorithmLookup.findMetadata(finding.catalogEvidence().algorithmHint());
                if (metadata != null) {
                    // The copy keeps the other parameters and replaces any existing algorithm
                    // entry with one marked RESOLVED, HIGH confidence and rule-metadata origin.
                    // Later stages therefore see the metadata's name as the algorithm parameter.
                    Map<String, ParameterEvidence> evidenceByName = new LinkedHashMap<>(finding.parameterEvidence());
                    evidenceByName.put("algorithm",
                            new ParameterEvidence("", metadata.name(), ParameterResolution.RESOLVED,
                                    ConfidenceScore.HIGH, ParameterOrigin.RULE_METADATA,
                                    ParameterEvidenceSource.RULE_METADATA, List.of(), List.of()));
                    resolved = finding.withParameterEvidenceAndRiskSignals(evidenceByName, finding.riskSignals())
                            .withAlgorithmMetadata(metadata);
                } else {
                    // When the hint also has no metadata, the finding passes on untouched.
                    resolved = finding;
                }
            }
            result.add(resolved);
        }
        return List.copyOf(result);
    }

    private List<CryptoFinding> resolveEvidence(List<CryptoFinding> findings) {
        List<CryptoFinding> result = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            // Resolution is delegated per finding, and the list keeps its order and size.
            result.add(evidenceResolver.parameterResolver.resolve(finding));
        }
        return List.copyOf(result);
    }

    /**
     * Works in two passes. The first adds exposure signals and fills in the provider. The second
     * computes metadata, confidence, CWEs and manual-assessment flags from those rebuilt findings,
     * so the CWE rules see the new signals and provider.
     */
    private List<CryptoFinding> assessRisk(List<CryptoFinding> findings) {
        RiskFactorProfile assessor = riskSignalResolver.profile;
        List<CryptoFinding> withSignals = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            List<RiskSignal> signals = new ArrayList<>(finding.riskSignals());
            Map<String, String> parameters = finding.parameters();
            // Any non-blank algorithm, transformation or type parameter marks algorithm exposure.
            // Both keysize spellings are checked below because map keys are case-sensitive.
            if (SignalUtils.hasNonBlankValue(parameters, "algorithm")
                    || SignalUtils.hasNonBlankValue(parameters, "transformation")
                    || SignalUtils.hasNonBlankValue(parameters, "type")) {
                SignalUtils.addSignal(signals, RiskSignal.ALGORITHM_EXPOSURE);
            }
            if (SignalUtils.hasNonBlankValue(parameters, "protocol")) {
                SignalUtils.addSignal(signals, RiskSignal.PROTOCOL_EXPOSURE);
            }
            if (SignalUtils.hasNonBlankValue(parameters, "key")
                    || SignalUtils.hasNonBlankValue(parameters, "keysize")
                    || SignalUtils.hasNonBlankValue(parameters, "keySize")) {
                SignalUtils.addSignal(signals, RiskSignal.KEY_MATERIAL_EXPOSURE);
            }
            // A non-blank provider parameter replaces the finding's own provider, and a missing or
            // blank one becomes DEFAULT, so every finding leaving this pass has a non-blank
            // provider.
            String provider = finding.parameters().get("provider");
            withSignals.add(new CryptoFinding(finding.ruleId(), finding.operation(), finding.cryptoConstruct(),
                    finding.findingKind(), finding.fipsOperation(), finding.fipsPurpose(), finding.parameterEvidence(),
                    finding.file(), finding.line(), finding.codeSnippet(), finding.antiPattern(), signals,
                    finding.confidence(), finding.cwes(), finding.quantumRisk(),
                    provider != null && !provider.isBlank() ? provider : "DEFAULT",
                    finding.manualAssessmentRequired(), finding.manualAssessmentReasons(), finding.objectName(),
                    finding.objectScope(), finding.objectType(), finding.algorithmMetadata(),
                    finding.functionMetadata(), finding.fipsSourceAssessment(), finding.catalogEvidence()));
        }
        List<CryptoFinding> result = new ArrayList<>();
        for (CryptoFinding finding : withSignals) {
            // Metadata from the earlier stage wins; otherwise the name is looked up in the
            // profile's own table.
            AlgorithmMetadata metadata = finding.algorithmMetadata() != null
                    ? finding.algorithmMetadata()
                    : lookupAlgorithm(assessor, finding.parameters());
            // Known metadata forces HIGH confidence; otherwise confidence is derived from the
            // parameters.
            ConfidenceScore confidence = metadata != null ? ConfidenceScore.HIGH : parameterConfidence(finding);
            List<CweAssessment> assessments = new ArrayList<>();
            // Every rule runs against every finding. Results whose CWE id the filter rejects are
            // dropped before the affected ids are collected.
            for (CweRule rule : assessor.cweEngine.checks) {
                for (CweAssessment assessment : rule.assess(finding, metadata)) {
                    if (CweFilter.isAllowedCweId(assessment.cweId())) {
                        assessments.add(assessment);
                    }
                }
            }
            List<String> cwes = CweFilter.collectAffectedCweIds(List.copyOf(assessments));
            // The manual-assessment flag is derived from the reasons and is true exactly when at
            // least one reason exists.
            var reasons = RiskFactorProfile.manualAssessmentReasons(finding);
            result.add(new CryptoFinding(finding.ruleId(), finding.operation(), finding.cryptoConstruct(),
                    finding.findingKind(), finding.fipsOperation(), finding.fipsPurpose(), finding.parameterEvidence(),
                    finding.file(), finding.line(), finding.codeSnippet(), finding.antiPattern(), finding.riskSignals(),
                    confidence, cwes, finding.quantumRisk(), finding.provider(), !reasons.isEmpty(), reasons,
                    finding.objectName(), finding.objectScope(), finding.objectType(), metadata,
                    finding.functionMetadata(), finding.fipsSourceAssessment(), finding.catalogEvidence()));
        }
        return result;
    }

    // Looks up the first non-blank algorithm or transformation parameter, then its part before '/'.
    private static AlgorithmMetadata lookupAlgorithm(RiskFactorProfile assessor, Map<String, String> parameters) {
        String name = "";
        for (String key : new String[] {"algorithm", "transformation"}) {
            String candidate = parameters.get(key);
            if (candidate != null && !candidate.isBlank()) {
                name = candidate;
                break;
            }
        }
        if (name.isBlank()) {
            return null;
        }
        // Example: AES/GCM/NoPadding becomes AES/GCM/NOPADDING. If that full string has no entry,
        // the part before the first slash, AES, is tried. A value that starts with a slash yields
        // null.
        String normalized = name.toUpperCase();
        AlgorithmMetadata metadata = assessor.algorithmsByName.get(normalized);
        if (metadata != null) {
            return metadata;
        }
        int slash = normalized.indexOf('/');
        return slash > 0 ? assessor.algorithmsByName.get(normalized.substring(0, slash)) : null;
    }

    // Highest confidence among the parameters, ignoring library evidence.
    private static ConfidenceScore parameterConfidence(CryptoFinding finding) {
        Map<String, ConfidenceScore> scores = new LinkedHashMap<>();
        for (Map.Entry<String, ConfidenceScore> entry : finding.parameterConfidence().entrySet()) {
            String key = entry.getKey();
            if (!"library".equals(key) && !"library_evidence".equals(key)) {
                scores.put(key, entry.getValue());
            }
        }
        // With no parameters left after the library keys are excluded, the finding's existing
        // confidence is kept.
        if (scores.isEmpty()) {
            return finding.confidence();
        }
        // Starting from UNKNOWN and folding with higher gives the maximum; for example, LOW,
        // MEDIUM and UNKNOWN scores yield MEDIUM.
        ConfidenceScore highest = ConfidenceScore.UNKNOWN;
        for (ConfidenceScore score : scores.values()) {
            highest = higher(score, highest);
        }
        return highest;
    }

    /**
     * Ranks HIGH above MEDIUM above LOW; when neither argument is one of these three, the result
     * is UNKNOWN.
     */
    private static ConfidenceScore higher(ConfidenceScore first, ConfidenceScore second) {
        if (first == ConfidenceScore.HIGH || second == ConfidenceScore.HIGH) {
            return ConfidenceScore.HIGH;
        }
        if (first == ConfidenceScore.MEDIUM || second == ConfidenceScore.MEDIUM) {
            return ConfidenceScore.MEDIUM;
        }
        if (first == ConfidenceScore.LOW || second == ConfidenceScore.LOW) {
            return ConfidenceScore.LOW;
        }
        return ConfidenceScore.UNKNOWN;
    }

    private List<CryptoFinding> assessFipsSources(List<CryptoFinding> findings) {
        List<CryptoFinding> result = new ArrayList<>();
        // The index is built once from the full list, so a finding's group can include members
        // from anywhere in it.
        OperationGroupIndex index = new OperationGroupIndex(findings);
        for (CryptoFinding finding : findings) {
            FipsSourceAssessor assessor = fipsEnricher.assessor;
            // Grouped crypto operations are assessed together with the rest of their group.
            List<CryptoFinding> related = finding.findingKind() == FindingKind.CRYPTO_OPERATION
                    && OperationGroupIndex.isGroupable(finding)
                    ? index.findingsByGroupKey.getOrDefault(OperationGroupIndex.groupKey(finding), List.of(finding))
                    : List.of(finding);
            // A finding that is not a groupable crypto operation, or whose key has no group, is
            // assessed with a singleton list of itself.
            result.add(finding.withFipsSourceAssessment(assessor.assess(finding, related)));
        }
        return List.copyOf(result);
    }
}
