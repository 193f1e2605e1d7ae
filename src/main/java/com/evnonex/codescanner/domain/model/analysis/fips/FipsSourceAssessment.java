package com.evnonex.codescanner.domain.model.analysis.fips;

import com.evnonex.codescanner.domain.enums.FipsNotAssessedReason;

import java.util.List;

/**
 * A FIPS source-level review of one finding or group: its status, the review's name, standard and
 * disclaimer, the reason and its details, recommendations and evidence gaps, the remediation, what
 * was matched and the observed key size, mode and padding. The not-assessed reason is set only
 * for NOT_ASSESSED.
 */
public record FipsSourceAssessment(
        FipsSourceAssessmentStatus status,
        String assessmentName,
        String standard,
        String disclaimer,
        String reason,
        List<String> details,
        List<String> recommendations,
        List<String> evidenceGaps,
        String remediationAction,
        String matchedLanguage,
        String matchedFunction,
        String matchedUse,
        String matchedOperation,
        String matchedAlgorithm,
        String observedKeySize,
        String observedMode,
        String observedPadding,
        FipsNotAssessedReason notAssessedReason) {

    public FipsSourceAssessment {
        details = List.copyOf(details);
        recommendations = List.copyOf(recommendations);
        evidenceGaps = List.copyOf(evidenceGaps);
    }

    public FipsSourceAssessment(FipsSourceAssessmentStatus status, String assessmentName, String standard,
            String disclaimer, String reason, List<String> details, List<String> recommendations,
            List<String> evidenceGaps, String remediationAction, String matchedLanguage, String matchedFunction,
            String matchedUse, String matchedOperation, String matchedAlgorithm, String observedKeySize,
            String observedMode, String observedPadding) {
        this(status, assessmentName, standard, disclaimer, reason, details, recommendations, evidenceGaps,
                remediationAction, matchedLanguage, matchedFunction, matchedUse, matchedOperation, matchedAlgorithm,
                observedKeySize, observedMode, observedPadding, null);
    }

    public String displayLabel() {
        return status.displayLabel();
    }

    public FipsSourceAssessment withNotAssessedReason(FipsNotAssessedReason value) {
        return new FipsSourceAssessment(status, assessmentName, standard, disclaimer, reason, details,
                recommendations, evidenceGaps, remediationAction, matchedLanguage, matchedFunction, matchedUse,
                matchedOperation, matchedAlgorithm, observedKeySize, observedMode, observedPadding, value);
    }
}
