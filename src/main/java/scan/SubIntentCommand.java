/*
 * Turns each input text into a sub-intent, then feeds that intent's enum name (not the raw text)
 * to the FIPS operation parser, so the printed purpose depends on the intent name also parsing as
 * an operation. Each text gets its own ordered field map, which is handed to the metadata printer.
 */
package scan;

import app.scan.FipsPurposeMapper;
import com.evnonex.codescanner.domain.enums.SubCryptoIntent;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Prints each text's sub-intent and, when the intent names a FIPS operation, that operation's purpose. */
public final class SubIntentCommand {

    private final CommandMetadata metadata;

    public SubIntentCommand(CommandMetadata metadata) {
        this.metadata = metadata;
    }

    int run(List<String> texts) {
        for (String text : texts) {
            SubCryptoIntent intent = SubCryptoIntent.fromText(text);
            FipsOperation operation = FipsOperation.fromText(intent.name());
            // Insertion order puts "sub-intent" before "FIPS purpose" in the printed output.
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("sub-intent", intent.name());
            if (operation != FipsOperation.UNKNOWN) {
                fields.put("FIPS purpose", FipsPurposeMapper.purposeOf(operation).name());
            }
            metadata.print(text, fields);
        }
        // The result is always 0, and an empty list prints nothing.
        return 0;
    }
}
