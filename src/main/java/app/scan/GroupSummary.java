package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.review.OperationGroupReview;

/** One operation group's headline facts and its reader-facing review. */
public record GroupSummary(String groupId, String operation, String algorithm, QuantumRisk quantumRisk,
        String quantumClassification, int findingCount, boolean manualAssessmentRequired, OperationGroupReview review) {
}
