/*
 * Looks up each argument through AlgorithmLookup and prints, under the name as typed, the risk,
 * classification, action and explanation that QuantumRiskLabels derives from the risk and the
 * metadata. It always returns 0.
 */
package scan;

import app.scan.AlgorithmLookup;
import app.scan.QuantumRiskLabels;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prints each algorithm's baseline quantum risk with its classification, action and explanation;
 * an algorithm missing from the catalog has risk UNKNOWN.
 */
public final class QuantumRiskCommand {

    private final CommandMetadata metadata;
    private final AlgorithmLookup algorithmLookup;

    public QuantumRiskCommand(CommandMetadata metadata, AlgorithmLookup algorithmLookup) {
        this.metadata = metadata;
        this.algorithmLookup = algorithmLookup;
    }

    int run(List<String> names) {
        for (String name : names) {
            AlgorithmMetadata algorithm = algorithmLookup.findMetadata(name);
            // A null lookup result is still passed to every QuantumRiskLabels call, so those calls
            // must accept a null algorithm together with UNKNOWN.
            QuantumRisk risk = algorithm == null ? QuantumRisk.UNKNOWN : algorithm.quantumRisk();
            String classification = QuantumRiskLabels.classify(risk, algorithm);
            Map<String, String> fields = new LinkedHashMap<>();
            // The printed name comes from the catalog and can differ from the typed name used as
            // the heading.
            fields.put("algorithm", algorithm == null ? "unknown algorithm" : algorithm.name());
            fields.put("baseline quantum risk", risk.name());
            // The classification code is printed with its display label, so code C with label L
            // gives "C (L)".
            fields.put("classification", classification + " (" + QuantumRiskLabels.displayLabel(classification) + ")");
            fields.put("action", QuantumRiskLabels.actionLabel(risk, algorithm));
            fields.put("explanation", QuantumRiskLabels.explanation(risk, algorithm));
            metadata.print(name, fields);
        }
        return 0;
    }
}
