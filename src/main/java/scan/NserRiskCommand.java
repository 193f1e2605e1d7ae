/*
 * Resolves each argument to a RiskSignal by upper-casing it, then prints the describer's fields
 * for it through CommandMetadata under the name as typed. It always returns 0.
 */
package scan;

import app.scan.RiskSignalDescriber;
import com.evnonex.codescanner.domain.enums.RiskSignal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Prints each risk signal's label, kind and meaning; a name that is no risk signal is reported as unknown. */
public final class NserRiskCommand {

    private final CommandMetadata metadata;

    public NserRiskCommand(CommandMetadata metadata) {
        this.metadata = metadata;
    }

    int run(List<String> names) {
        for (String name : names) {
            // Upper-casing with Locale.ROOT lets lower-case input match, and fromText returning
            // null means no signal matched.
            RiskSignal signal = RiskSignal.fromText(name.toUpperCase(Locale.ROOT));
            if (signal == null) {
                metadata.print(name, Map.of("signal", "unknown risk signal"));
                continue;
            }
            // The describer takes a list, so the single signal is wrapped and its one entry is
            // read back. The false flag is passed as is.
            Map<String, String> entry = RiskSignalDescriber.describe(List.of(signal), false).get(0);
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("signal", entry.get("code"));
            fields.put("label", entry.get("label"));
            // Two describer fields are combined here: a subtype X with label Y prints "X (Y)".
            fields.put("kind", entry.get("subtype") + " (" + entry.get("subtypeLabel") + ")");
            fields.put("meaning", entry.get("meaning"));
            metadata.print(name, fields);
        }
        return 0;
    }
}
