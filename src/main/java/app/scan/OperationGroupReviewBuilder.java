/*
 * Turns one grouped crypto operation into an OperationGroupReview made of readable text. It first
 * picks a representative finding for the group. From that finding, together with the group's
 * evidence and risk signals, it derives the summary, detection notes, migration and isolation
 * advice and a checklist. Most of the wording comes from ReviewGuidance and from the static
 * QuantumRiskLabels and RiskSignalDescriber helpers. One ReviewGuidance instance belongs to each
 * builder and is reused for every group.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class OperationGroupReviewBuilder {
    private final ReviewGuidance guidance = new ReviewGuidance();
    private final RiskSignalDescriber signalDescriber;

    public OperationGroupReviewBuilder(RiskSignalDescriber signalDescriber) {
        this.signalDescriber = signalDescriber;
    }

    public OperationGroupReview buildReview(CryptoOperationGroup group) {
        // Picks the finding with the greatest QuantumRisk by the enum's declaration order.
        // orElseThrow makes a group with no findings throw NoSuchElementException, so callers must
        // pass groups that have at least one finding.
        CryptoFinding highest = group.findings().stream()
                .max(Comparator.comparing(CryptoFinding::quantumRisk)).orElseThrow();
        // When the group has no real assessment (it equals EMPTY), the highest-risk finding stands
        // in for the group. Otherwise a new GroupFindingMerger collapses the whole group into one
        // merged finding.
        var representative = CryptoOperationGroupAssessment.EMPTY.equals(group.groupAssessment())
                ? highest
                : new GroupFindingMerger().collapseGroup(group);
        String displayAlgorithm = guidance.algorithmLabel(representative, group);
        String displayPurpose = guidance.purposeLabel(representative, group);
        // Any label other than the exact string "Unresolved algorithm" produces the descriptive
        // sentence. For example, algorithm label X and purpose label Y over three findings give "X
        // y was identified at 3 related call locations.", and a single finding uses the singular
        // "call location."
        String summary = !"Unresolved algorithm".equals(displayAlgorithm)
                ? displayAlgorithm + " " + displayPurpose.toLowerCase(Locale.ROOT)
                + " was identified at " + group.findings().size()
                + (group.findings().size() == 1 ? " call location." : " related call locations.")
                : "A cryptographic call was found, but its algorithm was not identified.";
        // The PQC alternatives fall back to three generic review topics when the representative
        // has no metadata or an empty alternatives list. The closing next step is chosen in tier
        // order: a CRITICAL or HIGH representative first, then any manual-assessment flag on the
        // group or any of its findings, and routine tracking otherwise.
        return new OperationGroupReview(weaknessStatus(group), summary, whatWasDetected(group, representative),
                guidance.whyItMatters(representative, group), guidance.securityNotes(representative, group),
                guidance.assessmentLimits(representative, group), migrationAdvice(representative, group),
                verificationChecklist(representative, group), isolationAdvice(group),
                representative.algorithmMetadata() != null && !representative.algorithmMetadata().pqcAlternatives().isEmpty()
                        ? representative.algorithmMetadata().pqcAlternatives()
                        : List.of("Cryptographic purpose", "Provider support", "Interoperability requirements"),
                representative.quantumRisk() == QuantumRisk.CRITICAL || representative.quantumRisk() == QuantumRisk.HIGH
                        ? "Review this grouped crypto operation for post-quantum migration."
                        : group.groupAssessment().manualAssessmentRequired() || group.findings().stream().anyMatch(CryptoFinding::manualAssessmentRequired)
                                ? "Resolve manual assessment items before accepting this crypto usage."
                                : "Review implementation details and keep current scanner facts for tracking.");
    }

    /**
     * Returns the first status that matches, in priority order: any CWE on the group assessment or
     * a member finding, then any anti-pattern signal, then key-material exposure. A group that has
     * both a CWE and hardcoded signals therefore reports only the weakness.
     */
    private String weaknessStatus(CryptoOperationGroup group) {
        if (!group.groupAssessment().cwes().isEmpty() || group.findings().stream().anyMatch(finding -> !finding.cwes().isEmpty())) {
            return "Security weakness reported";
        }
        if (!RiskSignalDescriber.antiPatternNames(group.riskSignals()).isEmpty()) {
            return "Configuration review suggested";
        }
        if (group.riskSignals().contains(RiskSignal.KEY_MATERIAL_EXPOSURE)) {
            return "Key-material handling review";
        }
        return "No weakness reported by the available checks";
    }

    /**
     * Group-level algorithm metadata wins over the representative's, and when neither has metadata
     * no algorithm line is written.
     */
    private List<String> whatWasDetected(CryptoOperationGroup group, CryptoFinding finding) {
        var values = new java.util.ArrayList<String>();
        if (group.groupAssessment().algorithmMetadata() != null) {
            values.add("The algorithm value " + group.groupAssessment().algorithmMetadata().name() + " was resolved from group-level scanner evidence.");
        } else if (finding.algorithmMetadata() != null) {
            values.add("The algorithm value " + finding.algorithmMetadata().name() + " was resolved from scanner evidence.");
        }
        values.add("The group contains " + group.findings().size() + " related source location(s).");
        // Only the five listed key-size, mode and padding keys are copied from the resolved
        // evidence, in the map's iteration order, each formatted as "key: value".
        group.groupEvidence().resolvedParameters().forEach((key, evidence) -> {
            if (List.of("keySize", "keyLength", "keyLengthBits", "mode", "padding").contains(key)) {
                values.add(key + ": " + evidence.value());
            }
        });
        return values;
    }

    /**
     * Switches on the output of QuantumRiskLabels.actionLabel, so these case strings must match
     * that method's labels exactly. "Unknown" and "Context-dependent" both reach the default
     * branch, which then depends on whether the group has anti-pattern signals.
     */
    private String migrationAdvice(CryptoFinding finding, CryptoOperationGroup group) {
        String action = QuantumRiskLabels.actionLabel(finding.quantumRisk(), finding.algorithmMetadata());
        return switch (action) {
            case "Quantum-vulnerable" -> "Determine the cryptographic purpose before selecting a post-quantum migration path.";
            case "Review quantum strength" -> "Review the algorithm's strength and use. Address any separately reported classical weakness.";
            case "Quantum-resistant" -> "Validate provider support, standards alignment, and deployment maturity.";
            case "No direct PQC action" -> "No post-quantum migration action is required for this algorithm; review ordinary secure-coding policy if needed.";
            default -> !RiskSignalDescriber.antiPatternNames(group.riskSignals()).isEmpty()
                    ? "Move direct crypto choices behind policy-controlled configuration."
                    : "Resolve missing context and keep the grouped evidence available for review.";
        };
    }

    /**
     * Two checks on production use and protection lifetime always come first. Key-pair, unresolved
     * key-size and mode/padding items are added according to the ReviewGuidance tests, and the
     * list then passes through ReviewGuidance.toReviewList.
     */
    private List<String> verificationChecklist(CryptoFinding finding, CryptoOperationGroup group) {
        List<String> values = new java.util.ArrayList<>();
        values.add("Confirm whether this code path is active in production.");
        values.add("Identify data or system protection lifetime.");
        if (ReviewGuidance.involvesKeyPair(finding, group)) {
            values.add("Find consumers of the generated or used public/private keys.");
            values.add("Identify certificate, protocol, storage, or interoperability dependencies.");
        }
        if (ReviewGuidance.hasUnresolvedKeySize(group)) {
            values.add("Resolve the effective runtime key size.");
        }
        if (ReviewGuidance.needsModeAndPaddingReview(group)) {
            values.add("Confirm mode, padding, and whether authenticated encryption is required.");
        }
        return ReviewGuidance.toReviewList(values);
    }

    /**
     * Uses the same anti-pattern test as weaknessStatus and the migration default, so all three
     * agree for a given group.
     */
    private String isolationAdvice(CryptoOperationGroup group) {
        return !RiskSignalDescriber.antiPatternNames(group.riskSignals()).isEmpty()
                ? "Move direct algorithm, key-size, provider, mode, or padding selection behind policy-controlled configuration."
                : "Keep the operation isolated behind a clear cryptographic boundary so policy changes remain local.";
    }
}
