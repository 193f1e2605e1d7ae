/*
 * Builds the deduplicated list of manual assessment reasons for one group, and exposes the CWE
 * detector registry it creates to code in the same package.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupConflict;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects manual assessment reasons from groups, findings and conflicts.
 * Deduplicates and formats for human review.
 */
public final class ManualReasonCollector {

    final DetectorRegistry cweResolver;
    private final ManualReasonResolver reasonFormatter;

    public ManualReasonCollector() {
        this.cweResolver = new DetectorRegistry();
        this.reasonFormatter = new ManualReasonResolver();
    }

    /**
     * The order is the group's own reasons as resolved by the formatter, then each finding's
     * resolved reasons, then one line per conflict, with later duplicates dropped. For example, a
     * conflict with reason "Key size differs." and values 128 and 256 adds "Key size differs.
     * Values: 128, 256".
     */
    final List<String> collectManualReasons(CryptoOperationGroup group) {
        var collected = new ArrayList<String>(this.reasonFormatter.resolveReasons(
                group.groupAssessment().manualAssessmentReasons(), group));
        for (CryptoFinding finding : group.findings()) {
            this.reasonFormatter.resolveReasons(finding.manualAssessmentReasons(), group)
                    .forEach(reason -> addUnique(collected, reason));
        }
        for (CryptoOperationGroupConflict conflict : group.groupEvidence().conflicts()) {
            addUnique(collected, conflict.reason() + " Values: "
                    + String.join(", ", conflict.conflictingValues()));
        }
        return collected;
    }

    private static void addUnique(List<String> values, String value) {
        if (!values.contains(value)) {
            values.add(value);
        }
    }
}
