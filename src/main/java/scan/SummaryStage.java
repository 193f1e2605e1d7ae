package scan;

import app.scan.CryptoReviewAnalyzer;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Adds the statistics and the review analysis to a finished scan, giving what the reports read. */
public final class SummaryStage {

    private final SummaryBuilder summaryBuilder;
    private final CryptoReviewAnalyzer reviewAnalyzer = new CryptoReviewAnalyzer();

    public SummaryStage(SummaryBuilder summaryBuilder) {
        this.summaryBuilder = summaryBuilder;
    }

    /** The project is named after its source folder and has no version; each call is a new session. */
    ReportGenerationInput summarize(String projectName, ScanResult result, List<String> skipFolders, Path resultsPath,
            Path outputDirectory) {
        AnalysisStatistics statistics = summaryBuilder.build(result);
        return new ReportGenerationInput(projectName, "", UUID.randomUUID().toString(), Instant.now(), result,
                statistics, reviewAnalyzer.analyze(result, statistics), List.copyOf(skipFolders), resultsPath,
                outputDirectory);
    }
}
