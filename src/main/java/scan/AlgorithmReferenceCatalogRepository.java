/*
 * Reads every row of the algorithm table into an AlgorithmReferenceCatalog. Each row gives one
 * metadata entry, and each of its aliases gets an entry pointing back to that entry's key. Both
 * maps keep the order rows arrive in.
 */
package scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Reads the algorithms, keyed by upper-cased name, and their upper-cased aliases. */
public final class AlgorithmReferenceCatalogRepository {
    private final KnowledgeBaseDatabase database;

    public AlgorithmReferenceCatalogRepository(KnowledgeBaseDatabase database) {
        this.database = database;
    }

    public AlgorithmReferenceCatalog load() {
        Map<String, AlgorithmMetadata> algorithms = new LinkedHashMap<>();
        Map<String, String> aliases = new LinkedHashMap<>();
        database.forEachRow("SELECT name, aliases, category, quantum_risk, quantum_impact, pqc_alternatives,"
                + " fips_approved FROM algorithm", row -> {
            // Upper-casing with Locale.ROOT keeps keys independent of the default locale, while
            // the metadata keeps the name as stored. Two names differing only in case share a key,
            // so the later row wins.
            String key = row.getString(1).toUpperCase(Locale.ROOT);
            // Column indexes follow the SELECT order starting at 1. QuantumRisk.valueOf throws for
            // a quantum_risk value that is not exactly an enum constant's name, which aborts the
            // whole load.
            algorithms.put(key, new AlgorithmMetadata(row.getString(1), row.getString(3),
                    QuantumRisk.valueOf(row.getString(4)), row.getString(5),
                    KnowledgeBaseDatabase.list(row.getString(6)), row.getBoolean(7)));
            for (String alias : KnowledgeBaseDatabase.list(row.getString(2))) {
                // Aliases map to the upper-cased key, not the stored name; an alias listed by two
                // algorithms ends up pointing at the later row.
                aliases.put(alias.toUpperCase(Locale.ROOT), key);
            }
        });
        return new AlgorithmReferenceCatalog(algorithms, aliases);
    }
}
