package app.scan;

import com.evnonex.codescanner.domain.model.analysis.review.MigrationAnalysis;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Combines the group analysis, summaries and decisions into the migration analysis. */
public final class MigrationAnalyzer {

    /**
     * Groups to migrate first are those decided MIGRATE, by highest quantum risk, then fewest open
     * requirements; ties keep decision order.
     */
    public static MigrationAnalysis analyze(Map<String, CryptoGroupAnalysis> analysis, Map<String, GroupSummary> groups,
            List<QuantumMigrationDecision> decisions) {
        Map<String, String> decisionsByGroup = new LinkedHashMap<>();
        decisions.forEach(decision -> decisionsByGroup.put(decision.groupId(), decision.decision()));
        List<String> migrateFirst = decisions.stream()
                .filter(decision -> "MIGRATE".equals(decision.decision()))
                .map(QuantumMigrationDecision::groupId)
                .sorted(Comparator.comparing((String groupId) -> groups.get(groupId).quantumRisk()).reversed()
                        .thenComparingInt(groupId -> analysis.get(groupId).openRequirements().size()))
                .toList();
        return new MigrationAnalysis(decisionsByGroup, migrateFirst);
    }
}
