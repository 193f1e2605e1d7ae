package app.scan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Decides per group, from its quantum classification, whether to migrate, review its strength,
 * resolve its context first, or take no post-quantum action.
 */
public final class MigrationPlanner {

    /** One decision per summary, in summary order. */
    public List<QuantumMigrationDecision> plan(Map<String, GroupSummary> groups) {
        List<QuantumMigrationDecision> decisions = new ArrayList<>();
        for (GroupSummary group : groups.values()) {
            String algorithm = group.algorithm();
            decisions.add(switch (group.quantumClassification()) {
                case "QUANTUM_BROKEN" -> new QuantumMigrationDecision(group.groupId(), "MIGRATE", "HIGH",
                        algorithm + " is quantum-vulnerable at " + group.quantumRisk() + " risk; plan a post-quantum replacement.");
                case "QUANTUM_WEAKENED" -> new QuantumMigrationDecision(group.groupId(), "REVIEW_STRENGTH", "MEDIUM",
                        algorithm + " keeps a reduced margin against quantum attacks; review its strength and use.");
                case "QUANTUM_RESISTANT", "NOT_QUANTUM_VULNERABLE" -> new QuantumMigrationDecision(group.groupId(),
                        "NO_MIGRATION", "LOW", algorithm + " needs no post-quantum migration.");
                // UNKNOWN and CONTEXT_DEPENDENT: the decision waits for the algorithm or its use.
                default -> new QuantumMigrationDecision(group.groupId(), "RESOLVE_CONTEXT",
                        group.manualAssessmentRequired() ? "MEDIUM" : "LOW",
                        "The algorithm or its use is not known well enough for a migration decision.");
            });
        }
        return decisions;
    }
}
