/*
 * Builds per-group parameter evidence in three stages. First, each group passes through the
 * configured plugins in order, and each plugin that supports the group receives the previous
 * plugin's contributions. Next, a GroupContributionCollector turns those per-group outputs into
 * the final contributions. Last, each group's contributions are bucketed by case-insensitive
 * parameter name into candidate value sets. A parameter with exactly one distinct value and no
 * unresolved retained-context entry becomes a resolved parameter, and anything else becomes a
 * conflict, except "provider", which is dropped. The updated groups then go to
 * GroupResultFinalizer with the same plugin list.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupEvidence;
import com.evnonex.codescanner.domain.model.analysis.grouping.GroupParameterContribution;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Resolves group-level parameter evidence for cryptographic operation groups.
 *
 * <p>Plugins contribute parameter evidence per group; values on which all
 * members agree become resolved parameters, while differing or unresolved
 * values become conflicts.</p>
 */
public final class GroupEvidenceMerger {

    /**
     * Immutable, ordered plugin list; the same list is handed to the collector and the finalizer,
     * so all three stages see identical plugins.
     */
    private final List<GroupContextRule> plugins;

    /**
     * Creates a new GroupEvidenceMerger with the built-in plugin.
     */
    public GroupEvidenceMerger() {
        this(List.of(new MemberParameterPlugin()));
    }

    /**
     * Constructor used when additional or replacement plugins are needed. Plugin codes
     * must be nonblank and unique, and member evidence collection must come first.
     *
     * @param plugins plugin implementations
     */
    public GroupEvidenceMerger(List<GroupContextRule> plugins) {
        // List.copyOf rejects a null list element as well as a null list, and it detaches the
        // field from later changes to the caller's list.
        this.plugins = List.copyOf(Objects.requireNonNull(plugins));
        Set<String> codes = new LinkedHashSet<>();
        for (GroupContextRule rule : this.plugins) {
            // Set.add returns false for a code already seen, so the second plugin carrying a
            // duplicate code triggers the exception.
            if (rule.getRuleId().isBlank() || !codes.add(rule.getRuleId())) {
                throw new IllegalArgumentException("Group evidence plugin codes must be nonblank and unique");
            }
        }
        // The emptiness test comes first so that get(0) never runs on an empty list; the first
        // plugin must report the code "group-member-parameters".
        if (this.plugins.isEmpty() || !"group-member-parameters".equals(this.plugins.get(0).getRuleId())) {
            throw new IllegalArgumentException("Member evidence collection must be the first plugin");
        }
    }

    /**
     * Combines evidence supplied by all member findings and applies group-level rules.
     *
     * @param groups operation groups
     * @return enriched groups with resolved or conflicting evidence
     */
    public final List<CryptoOperationGroup> mergeGroups(List<CryptoOperationGroup> groups) {
        // Run the applicable plugins in order for each group, then let the collector
        // produce the final contributions.
        Map<CryptoOperationGroup, List<GroupParameterContribution>> pluginContributions = new LinkedHashMap<>();
        for (CryptoOperationGroup group : groups) {
            // Starts from no contributions; each supporting plugin replaces the list with its own
            // result, and a plugin that does not support the group leaves it unchanged.
            List<GroupParameterContribution> current = List.of();
            for (GroupContextRule rule : plugins) {
                if (rule.supports(group)) {
                    current = List.copyOf(rule.adjustParameters(group, current));
                }
            }
            // Keyed by the group itself, so two groups that are equal under
            // CryptoOperationGroup.equals share one entry.
            pluginContributions.put(group, current);
        }
        Map<CryptoOperationGroup, List<GroupParameterContribution>> contributionsByGroup =
                new GroupContributionCollector(plugins).collect(groups, pluginContributions);
        List<CryptoOperationGroup> updated = new ArrayList<>();
        for (CryptoOperationGroup group : groups) {
            List<GroupParameterContribution> contributions = contributionsByGroup.get(group);
            Map<String, ParameterCandidates> merged = new LinkedHashMap<>();
            // True when any algorithm or transformation contribution is resolved with a nonblank
            // comparison value. For example, a resolved "algorithm" also suppresses an unresolved
            // retained-context "transformation", because either name counts.
            boolean retainedContextualParameterAvailable = contributions.stream()
                    .anyMatch(contribution -> isContextParameter(contribution.parameterName())
                            && contribution.evidence().resolution() == ParameterResolution.RESOLVED
                            && !contribution.comparisonValue().isBlank());
            for (GroupParameterContribution contribution : contributions) {
                ParameterEvidence evidence = contribution.evidence();
                if (evidence.evidenceSource()
                        == ParameterEvidenceSource.RETAINED_CONTEXT
                        && evidence.resolution() != ParameterResolution.RESOLVED) {
                    // Structurally empty retained context is skipped, as is an unresolved
                    // algorithm or transformation when a resolved one is available.
                    boolean structurallyEmpty = evidence.origin() == ParameterOrigin.GROUP_RESOLVED
                            && evidence.detectedExpression().isBlank()
                            && evidence.value().isBlank()
                            && evidence.flowPath().isEmpty();
                    // Only retained-context entries that are not structurally empty and are not
                    // superseded by a resolved algorithm or transformation are recorded as
                    // unresolved.
                    if (!structurallyEmpty
                            && !(isContextParameter(contribution.parameterName())
                            && retainedContextualParameterAvailable)) {
                        // The bucket key is the trimmed, lowercased name, but the candidate keeps
                        // the first spelling seen. So "Algorithm " and "algorithm" share one
                        // bucket, named after whichever arrived first.
                        ParameterCandidates candidates = merged.computeIfAbsent(normalizeKey(contribution.parameterName()),
                                key -> new ParameterCandidates(contribution.parameterName()));
                        // The flag forces this parameter into the conflicts list later, whatever
                        // other values it collects; the placeholder also counts as one distinct
                        // value.
                        candidates.unresolved = true;
                        candidates.add("[unresolved context setting]", evidence, locationKey(contribution.finding()));
                    }
                    continue;
                }
                // Contributions that are neither retained context nor resolved, or whose
                // comparison value is blank, add nothing to the candidates.
                if (evidence.resolution() == ParameterResolution.RESOLVED
                        && !contribution.comparisonValue().isBlank()) {
                    ParameterCandidates candidates =
                            merged.computeIfAbsent(normalizeKey(contribution.parameterName()),
                                    key -> new ParameterCandidates(contribution.parameterName()));
                    // The stored value is the contribution's comparison value rather than the raw
                    // evidence value, so members are compared on that form; every other evidence
                    // field is kept.
                    ParameterEvidence candidateEvidence = new ParameterEvidence(evidence.detectedExpression(),
                            contribution.comparisonValue(),
                            evidence.resolution(),
                            evidence.confidence(),
                            evidence.origin(),
                            evidence.evidenceSource(),
                            evidence.flowPath(),
                            evidence.policyAssessments());
                    candidates.add(candidateEvidence.value(), candidateEvidence, locationKey(contribution.finding()));
                }
            }
            Map<String, ParameterEvidence> resolved = new LinkedHashMap<>();
            List<CryptoOperationGroupConflict> conflicts = new ArrayList<>();
            for (ParameterCandidates candidate : merged.values()) {
                // Exactly one distinct value with no unresolved entry resolves. For example, two
                // members both giving "AES" produce one key and resolve, while "AES" and "DES"
                // produce two keys and a conflict.
                if (candidate.valuesByKey.size() == 1 && !candidate.unresolved) {
                    ParameterEvidence evidence = candidate.valuesByKey.values().iterator().next();
                    // Retained-context evidence is kept as is; other evidence is rebuilt with a
                    // blank expression, no policy assessments, a group-member source, and origin
                    // LITERAL kept or otherwise set to GROUP_RESOLVED.
                    resolved.put(candidate.name, evidence
                            .evidenceSource() == ParameterEvidenceSource.RETAINED_CONTEXT
                            ? evidence
                            : new ParameterEvidence("",
                            evidence.value(),
                            ParameterResolution.RESOLVED,
                            evidence.confidence(),
                            evidence.origin() == ParameterOrigin.LITERAL
                                    ? ParameterOrigin.LITERAL
                                    : ParameterOrigin.GROUP_RESOLVED,
                            ParameterEvidenceSource.GROUP_MEMBER_FINDING,
                            evidence.flowPath(),
                            List.of()));
                    continue;
                }
                // Provider disagreements or unresolved providers appear neither as resolved
                // parameters nor as conflicts.
                if ("provider".equalsIgnoreCase(candidate.name)) {
                    continue;
                }
                // Values keep first-seen order, and sources list every contributing location,
                // including ones whose evidence lost the confidence comparison.
                conflicts.add(new CryptoOperationGroupConflict(candidate.name,
                        new ArrayList<>(candidate.valuesByKey.keySet()),
                        new ArrayList<>(candidate.sources),
                        candidate.unresolved
                                ? "Context setting '" + candidate.name + "' is unresolved at use."
                                : "Group members provide conflicting values for parameter '"
                                        + candidate.name + "'."));
            }
            CryptoOperationGroupEvidence evidence = new CryptoOperationGroupEvidence(resolved, conflicts);
            Map<String, String> compatibilityParameters = new LinkedHashMap<>();
            for (Map.Entry<String, ParameterEvidence> entry : resolved.entrySet()) {
                compatibilityParameters.put(entry.getKey(), entry.getValue().value());
            }
            // The flat map pairs each resolved name with its value string; Map.copyOf makes it
            // immutable.
            updated.add(group.withGroupEvidence(evidence, Map.copyOf(compatibilityParameters)));
        }
        return new GroupResultFinalizer(plugins).finish(updated);
    }

    private static boolean isContextParameter(String parameterName) {
        return "algorithm".equalsIgnoreCase(parameterName)
                || "transformation".equalsIgnoreCase(parameterName);
    }

    /**
     * The format is file:line:ruleId, for example "A.java:12:r1"; two contributions from the same
     * location are recorded as one source.
     */
    private static String locationKey(CryptoFinding finding) {
        return finding.file() + ":" + finding.line() + ":" + finding.ruleId();
    }

    private static String normalizeKey(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Captures all observed values for one parameter name before conflict analysis.
     */
    static final class ParameterCandidates {

        final String name;
        /**
         * Maps each distinct observed value to the single strongest evidence seen for it; its size
         * decides between resolution and conflict.
         */
        final Map<String, ParameterEvidence> valuesByKey = new LinkedHashMap<>();
        final Set<String> sources = new LinkedHashSet<>();
        boolean unresolved;

        ParameterCandidates(String name) {
            this.name = name;
        }

        /**
         * Records an observed value with its evidence and the location it came from.
         *
         * @param value the observed value
         * @param evidence evidence supporting the value
         * @param source location key of the contributing finding
         */
        final void add(String value,
                       ParameterEvidence evidence,
                       String source) {
            // Prefer the strongest supporting evidence when the same value appears multiple times.
            ParameterEvidence existing = valuesByKey.get(value);
            // The comparison is strict, so on equal confidence the first evidence recorded for
            // that value is kept.
            if (existing == null
                    || confidenceRank(evidence.confidence()) > confidenceRank(existing.confidence())) {
                valuesByKey.put(value, evidence);
            }
            sources.add(source);
        }

        /**
         * HIGH ranks 4, MEDIUM 3 and LOW 2; any other value, null included, ranks 1.
         */
        private static int confidenceRank(ConfidenceScore confidence) {
            if (confidence == ConfidenceScore.HIGH) {
                return 4;
            }
            if (confidence == ConfidenceScore.MEDIUM) {
                return 3;
            }
            return confidence == ConfidenceScore.LOW ? 2 : 1;
        }
    }
}
