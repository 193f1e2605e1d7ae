package app.scan;

import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.util.Map;

/**
 * The operation and algorithm counts that the report document carries, as the scan-wide
 * assessment tallied them over the groups.
 */
public final class ScanSummaryMapper {

    public Map<String, Integer> operationCounts(ReportGenerationInput input) {
        return input.cryptoFindingAssessment().operationCounts();
    }

    public Map<String, Integer> algorithmCounts(ReportGenerationInput input) {
        return input.cryptoFindingAssessment().algorithmCounts();
    }
}
