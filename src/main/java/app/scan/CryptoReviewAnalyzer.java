/*
 * Builds the crypto review of a finished scan. Function and group summaries come from the scan's
 * functions and groups, and per-group analysis comes from the raw groups. A migration plan is
 * drawn from the group summaries, and these results together with an assessment built from the
 * scan and its statistics make up the review.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.review.CryptoFindingAssessment;
import com.evnonex.codescanner.domain.model.analysis.review.CryptoReviewAnalysis;
import com.evnonex.codescanner.domain.model.analysis.review.MigrationAnalysis;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CryptoReviewAnalyzer {

    private final FunctionAnalyzer functionAnalyzer = new FunctionAnalyzer();
    private final GroupAnalyzer groupAnalyzer = new GroupAnalyzer();
    private final MigrationPlanner migrationPlanner = new MigrationPlanner();

    /**
     * Both arguments must be non-null, or a NullPointerException with a message is thrown before
     * any analyzer runs. Migration analysis needs the group analysis, the summaries and the
     * decisions, so it has to run after all three.
     */
    public final CryptoReviewAnalysis analyze(ScanResult finalFacts, AnalysisStatistics complete) {
        Objects.requireNonNull(finalFacts, "Final scan facts are required");
        Objects.requireNonNull(complete, "Completed statistics are required");

        // Analyze (reads the facts of the scan result)
        Map<String, FunctionSummary> cryptoFunctions = functionAnalyzer.analyzeFunctions(finalFacts.cryptoFunctions());
        Map<String, GroupSummary> groups = functionAnalyzer.analyzeGroups(finalFacts.groups());
        Map<String, CryptoGroupAnalysis> analysis = groupAnalyzer.analyze(finalFacts.groups());
        List<QuantumMigrationDecision> decisions = migrationPlanner.plan(groups);
        MigrationAnalysis migration = MigrationAnalyzer.analyze(analysis, groups, decisions);

        CryptoFindingAssessment assessment = CryptoAssessmentFactory.buildAssessment(finalFacts, complete);
        return new CryptoReviewAnalysis(assessment, cryptoFunctions, groups, analysis, migration);
    }
}
