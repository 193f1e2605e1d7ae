/*
 * Groups parameter definitions by api key, pairing each with its default if one exists. Each group
 * is a list sorted by name, the keys come in api-key order, and the lists are frozen before being
 * wrapped in the catalog that ParameterRetriever consults.
 */
package scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterDefinition;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads each function's parameter definitions and defaults. */
public final class ParameterEvidenceResolverCatalogRepository {
    private final KnowledgeBaseDatabase database;

    public ParameterEvidenceResolverCatalogRepository(KnowledgeBaseDatabase database) {
        this.database = database;
    }

    public ParameterEvidenceResolverCatalog load() {
        Map<String, List<ParameterDefinition>> definitions = new LinkedHashMap<>();
        // The LEFT JOIN keeps definitions that have no default row. Their default_value reads as
        // null, which ParameterRetriever treats as no default. A NULL required column reads as
        // false through getBoolean.
        database.forEachRow("SELECT d.api_key, d.name, d.required, v.default_value FROM crypto_function_parameter_definition d"
                + " LEFT JOIN crypto_function_parameter_default v ON v.api_key = d.api_key AND v.name = d.name"
                + " ORDER BY d.api_key, d.name", row -> definitions.computeIfAbsent(row.getString(1),
                        key -> new ArrayList<>()).add(new ParameterDefinition(row.getString(2), row.getBoolean(3),
                        row.getString(4))));
        // List.copyOf makes each list unmodifiable, while the outer map itself stays a mutable
        // LinkedHashMap.
        definitions.replaceAll((key, list) -> List.copyOf(list));
        return new ParameterEvidenceResolverCatalog(definitions);
    }
}
