/*
 * Turns a representative finding and its operation group into the text of a group review, and maps
 * an operation to its intent and category. Each review method reads the finding first and falls
 * back to the group, and the private metadata helper picks algorithm metadata the same way. The
 * list builders pass their entries through toReviewList, so blanks and repeats never reach the
 * report. securityNotes and assessmentLimits detect an unknown algorithm by comparing
 * algorithmLabel's result with its fallback text. No mutable state is kept, so the methods can be
 * called in any order.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The wording pieces of a group review, each from the representative finding and its group, and
 * the intent and category of an operation.
 */
public final class ReviewGuidance {

    /**
     * Operations whose keys come as a public/private pair. involvesKeyPair tests both the group's
     * and the finding's operation against this set, and categoryFor maps the same four to
     * ASYMMETRIC.
     */
    private static final Set<CryptoOperation> KEY_PAIR_OPERATIONS = Set.of(CryptoOperation.ASYMMETRIC_KEYGEN,
            CryptoOperation.ASYMMETRIC_ENCRYPTION, CryptoOperation.KEY_EXCHANGE, CryptoOperation.DIGITAL_SIGNATURES);

    /**
     * The finding's algorithm, else the group's, else a traced "algorithm" value; "Unresolved
     * algorithm" when none is known.
     */
    public String algorithmLabel(CryptoFinding finding, CryptoOperationGroup group) {
        AlgorithmMetadata metadata = metadata(finding, group);
        if (metadata != null) {
            return metadata.name();
        }
        // The empty default makes a missing key and a blank value behave alike, so a blank value
        // on the finding falls through to the group's. For example, no finding value and a group
        // value of AES gives AES.
        String traced = finding.parameters().getOrDefault("algorithm", "");
        traced = traced.isBlank() ? group.tracedParameters().getOrDefault("algorithm", "") : traced;
        // securityNotes and assessmentLimits compare against this exact text, so changing it here
        // means changing them too.
        return traced.isBlank() ? "Unresolved algorithm" : traced;
    }

    /** The group's operation as a purpose; the finding's when the group's is UNKNOWN. */
    public String purposeLabel(CryptoFinding finding, CryptoOperationGroup group) {
        // Example: a group operation of UNKNOWN with a finding operation of HASHING gives Hashing;
        // when both are UNKNOWN the default branch answers.
        return switch (group.operation() == CryptoOperation.UNKNOWN ? finding.operation() : group.operation()) {
            case SYMMETRIC_ENCRYPTION -> "Symmetric encryption";
            case ASYMMETRIC_KEYGEN -> "Key pair generation";
            case ASYMMETRIC_ENCRYPTION -> "Asymmetric encryption";
            case KEY_EXCHANGE -> "Key exchange";
            case DIGITAL_SIGNATURES -> "Digital signature";
            case HASHING -> "Hashing";
            case MAC -> "Message authentication";
            case KDF_PASSWORD -> "Key derivation";
            case RNG -> "Random number generation";
            default -> "Cryptographic operation";
        };
    }

    /** What is known: the quantum explanation, key-pair reach, reported CWEs and the FIPS status. */
    public List<String> whyItMatters(CryptoFinding finding, CryptoOperationGroup group) {
        List<String> values = new ArrayList<>();
        // The explanation always comes first and uses the finding's risk, though the metadata may
        // be the group's.
        values.add(QuantumRiskLabels.explanation(finding.quantumRisk(), metadata(finding, group)));
        if (involvesKeyPair(finding, group)) {
            values.add("Keys from this operation can be bound to certificates, protocols or stored data.");
        }
        // A copy, so adding the group's CWEs leaves the finding's list unchanged; the finding's
        // CWEs stay first.
        List<String> cwes = new ArrayList<>(finding.cwes());
        group.groupAssessment().cwes().stream().filter(cwe -> !cwes.contains(cwe)).forEach(cwes::add);
        if (!cwes.isEmpty()) {
            values.add("Reported weaknesses: " + String.join(", ", cwes) + ".");
        }
        // The finding's own FIPS assessment wins; with neither present, no FIPS line is added.
        FipsSourceAssessment fips = finding.fipsSourceAssessment() != null
                ? finding.fipsSourceAssessment() : group.groupAssessment().fipsSourceAssessment();
        if (fips != null) {
            values.add("FIPS source-level status: " + fips.displayLabel() + ".");
        }
        return toReviewList(values);
    }

    /**
     * What is missing: an unidentified algorithm, parameters the group did not resolve, conflicts
     * between grouped calls and the manual assessment reasons.
     */
    public List<String> securityNotes(CryptoFinding finding, CryptoOperationGroup group) {
        List<String> values = new ArrayList<>();
        if ("Unresolved algorithm".equals(algorithmLabel(finding, group))) {
            values.add("The algorithm was not identified from source.");
        }
        // The representative finding is checked before the members; if it is also a member, its
        // repeated notes collapse in toReviewList.
        List<CryptoFinding> findings = new ArrayList<>(List.of(finding));
        findings.addAll(group.findings());
        for (CryptoFinding member : findings) {
            member.parameterEvidence().forEach((name, evidence) -> {
                // A parameter the group resolved from any call gets no note, even where this call
                // left it missing.
                if (group.groupEvidence().resolvedParameters().containsKey(name)) {
                    return;
                }
                if (evidence.resolution() == ParameterResolution.MISSING) {
                    values.add(name + " was not found in source.");
                } else if (evidence.resolution() == ParameterResolution.DYNAMIC_OR_UNRESOLVED) {
                    // Example: keySize with detected expression size gives "keySize (size) was not
                    // resolved to a value."; a blank expression drops the parentheses.
                    values.add(name + (evidence.detectedExpression().isBlank() ? "" : " (" + evidence.detectedExpression() + ")")
                            + " was not resolved to a value.");
                }
            });
        }
        // One note per conflict; mode with values CBC and GCM gives "Grouped calls disagree on
        // mode: CBC, GCM."
        group.groupEvidence().conflicts().forEach(conflict -> values.add("Grouped calls disagree on "
                + conflict.parameterName() + ": " + String.join(", ", conflict.conflictingValues()) + "."));
        // Reasons go in unchanged, the finding's before the group's; toReviewList removes repeats.
        values.addAll(finding.manualAssessmentReasons());
        values.addAll(group.groupAssessment().manualAssessmentReasons());
        return toReviewList(values);
    }

    /** What static evidence cannot settle, as questions for a reviewer. */
    public List<String> assessmentLimits(CryptoFinding finding, CryptoOperationGroup group) {
        List<String> values = new ArrayList<>();
        // Always present, so the limits list is never empty.
        values.add("Source evidence does not show runtime configuration or provider defaults.");
        if ("Unresolved algorithm".equals(algorithmLabel(finding, group))) {
            values.add("Which algorithm is selected at runtime?");
        }
        if (hasUnresolvedKeySize(group)) {
            values.add("Which key size is used at runtime?");
        }
        if (needsModeAndPaddingReview(group)) {
            values.add("Which mode and padding apply at runtime?");
        }
        return toReviewList(values);
    }

    /** An asymmetric operation on the group or finding, or an asymmetric algorithm. */
    public static boolean involvesKeyPair(CryptoFinding finding, CryptoOperationGroup group) {
        // && binds tighter than ||, so the null check guards only the category test; with null
        // metadata, either operation can still decide.
        AlgorithmMetadata metadata = metadata(finding, group);
        return KEY_PAIR_OPERATIONS.contains(group.operation()) || KEY_PAIR_OPERATIONS.contains(finding.operation())
                || metadata != null && "ASYMMETRIC".equalsIgnoreCase(metadata.category());
    }

    /**
     * Open means a status of MISSING or UNRESOLVED from GroupAnalyzer.status; any other status,
     * including null, counts as settled.
     */
    public static boolean hasUnresolvedKeySize(CryptoOperationGroup group) {
        return isOpen(GroupAnalyzer.status(group, "keySize"));
    }

    /**
     * One open setting is enough: a resolved mode with missing padding still raises the question.
     */
    public static boolean needsModeAndPaddingReview(CryptoOperationGroup group) {
        return isOpen(GroupAnalyzer.status(group, "mode")) || isOpen(GroupAnalyzer.status(group, "padding"));
    }

    /** Drops blank and repeated entries, keeping first-seen order; unmodifiable. */
    public static List<String> toReviewList(List<String> values) {
        // Null entries are dropped, but the list itself must not be null; distinct keeps the first
        // occurrence by equals.
        return values.stream().filter(value -> value != null && !value.isBlank()).distinct().toList();
    }

    /** What a group with no construct sets out to do, from its operation. */
    public String intentFor(CryptoOperation operation) {
        // The switch lists every constant and has no default, so the compiler rejects it once a
        // new operation is added to the enum.
        return switch (CryptoOperation.canonical(operation)) {
            case SYMMETRIC_ENCRYPTION -> "Encrypt or decrypt data with a shared secret key";
            case ASYMMETRIC_KEYGEN -> "Generate a public/private key pair";
            case ASYMMETRIC_ENCRYPTION -> "Encrypt or decrypt data with a public/private key pair";
            case KEY_EXCHANGE -> "Agree on a shared secret between parties";
            case DIGITAL_SIGNATURES -> "Create or verify a digital signature";
            case HASHING -> "Compute a message digest";
            case MAC -> "Compute or verify a message authentication code";
            case KDF_PASSWORD -> "Derive a key from a password or secret";
            case RNG -> "Generate random values";
            case UNKNOWN -> "Operation intent is not known from current scanner evidence";
        };
    }

    /** The algorithm category that an operation belongs to; OTHER when unknown. */
    public String categoryFor(CryptoOperation operation) {
        // Also exhaustive without a default; the four key-pair operations share ASYMMETRIC.
        return switch (CryptoOperation.canonical(operation)) {
            case SYMMETRIC_ENCRYPTION -> "SYMMETRIC";
            case ASYMMETRIC_KEYGEN, ASYMMETRIC_ENCRYPTION, KEY_EXCHANGE, DIGITAL_SIGNATURES -> "ASYMMETRIC";
            case HASHING -> "HASH";
            case MAC -> "MAC";
            case KDF_PASSWORD -> "KDF";
            case RNG -> "RNG";
            case UNKNOWN -> "OTHER";
        };
    }

    private static AlgorithmMetadata metadata(CryptoFinding finding, CryptoOperationGroup group) {
        return finding.algorithmMetadata() != null ? finding.algorithmMetadata() : group.groupAssessment().algorithmMetadata();
    }

    /**
     * The constant-first equals makes a null status count as not open.
     */
    private static boolean isOpen(String status) {
        return "MISSING".equals(status) || "UNRESOLVED".equals(status);
    }
}
