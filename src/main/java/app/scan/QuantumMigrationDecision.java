package app.scan;

/** The migration decision for one group, its priority (HIGH, MEDIUM, LOW) and why. */
public record QuantumMigrationDecision(String groupId, String decision, String priority, String reason) {
}
