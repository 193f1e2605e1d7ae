package com.evnonex.codescanner.domain.model.analysis.cwe;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CweAssessmentState;
import com.evnonex.codescanner.domain.enums.CweEvidenceLevel;

/**
 * One CWE rule's verdict for a finding or, with a group id, for an operation group.
 */
public record CweAssessment(
        String cweId,
        CweAssessmentState state,
        boolean primary,
        String severity,
        ConfidenceScore confidence,
        CweEvidenceLevel evidenceLevel,
        String reason,
        String language,
        String library,
        String groupId) {

    /** A primary AFFECTED verdict, not tied to a group. */
    public static CweAssessment affected(String cweId, String severity, ConfidenceScore confidence,
            CweEvidenceLevel evidenceLevel, String reason, String language, String library) {
        return new CweAssessment(cweId, CweAssessmentState.AFFECTED, true, severity, confidence, evidenceLevel,
                reason, language, library, "");
    }

    public CweAssessment withGroupId(String groupId) {
        return new CweAssessment(cweId, state, primary, severity, confidence, evidenceLevel, reason, language,
                library, groupId);
    }
}
