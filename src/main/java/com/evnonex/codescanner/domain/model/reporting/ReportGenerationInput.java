/*
 * Bundles what a report needs about one scan. That covers project and session identity, generation
 * time, results, statistics, review analysis, skipped folders, the results path and the output
 * directory. There is no compact constructor, so the record keeps the caller's list and objects as
 * given.
 */
package com.evnonex.codescanner.domain.model.reporting;

import com.evnonex.codescanner.domain.model.analysis.review.CryptoFindingAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/** Everything the report builders read about one scan. */
public record ReportGenerationInput(
        String projectName,
        String projectVersion,
        String scanSessionId,
        Instant generatedAt,
        ScanResult scanResult,
        AnalysisStatistics analysisStatistics,
        CryptoReviewAnalysis reviewAnalysis,
        List<String> skipFolders,
        Path resultsPath,
        Path outputDirectory) {

    /**
     * Shortcut to the review's scan-wide assessment; it throws NullPointerException if
     * reviewAnalysis is null.
     */
    public CryptoFindingAssessment cryptoFindingAssessment() {
        return reviewAnalysis.assessment();
    }
}
