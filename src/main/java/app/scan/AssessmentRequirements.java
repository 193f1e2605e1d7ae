package app.scan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums up a group's assessment dimensions: how many stand at each status, which are still open
 * (MISSING or UNRESOLVED), and how many requirements remain.
 */
public final class AssessmentRequirements {

    /**
     * For example, algorithm RESOLVED, keySize MISSING and mode UNRESOLVED give counts
     * {RESOLVED=1, MISSING=1, UNRESOLVED=1} and open dimensions [keySize, mode].
     */
    public static Map<String, Object> summarize(CryptoGroupAnalysis analysis) {
        Map<String, Integer> statusCounts = new LinkedHashMap<>();
        List<String> openDimensions = new ArrayList<>();
        analysis.dimensions().forEach((dimension, status) -> {
            statusCounts.merge(status, 1, Integer::sum);
            if ("MISSING".equals(status) || "UNRESOLVED".equals(status)) {
                openDimensions.add(dimension);
            }
        });
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("complete", analysis.openRequirements().isEmpty());
        summary.put("dimensionStatusCounts", statusCounts);
        summary.put("openDimensions", openDimensions);
        summary.put("openRequirementCount", analysis.openRequirements().size());
        return summary;
    }
}
