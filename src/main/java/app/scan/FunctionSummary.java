package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;

import java.util.List;

/** One crypto function's findings rolled up: counts, the highest quantum risk and the CWEs seen. */
public record FunctionSummary(String key, String functionName, String library, String language, int findingCount,
        QuantumRisk highestQuantumRisk, List<String> cwes) {

    public FunctionSummary {
        cwes = List.copyOf(cwes);
    }
}
