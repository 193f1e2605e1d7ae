/*
 * Loads each crypto_function row into a CryptoFunctionMetadata keyed by api_key, with the grouping
 * columns nested in a CryptoFunctionGroupingMetadata. It wraps the map, kept in row order, in a
 * CryptoFunctionCatalog.
 */
package scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionCatalog;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionGroupingMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the cataloged crypto functions with their grouping metadata. */
public final class CryptoFunctionCatalogRepository {
    private final KnowledgeBaseDatabase database;

    public CryptoFunctionCatalogRepository(KnowledgeBaseDatabase database) {
        this.database = database;
    }

    public CryptoFunctionCatalog load() {
        Map<String, CryptoFunctionMetadata> functions = new LinkedHashMap<>();
        // Columns 1 to 4 (api_key, name, library, language) fill the function metadata. Columns 5
        // to 9 fill the grouping metadata, with attachable_asset_types split into a list. The
        // grouping's last two arguments are fixed at false and null for every row rather than read
        // from the table. A repeated api_key replaces the earlier row.
        database.forEachRow("SELECT api_key, name, library, language, asset_type, group_role, lifecycle_stage,"
                + " attachable_asset_types, ends_group FROM crypto_function", row -> functions.put(row.getString(1),
                new CryptoFunctionMetadata(row.getString(1), row.getString(2), row.getString(3), row.getString(4),
                        new CryptoFunctionGroupingMetadata(row.getString(5), row.getString(6), row.getString(7),
                                KnowledgeBaseDatabase.list(row.getString(8)), row.getBoolean(9), false, null))));
        return new CryptoFunctionCatalog(functions);
    }
}
