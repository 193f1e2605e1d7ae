/*
 * Makes one pass over the scan's crypto functions, tallying risk and confidence into enum-keyed
 * maps and gathering CWE ids into a sorted set, then packs all three into the statistics record.
 */
package scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.reporting.AnalysisStatistics;
import com.evnonex.codescanner.domain.model.scanning.ScanResult;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeSet;

/** Counts a scan's crypto functions by quantum risk and by confidence, and collects their CWEs. */
public final class SummaryBuilder {

    AnalysisStatistics build(ScanResult result) {
        // Enum maps iterate in declaration order, and a level no function has is absent rather
        // than zero.
        Map<QuantumRisk, Integer> risks = new EnumMap<>(QuantumRisk.class);
        Map<ConfidenceScore, Integer> confidences = new EnumMap<>(ConfidenceScore.class);
        // The set drops CWE ids repeated across functions and sorts them as strings, so "CWE-1240"
        // comes before "CWE-321".
        TreeSet<String> cwes = new TreeSet<>();
        for (CryptoFinding function : result.cryptoFunctions()) {
            // The first occurrence stores 1 and each later one adds 1, so two CRITICAL functions
            // and one UNKNOWN give {CRITICAL=2, UNKNOWN=1}.
            risks.merge(function.quantumRisk(), 1, Integer::sum);
            confidences.merge(function.confidence(), 1, Integer::sum);
            cwes.addAll(function.cwes());
        }
        return new AnalysisStatistics(risks, confidences, cwes.stream().toList());
    }
}
