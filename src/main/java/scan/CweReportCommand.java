/*
 * Builds cwe-report.json by turning the scan's crypto findings inside out. For each CWE a finding
 * carries, it collects the distinct file and line pairs, sorts the CWEs, attaches each one's
 * catalog name and writes the result with the project name. The static describe helper is shared
 * with CweRemediationCommand for the console message. run returns 0 whenever it returns.
 */
package scan;

import app.scan.JsonReportWriter;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.cwe.model.CweCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Writes cwe-report.json: each CWE of the scan with its catalog name and where each finding carrying it is. */
public final class CweReportCommand {

    final Path outputDirectory;
    private final CweCatalog cweCatalog;
    private final JsonReportWriter writer;

    public CweReportCommand(Path outputDirectory, CweCatalog cweCatalog, JsonReportWriter writer) {
        this.outputDirectory = outputDirectory;
        this.cweCatalog = cweCatalog;
        this.writer = writer;
    }

    int run(ReportGenerationInput input) {
        // TreeMap orders CWE ids as plain strings, so CWE-1004 sorts before CWE-327 because '1'
        // comes before '3'.
        Map<String, List<Map<String, Object>>> locationsByCwe = new TreeMap<>();
        for (CryptoFinding finding : input.scanResult().cryptoFunctions()) {
            for (String cwe : finding.cwes()) {
                // Keys keep the case the finding uses, and only the catalog lookup below
                // upper-cases. As a result, cwe-327 and CWE-327 become two separate entries.
                List<Map<String, Object>> locations = locationsByCwe.computeIfAbsent(cwe, ignored -> new ArrayList<>());
                Map<String, Object> location = new LinkedHashMap<>();
                location.put("file", finding.file());
                location.put("line", finding.line());
                // Map equality compares entries, so a second finding at the same file and line
                // under this CWE adds nothing. Each check scans the list linearly.
                if (!locations.contains(location)) {
                    locations.add(location);
                }
            }
        }
        List<Map<String, Object>> cwes = new ArrayList<>();
        locationsByCwe.forEach((cwe, locations) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("cweId", cwe);
            // A CWE missing from the catalog stays in the report with an empty name.
            entry.put("name", cweCatalog.names().getOrDefault(cwe.toUpperCase(Locale.ROOT), ""));
            entry.put("findings", locations);
            cwes.add(entry);
        });
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("projectName", input.projectName());
        report.put("cwes", cwes);
        Path path = outputDirectory.resolve("cwe-report.json");
        writer.writeJson(path, report);
        // Only CWEs that at least one crypto finding carries appear here. A scan whose findings
        // carry none prints "no CWEs".
        System.out.println("CWE report written to " + path + " (" + describe(locationsByCwe.keySet()) + ")");
        return 0;
    }

    /** The CWE ids for the one-line message. */
    static String describe(Collection<String> cwes) {
        // Joins the ids with a comma and a space in the collection's iteration order. For example,
        // [CWE-327, CWE-328] gives "CWE-327, CWE-328".
        return cwes.isEmpty() ? "no CWEs" : String.join(", ", cwes);
    }
}
