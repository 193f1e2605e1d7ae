/*
 * Builds cwe-remediation.json from a finished scan. Each CWE id in the scan statistics is paired
 * with remediation text from the catalog, or with a fixed fallback sentence when the catalog has
 * none. The report holds the project name and these entries, goes through the shared JSON writer,
 * and ends with a one-line console message. run returns 0 whenever it returns.
 */
package scan;

import app.scan.JsonReportWriter;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.cwe.model.CweRemediationCatalog;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Writes cwe-remediation.json: each CWE of the scan with its remediation from the catalog. */
public final class CweRemediationCommand {

    /**
     * Package-visible so ScannerCli can pass this folder into the scan before calling run.
     */
    final Path outputDirectory;
    private final CweRemediationCatalog remediationCatalog;
    private final JsonReportWriter writer;

    public CweRemediationCommand(Path outputDirectory, CweRemediationCatalog remediationCatalog,
            JsonReportWriter writer) {
        this.outputDirectory = outputDirectory;
        this.remediationCatalog = remediationCatalog;
        this.writer = writer;
    }

    int run(ReportGenerationInput input) {
        List<Map<String, Object>> cwes = new ArrayList<>();
        // Entries follow the iteration order of allCwes(), not the sorted order used by
        // cwe-report.json.
        for (String cwe : input.analysisStatistics().allCwes()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("cweId", cwe);
            // The remediation repository stores keys upper-cased with Locale.ROOT, so the id is
            // upper-cased the same way. For example, cwe-327 finds the CWE-327 entry.
            entry.put("remediation", remediationCatalog.remediations().getOrDefault(cwe.toUpperCase(Locale.ROOT),
                    "No remediation is cataloged for this CWE."));
            cwes.add(entry);
        }
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("projectName", input.projectName());
        report.put("cwes", cwes);
        Path path = outputDirectory.resolve("cwe-remediation.json");
        writer.writeJson(path, report);
        // The message lists the ids through CweReportCommand.describe, which prints "no CWEs" when
        // the scan has none.
        System.out.println("CWE remediation written to " + path + " ("
                + CweReportCommand.describe(input.analysisStatistics().allCwes()) + ")");
        return 0;
    }
}
