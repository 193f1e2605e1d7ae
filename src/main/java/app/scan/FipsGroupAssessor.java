/*
 * Attaches a FIPS source assessment to each crypto operation group. A group with conflicting
 * settings is marked as an evidence gap and flagged for manual assessment, and a group whose
 * findings span more than one known FIPS operation is marked not assessed. Any other group is
 * collapsed into one finding and mapped by the mapper built from the shared metadata. On every
 * path, applyAssessment replaces only the FIPS part of the group assessment.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.FipsNotAssessedReason;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessmentStatus;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupAssessment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class FipsGroupAssessor {

    private final FipsAssessmentMapper assessmentMapper;
    private final GroupFindingMerger groupMapper = new GroupFindingMerger();
    private final FipsSourceAssessmentMetadata metadata;

    public FipsGroupAssessor(FipsSourceAssessmentMetadata metadata) {
        this.metadata = metadata;
        this.assessmentMapper = new FipsAssessmentMapper(metadata);
    }

    /**
     * The conflict check runs first, so a group that has both conflicts and mixed operations is
     * reported as an evidence gap. Conflicting parameter names are listed once each, in first-seen
     * order: conflicts on "algorithm", "keySize", "algorithm" give "algorithm, keySize".
     */
    CryptoOperationGroup assessGroup(CryptoOperationGroup group) {
        if (group.groupEvidence().hasConflicts()) {
            String conflicts = group.groupEvidence().conflicts().stream()
                    .map(conflict -> conflict.parameterName())
                    .distinct()
                    .collect(Collectors.joining(", "));
            return buildAssessment(
                    group,
                    FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP,
                    "Cannot complete the FIPS review because these settings are unresolved or inconsistent: "
                            + conflicts + ".",
                    "Confirm the effective settings and key properties from the configuration or provider; do not disclose secret key material.");
        }
        // UNKNOWN operations are not counted, so a group whose findings carry one known operation
        // plus UNKNOWN is mapped normally.
        long types = group.findings().stream()
                .map(CryptoFinding::fipsOperation)
                .filter(type -> type != FipsOperation.UNKNOWN)
                .distinct()
                .count();
        if (types > 1) {
            return buildAssessment(
                    group,
                    FipsSourceAssessmentStatus.NOT_ASSESSED,
                    "This group includes more than one cryptographic action. A single FIPS conclusion would be misleading.",
                    "Review the encryption, decryption, signing, verification or key-generation actions separately.");
        }
        var fipsFinding = groupMapper.collapseGroup(group);
        FipsSourceAssessment assessment = assessmentMapper.map(fipsFinding);
        return applyAssessment(group, assessment);
    }

    private CryptoOperationGroup buildAssessment(
            CryptoOperationGroup group,
            FipsSourceAssessmentStatus status,
            String reason,
            String recommendation) {
        // The mapper still runs here so the matched operation and algorithm carry into the
        // overriding assessment. The other fields come from the given status, reason and
        // recommendation or from the shared metadata, and the rest are left as empty strings.
        var fipsFinding = groupMapper.collapseGroup(group);
        FipsSourceAssessment mapped = assessmentMapper.map(fipsFinding);
        FipsSourceAssessment assessment = new FipsSourceAssessment(
                status,
                metadata.assessmentName(),
                metadata.standard(),
                metadata.disclaimer(),
                reason,
                List.of("Result: " + status.displayLabel(), reason),
                List.of(recommendation),
                List.of(),
                recommendation,
                "",
                "",
                "",
                mapped.matchedOperation(),
                mapped.matchedAlgorithm(),
                "",
                "",
                "");
        // The multiple-operations reason is attached only for NOT_ASSESSED, which is used only by
        // the mixed-operation branch.
        if (status == FipsSourceAssessmentStatus.NOT_ASSESSED) {
            assessment = assessment.withNotAssessedReason(FipsNotAssessedReason.MULTIPLE_OPERATIONS);
        }
        return applyAssessment(group, assessment);
    }

    private static CryptoOperationGroup applyAssessment(
            CryptoOperationGroup group, FipsSourceAssessment assessment) {
        CryptoOperationGroupAssessment assessed =
                group.groupAssessment().withFipsSourceAssessment(assessment);
        // Only an evidence gap forces manual assessment. Existing reasons are kept, and the gap
        // reason is added once, so assessing the same group again does not duplicate it.
        if (assessment.status() == FipsSourceAssessmentStatus.SOURCE_EVIDENCE_GAP) {
            var reasons = new ArrayList<>(assessed.manualAssessmentReasons());
            if (!reasons.contains(assessment.reason())) {
                reasons.add(assessment.reason());
            }
            assessed = assessed.withManualAssessment(true, reasons);
        }
        return group.withGroupAssessment(assessed);
    }
}
