/*
 * Rates each operation group on six dimensions and turns the gaps into requirement sentences.
 * analyze walks REQUIREMENTS in insertion order, asks status for each dimension, and collects the
 * sentence for each MISSING or UNRESOLVED result. Parameter-backed dimensions go to
 * parameterStatus, which reads group conflicts, group-resolved parameters and member evidence.
 * highestRisk and algorithmMetadata are package-visible and are also used by FunctionAnalyzer.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Rates each group's assessment dimensions from its evidence and lists the open requirements.
 */
public final class GroupAnalyzer {

    /**
     * Any of these names counts as key-size evidence, and a conflict on any one of them makes
     * keySize UNRESOLVED.
     */
    private static final List<String> KEY_SIZE_NAMES = List.of("keySize", "keyLength", "keyLengthBits");
    /**
     * For these operations, a key size with no evidence is reported as MISSING rather than
     * NOT_APPLICABLE.
     */
    private static final Set<CryptoOperation> KEY_OPERATIONS = Set.of(CryptoOperation.SYMMETRIC_ENCRYPTION,
            CryptoOperation.ASYMMETRIC_KEYGEN, CryptoOperation.ASYMMETRIC_ENCRYPTION, CryptoOperation.KEY_EXCHANGE,
            CryptoOperation.DIGITAL_SIGNATURES, CryptoOperation.MAC);
    /** Each dimension, in report order, with the requirement it opens when MISSING or UNRESOLVED. */
    private static final Map<String, String> REQUIREMENTS = new LinkedHashMap<>();

    static {
        // Insertion order here fixes both the dimension order in each analysis and the order of
        // open requirements. Any key added here must also get its own case in status, because an
        // unknown key falls through to the FIPS branch.
        REQUIREMENTS.put("algorithm", "Identify the algorithm.");
        REQUIREMENTS.put("keySize", "Resolve the effective key size.");
        REQUIREMENTS.put("mode", "Confirm the cipher mode.");
        REQUIREMENTS.put("padding", "Confirm the padding scheme.");
        REQUIREMENTS.put("quantumRisk", "Determine the quantum risk.");
        REQUIREMENTS.put("fips", "Complete the FIPS source-level assessment.");
    }

    /** Keyed by group id, in group order. */
    public Map<String, CryptoGroupAnalysis> analyze(List<CryptoOperationGroup> groups) {
        Map<String, CryptoGroupAnalysis> result = new LinkedHashMap<>();
        for (CryptoOperationGroup group : groups) {
            Map<String, String> dimensions = new LinkedHashMap<>();
            REQUIREMENTS.keySet().forEach(dimension -> dimensions.put(dimension, status(group, dimension)));
            List<String> open = new ArrayList<>();
            dimensions.forEach((name, status) -> {
                if ("MISSING".equals(status) || "UNRESOLVED".equals(status)) {
                    open.add(REQUIREMENTS.get(name));
                }
            });
            result.put(group.groupId(), new CryptoGroupAnalysis(group.groupId(), dimensions, open));
        }
        return result;
    }

    /** RESOLVED, MISSING, UNRESOLVED or NOT_APPLICABLE for one of the six dimensions. */
    static String status(CryptoOperationGroup group, String dimension) {
        CryptoOperation operation = group.operation();
        return switch (dimension) {
            // Algorithm metadata resolves this dimension outright. Otherwise, segment 0 of a
            // resolved transformation such as "AES/GCM/NoPadding" resolves it, and applies=true
            // turns the absence of evidence into MISSING.
            case "algorithm" -> algorithmMetadata(group) != null ? "RESOLVED" : parameterStatus(group, List.of("algorithm"), 0, true);
            // keySize passes -1, so transformations are never consulted for it. mode reads segment
            // 1 and padding reads segment 2 of the same transformation string.
            case "keySize" -> parameterStatus(group, KEY_SIZE_NAMES, -1, KEY_OPERATIONS.contains(operation));
            case "mode" -> parameterStatus(group, List.of("mode"), 1, operation == CryptoOperation.SYMMETRIC_ENCRYPTION);
            case "padding" -> parameterStatus(group, List.of("padding"), 2, operation == CryptoOperation.SYMMETRIC_ENCRYPTION
                    || operation == CryptoOperation.ASYMMETRIC_ENCRYPTION);
            // The result is UNRESOLVED exactly when the maximum over the group assessment and all
            // members is still UNKNOWN.
            case "quantumRisk" -> highestRisk(group) == QuantumRisk.UNKNOWN ? "UNRESOLVED" : "RESOLVED";
            default -> fipsStatus(group);
        };
    }

    /** The group's highest quantum risk, over its assessment and its findings. */
    static QuantumRisk highestRisk(CryptoOperationGroup group) {
        // The loop starts from the assessment's risk and takes any member risk that compares
        // strictly greater in enum order. A group with no findings returns the assessment value
        // unchanged.
        QuantumRisk highest = group.groupAssessment().highestQuantumRisk();
        for (CryptoFinding finding : group.findings()) {
            if (finding.quantumRisk().compareTo(highest) > 0) {
                highest = finding.quantumRisk();
            }
        }
        return highest;
    }

    /** The group-level algorithm metadata, else the first a finding carries; null when none. */
    static AlgorithmMetadata algorithmMetadata(CryptoOperationGroup group) {
        if (group.groupAssessment().algorithmMetadata() != null) {
            return group.groupAssessment().algorithmMetadata();
        }
        // When members carry different metadata, member order decides the result: the first
        // non-null value wins.
        return group.findings().stream().map(CryptoFinding::algorithmMetadata).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /**
     * A conflict on the parameter makes it UNRESOLVED; otherwise a resolved value (or the given
     * segment of a resolved "A/B/C" transformation; none when negative) makes it RESOLVED, then
     * dynamic evidence UNRESOLVED. Without evidence it is MISSING when it applies, else
     * NOT_APPLICABLE.
     */
    private static String parameterStatus(CryptoOperationGroup group, List<String> names, int transformationSegment,
            boolean applies) {
        // Conflicts are checked before any evidence, so a conflict outweighs even a resolved
        // value.
        if (group.groupEvidence().conflicts().stream().anyMatch(conflict -> names.contains(conflict.parameterName()))) {
            return "UNRESOLVED";
        }
        List<ParameterEvidence> evidence = new ArrayList<>();
        // Absent names yield nulls from the map lookups. These stay in the list until members add
        // their own evidence, and are then removed together.
        names.forEach(name -> evidence.add(group.groupEvidence().resolvedParameters().get(name)));
        List<ParameterEvidence> transformations = new ArrayList<>();
        for (CryptoFinding finding : group.findings()) {
            names.forEach(name -> evidence.add(finding.parameterEvidence().get(name)));
            // Transformation evidence is gathered for every member, but it is read only when
            // transformationSegment is non-negative.
            transformations.add(finding.parameterEvidence().get("transformation"));
        }
        evidence.removeIf(Objects::isNull);
        // The && binds tighter than ||, so transformations count only for a non-negative segment.
        // For mode (segment 1), "AES/CBC/PKCS5Padding" splits into three parts and parts[1] is
        // "CBC", so the result is RESOLVED. "AES" alone has one part and does not resolve mode.
        if (evidence.stream().anyMatch(GroupAnalyzer::isResolved) || transformationSegment >= 0 && transformations.stream()
                .filter(item -> item != null && isResolved(item))
                .map(item -> item.value().split("/"))
                .anyMatch(parts -> parts.length > transformationSegment && !parts[transformationSegment].isBlank())) {
            return "RESOLVED";
        }
        // Reached only when nothing resolved. Dynamic evidence makes the gap UNRESOLVED, while
        // evidence that is resolved but blank, or has another resolution, falls through.
        if (evidence.stream().anyMatch(item -> item.resolution() == ParameterResolution.DYNAMIC_OR_UNRESOLVED)) {
            return "UNRESOLVED";
        }
        // Evidence that exists but is neither resolved nor dynamic gives MISSING even when the
        // dimension does not apply. With no evidence at all, applies decides the result. For
        // example, padding on a KEY_EXCHANGE group with no padding evidence gives NOT_APPLICABLE.
        return !evidence.isEmpty() || applies ? "MISSING" : "NOT_APPLICABLE";
    }

    private static boolean isResolved(ParameterEvidence evidence) {
        // A RESOLVED resolution with a blank value does not count. The value must not be null,
        // because isBlank is called on it.
        return evidence.resolution() == ParameterResolution.RESOLVED && !evidence.value().isBlank();
    }

    /** No FIPS review is MISSING, NOT_ASSESSED is NOT_APPLICABLE, an evidence gap UNRESOLVED. */
    private static String fipsStatus(CryptoOperationGroup group) {
        // The group-level FIPS assessment takes precedence. Otherwise the first member that
        // carries one is used, so member order matters.
        FipsSourceAssessment fips = group.groupAssessment().fipsSourceAssessment() != null
                ? group.groupAssessment().fipsSourceAssessment()
                : group.findings().stream().map(CryptoFinding::fipsSourceAssessment).filter(Objects::nonNull)
                        .findFirst().orElse(null);
        if (fips == null) {
            return "MISSING";
        }
        // Every status other than NOT_ASSESSED and SOURCE_EVIDENCE_GAP maps to RESOLVED, including
        // any other enum value.
        return switch (fips.status()) {
            case NOT_ASSESSED -> "NOT_APPLICABLE";
            case SOURCE_EVIDENCE_GAP -> "UNRESOLVED";
            default -> "RESOLVED";
        };
    }
}
