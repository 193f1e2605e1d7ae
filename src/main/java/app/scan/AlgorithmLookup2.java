package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Holds immutable copies of the catalog maps. Map.copyOf rejects null keys and values.
 */
public final class AlgorithmLookup2 {

    private final Map<String, AlgorithmMetadata> algorithmsByName;
    private final Map<String, String> aliasesByName;

    public AlgorithmLookup2(AlgorithmReferenceCatalog catalog) {
        Objects.requireNonNull(catalog);
        this.algorithmsByName = Map.copyOf(catalog.algorithms());
        this.aliasesByName = Map.copyOf(catalog.aliases());
    }

    /**
     * Returns the first entry whose key equals the name ignoring case. With several such keys, the
     * map's iteration order decides.
     */
    static ParameterEvidence findParameterEvidence(CryptoFinding finding, String parameterName) {
        for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(parameterName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Tries an exact name, then an alias, then the part before the first '/', repeatedly. Example:
     * " rsa/ecb/pkcs1padding" tries "RSA/ECB/PKCS1PADDING", then "RSA". An alias hit ends the
     * search, even if its target is absent. Null or blank input gives null.
     */
    final AlgorithmMetadata findAlgorithm(String algorithmName) {
        String candidate = algorithmName;
        while (candidate != null && !candidate.isBlank()) {
        	String normalized = candidate.trim().toUpperCase(Locale.ROOT);

            AlgorithmMetadata algorithm = algorithmsByName.get(normalized);
            if (algorithm != null) return algorithm;

            String canonical = aliasesByName.get(normalized);
            if (canonical != null) return algorithmsByName.get(canonical);

            int slash = normalized.indexOf('/');
            if (slash > 0) {
                candidate = normalized.substring(0, slash);
            } else {
                return null;
            }
        }
        return null;
    }
}
