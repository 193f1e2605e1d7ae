/*
 * Loads every row of the cwe table into an insertion-ordered map from CWE id to name and wraps it
 * in a CweCatalog. Callers must upper-case an id with Locale.ROOT for a lookup to match.
 */
package scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.cwe.model.CweCatalog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Reads the CWE names, keyed by upper-cased CWE id. */
public final class CweCatalogRepository {
    private final KnowledgeBaseDatabase database;

    public CweCatalogRepository(KnowledgeBaseDatabase database) {
        this.database = database;
    }

    public CweCatalog load() {
        Map<String, String> names = new LinkedHashMap<>();
        // If two ids upper-case to the same key, the row read later replaces the earlier name.
        database.forEachRow("SELECT cwe_id, name FROM cwe",
                row -> names.put(row.getString(1).toUpperCase(Locale.ROOT), row.getString(2)));
        return new CweCatalog(names);
    }
}
