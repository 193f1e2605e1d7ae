/*
 * Builds one FipsSourceAssessmentMetadata from two queries. The first collects the sorted api keys
 * of crypto functions flagged fips_covered. The second reads the metadata table and splits its
 * comma-separated columns into lists, FipsOperation values and a key-size map. The api-key list
 * must be filled before the second query, because every metadata row is built with that same list.
 */
package scan;

import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsSourceAssessmentMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the FIPS source assessment metadata: its one row, and the api keys of the functions it
 * covers.
 */
public final class FipsSourceAssessmentMetadataRepository {
    private final KnowledgeBaseDatabase database;

    public FipsSourceAssessmentMetadataRepository(KnowledgeBaseDatabase database) {
        this.database = database;
    }

    public FipsSourceAssessmentMetadata load() {
        List<String> apiKeys = new ArrayList<>();
        // ORDER BY makes the covered api keys come out alphabetically, whatever the table's
        // storage order is.
        database.forEachRow("SELECT api_key FROM crypto_function WHERE fips_covered ORDER BY api_key",
                row -> apiKeys.add(row.getString(1)));
        List<FipsSourceAssessmentMetadata> metadata = new ArrayList<>();
        database.forEachRow("SELECT assessment_name, standard, disclaimer, covered_languages, covered_operations,"
                + " minimum_key_sizes, approved_modes, disallowed_paddings, disallowed_random_sources,"
                + " minimum_iteration_count FROM fips_source_assessment_metadata", row -> {
            Map<String, Integer> keySizes = new LinkedHashMap<>();
            // Column 6 holds algorithm=bits pairs. For example, "rsa=2048, aes=128" becomes RSA to
            // 2048 and AES to 128. Integer.valueOf throws NumberFormatException on a size that is
            // not a number.
            KnowledgeBaseDatabase.pairs(row.getString(6)).forEach((algorithm, bits) ->
                    keySizes.put(algorithm.toUpperCase(Locale.ROOT), Integer.valueOf(bits)));
            metadata.add(new FipsSourceAssessmentMetadata(row.getString(1), row.getString(2), row.getString(3),
                    KnowledgeBaseDatabase.list(row.getString(4)), apiKeys,
                    KnowledgeBaseDatabase.list(row.getString(5)).stream().map(FipsOperation::fromText).toList(),
                    keySizes, KnowledgeBaseDatabase.list(row.getString(7)),
                    KnowledgeBaseDatabase.list(row.getString(8)), KnowledgeBaseDatabase.list(row.getString(9)),
                    row.getInt(10)));
        });
        // Only the first row is returned. An empty table makes get(0) throw
        // IndexOutOfBoundsException.
        return metadata.get(0);
    }
}
