/*
 * Turns a quantum-risk level plus optional algorithm metadata into a classification code. That
 * code then drives a display label, an action label and an explanatory sentence. classify is the
 * single decision point: actionLabel and explanation switch on its result, and displayLabel
 * expects one of its codes. A new classification therefore has to be handled in all of them, or it
 * lands in their context-dependent defaults.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;

import java.util.Locale;

public final class QuantumRiskLabels {

    public static String classify(QuantumRisk risk, AlgorithmMetadata metadata) {
        // Without metadata, only LOW is decided here. Any other risk falls through to the final
        // UNKNOWN or CONTEXT_DEPENDENT return.
        if (metadata == null && risk == QuantumRisk.LOW) {
            return "NOT_QUANTUM_VULNERABLE";
        }
        if (metadata != null) {
            // The category comparison ignores case and surrounding spaces. A null category becomes
            // empty and matches no branch.
            String category = normalizeCategory(metadata.category());
            // PQC is checked before the risk level, so a post-quantum algorithm is
            // QUANTUM_RESISTANT even when its risk is rated HIGH.
            if ("PQC".equals(category)) {
                return "QUANTUM_RESISTANT";
            }
            if (risk == QuantumRisk.LOW) {
                return "NOT_QUANTUM_VULNERABLE";
            }
            // Only asymmetric algorithms at CRITICAL or HIGH are broken. An ASYMMETRIC algorithm
            // at any other non-LOW risk skips this branch and, not being symmetric, ends as
            // UNKNOWN or CONTEXT_DEPENDENT.
            if ("ASYMMETRIC".equals(category) && isCriticalOrHigh(risk)) {
                return "QUANTUM_BROKEN";
            }
            // Symmetric-like categories at any non-LOW risk, even CRITICAL, are weakened rather
            // than broken.
            if (isSymmetricCategory(category)) {
                return "QUANTUM_WEAKENED";
            }
        }
        return risk == QuantumRisk.UNKNOWN ? "UNKNOWN" : "CONTEXT_DEPENDENT";
    }

    /**
     * Any code other than the five named ones, including CONTEXT_DEPENDENT, shows as Context
     * Dependent. A null argument throws NullPointerException in the string switch.
     */
    public static String displayLabel(String classification) {
        return switch (classification) {
            case "QUANTUM_BROKEN" -> "Quantum Broken";
            case "QUANTUM_WEAKENED" -> "Quantum Weakened";
            case "QUANTUM_RESISTANT" -> "Quantum Resistant";
            case "NOT_QUANTUM_VULNERABLE" -> "Not Quantum Vulnerable";
            case "UNKNOWN" -> "Unknown";
            default -> "Context Dependent";
        };
    }

    public static String actionLabel(QuantumRisk risk, AlgorithmMetadata metadata) {
        return switch (classify(risk, metadata)) {
            case "QUANTUM_BROKEN" -> "Quantum-vulnerable";
            case "QUANTUM_WEAKENED" -> "Review quantum strength";
            case "QUANTUM_RESISTANT" -> "Quantum-resistant";
            case "NOT_QUANTUM_VULNERABLE" -> "No direct PQC action";
            case "UNKNOWN" -> "Unknown";
            default -> "Context-dependent";
        };
    }

    /**
     * The cases without metadata are worded here directly instead of going through classify. They
     * mirror classify's two outcomes for missing metadata: LOW versus every other risk.
     */
    public static String explanation(QuantumRisk risk, AlgorithmMetadata metadata) {
        if (metadata == null) {
            if (risk == QuantumRisk.LOW) {
                return "No direct PQC migration action is indicated by this assessed use. Review separate secure-coding findings; this does not establish suitability for cryptographic use.";
            }
            return "The algorithm was not identified for this use, so a quantum-specific conclusion cannot be made. Confirm the algorithm and review any separate secure-coding findings.";
        }
        String label = metadata.name();
        return switch (classify(risk, metadata)) {
            case "QUANTUM_BROKEN" -> label + " is vulnerable to sufficiently capable quantum computers. Plan migration based on how it is used; increasing its key size does not remove this risk.";
            // The catalog's own quantumImpact text replaces the generic wording whenever it is not
            // blank.
            case "QUANTUM_WEAKENED" -> label + " was identified. " + (metadata.quantumImpact().isBlank()
                ? "Quantum attacks can reduce its security margin; review its strength and use before deciding on migration. Any existing classical weakness must be addressed separately."
                : metadata.quantumImpact());
            case "QUANTUM_RESISTANT" -> label + " is identified as a post-quantum algorithm. Confirm the parameter set and implementation; the name alone does not validate the deployment.";
            case "NOT_QUANTUM_VULNERABLE" -> label + " was identified. No direct PQC migration action is indicated by this algorithm assessment. This does not establish correct configuration or FIPS validation.";
            default -> label + " was identified, but a quantum migration decision needs its configuration and use.";
        };
    }

    private static boolean isSymmetricCategory(String category) {
        return "SYMMETRIC".equals(category) || "HASH".equals(category)
                || "MAC".equals(category) || "KDF".equals(category)
                || "RNG".equals(category);
    }

    private static boolean isCriticalOrHigh(QuantumRisk risk) {
        return risk == QuantumRisk.CRITICAL || risk == QuantumRisk.HIGH;
    }

    private static String normalizeCategory(String category) {
        return category == null ? "" : category.trim().toUpperCase(Locale.ROOT);
    }
}
