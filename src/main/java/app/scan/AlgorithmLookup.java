/*
 * Resolves a raw algorithm name to catalog metadata by trying an exact key, then an alias, then
 * cutting the name back at its first slash and trying again. The static helpers read parameter
 * evidence by name ignoring case, recognise the two algorithm parameter names and append to a list
 * without duplicates.
 */
package app.scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Provides algorithm metadata lookup from the algorithm reference catalog.
 * Supports direct match, alias match and slash-split fallback (e.g. "AES/GCM/NoPadding" → "AES").
 */
public final class AlgorithmLookup {
    private final Map<String, AlgorithmMetadata> algorithms;
    private final Map<String, String> aliases;

    public AlgorithmLookup(AlgorithmReferenceCatalog reference) {
        this.algorithms = Objects.requireNonNull(reference).algorithms();
        this.aliases = Objects.requireNonNull(reference).aliases();
    }

    /**
     * Keys are compared after trimming and upper-casing with the root locale. For example,
     * "aes/gcm/nopadding" becomes "AES/GCM/NOPADDING", and if neither map has that key the loop
     * tries again with "AES". A name with no slash, or one that starts with a slash, returns null
     * after one failed try, and null or blank input returns null at once.
     */
    public AlgorithmMetadata findMetadata(String raw) {
        String value = raw;
        while (value != null && !value.isBlank()) {
            String normalized = value.trim().toUpperCase(Locale.ROOT);
            AlgorithmMetadata metadata = algorithms.get(normalized);
            if (metadata != null) {
                return metadata;
            }
            String alias = aliases.get(normalized);
            if (alias != null) {
                // An alias hit returns whatever its target key maps to, which is null if the
                // target is absent, and the slash fallback is not tried in that case.
                return algorithms.get(alias);
            }
            int slash = normalized.indexOf('/');
            if (slash <= 0) {
                return null;
            }
            value = normalized.substring(0, slash);
        }
        return null;
    }

    static ParameterEvidence findParameterEvidence(CryptoFinding finding, String parameterName) {
        for (Map.Entry<String, ParameterEvidence> entry : finding.parameterEvidence().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(parameterName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    static boolean isAlgorithmParameter(String name) {
        return "algorithm".equalsIgnoreCase(name) || "transformation".equalsIgnoreCase(name);
    }

    /**
     * Works on a new list, so the caller's list is never modified.
     */
    static List<String> appendUnique(List<String> values, String value) {
        var result = new ArrayList<>(values);
        if (!result.contains(value)) {
            result.add(value);
        }
        return result;
    }
}
