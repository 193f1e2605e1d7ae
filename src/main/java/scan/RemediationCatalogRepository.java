/*
 * Loads the non-null remediation text from the cwe table into an insertion-ordered map and wraps
 * it in a CweRemediationCatalog.
 */
package scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.cwe.model.CweRemediationCatalog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Reads the remediation text of each CWE that has one, keyed by upper-cased CWE id. */
public final class RemediationCatalogRepository {
    private final KnowledgeBaseDatabase database;

    public RemediationCatalogRepository(KnowledgeBaseDatabase database) {
        this.database = database;
    }

    public CweRemediationCatalog load() {
        Map<String, String> remediations = new LinkedHashMap<>();
        // Keys are upper-cased with Locale.ROOT to match CweRemediationCommand's lookup. CWEs with
        // no remediation are absent from the map, and that command answers them with its fallback
        // sentence.
        database.forEachRow("SELECT cwe_id, remediation FROM cwe WHERE remediation IS NOT NULL",
                row -> remediations.put(row.getString(1).toUpperCase(Locale.ROOT), row.getString(2)));
        return new CweRemediationCatalog(remediations);
    }
}
