package com.evnonex.codescanner.domain.model.analysis.review;

import app.scan.CryptoGroupAnalysis;
import app.scan.FunctionSummary;
import app.scan.GroupSummary;

import java.util.Map;

/**
 * The review of a scan: the scan-wide assessment, summaries by function and group key, each
 * group's analysis and the migration analysis.
 */
public record CryptoReviewAnalysis(
        CryptoFindingAssessment assessment,
        Map<String, FunctionSummary> cryptoFunctions,
        Map<String, GroupSummary> groups,
        Map<String, CryptoGroupAnalysis> analysis,
        MigrationAnalysis migration) {

    /** The review of the group with this id; null for an unknown id. */
    public OperationGroupReview guidance(String groupId) {
        GroupSummary summary = groups.get(groupId);
        return summary == null ? null : summary.review();
    }

    /** The analysis of the group with this id; null for an unknown id. */
    public CryptoGroupAnalysis group(String groupId) {
        return analysis.get(groupId);
    }
}
