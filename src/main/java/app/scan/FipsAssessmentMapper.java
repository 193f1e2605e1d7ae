/*
 * Checks one finding against FIPS source-level metadata supplied at construction and returns a
 * FipsSourceAssessment. map runs the gating checks and then collects setting violations and
 * evidence gaps. Every outcome goes through assessment, which picks the recommended action by
 * status, fills the purpose from the finding or FipsPurposeMapper, and echoes the resolved key
 * size, mode and padding. Key size, mode, padding and iteration count are read through resolved,
 * so only RESOLVED evidence is compared; the random-source check alone looks at evidence of any
 * resolution.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.FipsNotAssessedReason;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Maps one finding to its FIPS source-level assessment. The checks run in order: language
 * coverage, algorithm approval, function coverage, operation presence and use coverage end the
 * review at the first that fails; then key size, mode, padding, randomness and iteration count are
 * all checked, and any violation outweighs any evidence gap.
 */
public final class FipsAssessmentMapper {

    /**
     * There are four action texts, one per status, and assessment picks among them.
     */
    private static final String NOT_ASSESSED_ACTION =
            "Review this use manually against the FIPS requirements; the source-level review does not cover it.";
    private static final String VIOLATION_ACTION =
            "Replace the non-approved algorithm or setting with a FIPS-approved one and use a FIPS-validated module.";
    private static final String EVIDENCE_GAP_ACTION = "Confirm the effective settings and key properties from the "
            + "configuration or provider; do not disclose secret key material.";
    private static final String NO_VIOLATION_ACTION =
            "Keep the checked settings and confirm that a FIPS-validated module provides them at runtime.";

    /**
     * Supplies the covered languages, API keys and operations, the minimum key sizes by upper-case
     * algorithm name, the approved modes, the disallowed paddings and random sources, the minimum
     * iteration count, and the assessment's name, standard and disclaimer.
     */
    private final FipsSourceAssessmentMetadata metadata;

    public FipsAssessmentMapper(FipsSourceAssessmentMetadata metadata) {
        this.metadata = Objects.requireNonNull(metadata);
    }

    public FipsSourceAssessment map(CryptoFinding finding) {
        // Languages are compared after lower-casing, so covered languages must be stored in lower
        // case to match.
        String language = finding.functionMetadata() == null ? "" : finding.functionMetadata().language();
        if (!metadata.coveredLanguages().contains(language.toLowerCase(Locale.ROOT))) {
            return notAssessed(finding, FipsNotAssessedReason.LANGUAGE_NOT_COVERED,
                    "The FIPS source-level review does not cover the language '" + language + "'.");
        }
        AlgorithmMetadata algorithm = finding.algorithmMetadata();
        // An unknown algorithm is an evidence gap rather than a violation; its single sentence
        // serves as both the reason and the only gap.
        if (algorithm == null) {
            String gap = "The algorithm is unresolved, so its FIPS approval cannot be checked.";
            return assessment(finding, FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP, gap, List.of(gap), null);
        }
        if (!algorithm.fipsApproved()) {
            return assessment(finding, FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION,
                    algorithm.name() + " is not a FIPS-approved algorithm.", List.of(), null);
        }
        // This runs only for approved algorithms, so a non-approved algorithm is reported as a
        // violation even when its API is not covered.
        if (!metadata.coveredApiKeys().contains(finding.functionMetadata().apiKey())) {
            return notAssessed(finding, FipsNotAssessedReason.CHECK_NOT_COVERED,
                    "The FIPS source-level review does not cover " + finding.functionMetadata().name() + ".");
        }
        FipsOperation operation = finding.fipsOperation();
        // A null operation and UNKNOWN are treated alike, as a missing operation.
        if (operation == null || operation == FipsOperation.UNKNOWN) {
            return notAssessed(finding, FipsNotAssessedReason.MISSING_OPERATION,
                    "The cryptographic operation of this call is not known.");
        }
        if (!metadata.coveredOperations().contains(operation)) {
            return notAssessed(finding, FipsNotAssessedReason.USE_NOT_COVERED,
                    "The FIPS source-level review does not cover the " + operation + " use.");
        }
        List<String> violations = new ArrayList<>();
        List<String> gaps = new ArrayList<>();
        // An algorithm absent from the map gets no key-size check at all.
        Integer minimumKeySize = metadata.minimumKeySizes().get(algorithm.name().toUpperCase(Locale.ROOT));
        if (minimumKeySize != null) {
            // With a minimum of 2048 for RSA, a resolved "1024" becomes a violation and "2048"
            // passes; a dynamic or non-numeric key size becomes "", then null, and so a gap.
            Integer keySize = number(resolved(finding, "keySize"));
            if (keySize == null) {
                gaps.add("The key size of " + algorithm.name() + " is unresolved; at least " + minimumKeySize
                        + " bits are required.");
            } else if (keySize < minimumKeySize) {
                violations.add("Key size " + keySize + " is below the minimum of " + minimumKeySize + " bits for "
                        + algorithm.name() + ".");
            }
        }
        // With no mode parameter of its own, a transformation "AES/ECB/PKCS5Padding" gives "ECB";
        // a bare "AES" has no second segment and gives "".
        String mode = setting(finding, "mode", 1);
        // Only block ciphers have a mode; "RSA/ECB/..." names none.
        if ("SYMMETRIC".equalsIgnoreCase(algorithm.category()) && !mode.isBlank()
                && !metadata.approvedModes().contains(mode.toUpperCase(Locale.ROOT))) {
            violations.add("Mode " + mode + " is not an approved mode.");
        }
        String padding = setting(finding, "padding", 2);
        // Unlike the mode check, this applies to any category; disallowed paddings must be stored
        // in upper case, since "PKCS5Padding" is compared as "PKCS5PADDING".
        if (metadata.disallowedPaddings().contains(padding.toUpperCase(Locale.ROOT))) {
            violations.add("Padding " + padding + " is not allowed.");
        }
        ParameterEvidence random = AlgorithmLookup.findParameterEvidence(finding, "random");
        // Both the value and the detected expression are compared, trimmed and ignoring case, so a
        // match on either one counts as a violation.
        if (random != null && metadata.disallowedRandomSources().stream().anyMatch(source ->
                source.equalsIgnoreCase(random.value().trim())
                        || source.equalsIgnoreCase(random.detectedExpression().trim()))) {
            violations.add("The random source " + random.detectedExpression() + " is not an approved generator.");
        }
        // The iteration count is only checked when it resolves to a number; a missing or dynamic
        // count adds neither a violation nor a gap. With a minimum of 1000, "600" is a violation.
        Integer iterations = number(resolved(finding, "iterations"));
        if (iterations != null && iterations < metadata.minimumIterationCount()) {
            violations.add("Iteration count " + iterations + " is below the minimum of "
                    + metadata.minimumIterationCount() + ".");
        }
        // Violations outrank gaps: an unresolved key size together with mode ECB yields a
        // violation that carries only the mode text and an empty gap list.
        if (!violations.isEmpty()) {
            return assessment(finding, FipsSourceAssessmentStatus.SOURCE_LEVEL_VIOLATION,
                    String.join(" ", violations), List.of(), null);
        }
        if (!gaps.isEmpty()) {
            // The gap sentences are joined with spaces into the reason and are also passed on as
            // the gap list.
            return assessment(finding, FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP, String.join(" ", gaps), gaps,
                    null);
        }
        return assessment(finding, FipsSourceAssessmentStatus.NO_SOURCE_LEVEL_VIOLATION_FOUND,
                "No source-level violation was found in the checked settings.", List.of(), null);
    }

    /**
     * Always gives NOT_ASSESSED with no gaps, and carries the specific not-assessed reason, which
     * is null for every other status.
     */
    FipsSourceAssessment notAssessed(CryptoFinding finding, FipsNotAssessedReason reason, String text) {
        return assessment(finding, FipsSourceAssessmentStatus.NOT_ASSESSED, text, List.of(), reason);
    }

    private FipsSourceAssessment assessment(CryptoFinding finding, FipsSourceAssessmentStatus status, String reason,
            List<String> gaps, FipsNotAssessedReason notAssessedReason) {
        // The switch expression has no default, so a new status value must be given an action here
        // before this compiles.
        String action = switch (status) {
            case SOURCE_LEVEL_VIOLATION -> VIOLATION_ACTION;
            case SOURCE_EVIDENCE_GAP -> EVIDENCE_GAP_ACTION;
            case NOT_ASSESSED -> NOT_ASSESSED_ACTION;
            case NO_SOURCE_LEVEL_VIOLATION_FOUND -> NO_VIOLATION_ACTION;
        };
        // A null operation is reported as UNKNOWN. The purpose comes from the finding unless it is
        // null or UNKNOWN, in which case it is derived from the operation.
        FipsOperation operation = finding.fipsOperation() == null ? FipsOperation.UNKNOWN : finding.fipsOperation();
        FipsPurpose use = finding.fipsPurpose() == null || finding.fipsPurpose() == FipsPurpose.UNKNOWN
                ? FipsPurposeMapper.purposeOf(operation)
                : finding.fipsPurpose();
        // The explanation list holds "Result: " plus the status label, then the reason. The action
        // appears both as a one-item list and as its own field. The echoed key size, mode and
        // padding are "" unless resolved.
        return new FipsSourceAssessment(status, metadata.assessmentName(), metadata.standard(),
                metadata.disclaimer(), reason, List.of("Result: " + status.displayLabel(), reason), List.of(action),
                gaps, action,
                finding.functionMetadata() == null ? "" : finding.functionMetadata().language(),
                finding.functionMetadata() == null ? "" : finding.functionMetadata().apiKey(),
                use.name(), operation.name(),
                finding.algorithmMetadata() == null ? "" : finding.algorithmMetadata().name(),
                resolved(finding, "keySize"), setting(finding, "mode", 1), setting(finding, "padding", 2),
                notAssessedReason);
    }

    /** The parameter's value when it is resolved, otherwise "". */
    private static String resolved(CryptoFinding finding, String name) {
        ParameterEvidence evidence = AlgorithmLookup.findParameterEvidence(finding, name);
        // Absent parameters, MISSING evidence and dynamic evidence all give "", so callers cannot
        // tell them apart; resolved values are trimmed.
        return evidence != null && evidence.resolution() == ParameterResolution.RESOLVED ? evidence.value().trim() : "";
    }

    /** A setting from its own parameter, else from that segment of the transformation ("AES/ECB/PKCS5Padding"). */
    private static String setting(CryptoFinding finding, String name, int segment) {
        String value = resolved(finding, name);
        // The parameter's own value wins: mode "CBC" alongside transformation "AES/ECB/NoPadding"
        // gives "CBC".
        String[] parts = resolved(finding, "transformation").split("/");
        // Splitting "" or "AES" yields one part, so segment 1 or 2 is out of range and the empty
        // own value is returned.
        return !value.isBlank() || parts.length <= segment ? value : parts[segment].trim();
    }

    private static Integer number(String text) {
        try {
            // An empty or non-numeric text such as "" or "2048 bits" throws here and becomes null,
            // which the callers treat as unresolved.
            return Integer.valueOf(text);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
