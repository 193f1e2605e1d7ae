/*
 * Turns one ReportGenerationInput into JSON files. Each payload is built by its own builder and
 * handed to the shared writer, and a GeneratedReportArtifact is recorded for every file. The
 * mapper and summarizer instances are created once per generator and shared by every builder in a
 * call. The artifacts collected so far are passed into the report document, so that document is
 * written after the others and describes only them.
 */
package scan;

import app.scan.AlgorithmInventoryMapper;
import app.scan.ComponentBuilder;
import app.scan.CycloneDxBomBuilder;
import app.scan.FindingMapper;
import app.scan.FindingsReportBuilder;
import app.scan.FunctionMapper;
import app.scan.FunctionReportBuilder;
import app.scan.JsonReportBuilder;
import app.scan.JsonReportWriter;
import app.scan.ReportBaseMapper;
import app.scan.ReportComponents;
import app.scan.ReportDependencies;
import app.scan.ReportDocumentBuilder;
import app.scan.ReportSummarizer;
import app.scan.SarifReportBuilder;
import app.scan.ScanSummaryMapper;
import com.evnonex.codescanner.domain.model.reporting.GeneratedReportArtifact;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the reports that the report format asks for into the output directory: "all" writes the
 * main report, the findings, functions, SARIF and CycloneDX reports; "json", "sarif" or
 * "cyclonedx" writes that one. The report document listing them is always written last.
 */
public final class ReportGenerator {

    private final JsonReportWriter writer;
    private final ReportGenerationOptions options;
    /**
     * These four are created once and reused by the payload builders and by the document builder.
     */
    private final ReportBaseMapper baseMapper = new ReportBaseMapper();
    private final ReportSummarizer summarizer = new ReportSummarizer();
    private final ScanSummaryMapper summaryMapper = new ScanSummaryMapper();
    private final AlgorithmInventoryMapper inventoryMapper = new AlgorithmInventoryMapper();

    public ReportGenerator(JsonReportWriter writer, ReportGenerationOptions options) {
        this.writer = writer;
        this.options = options;
    }

    /** Returns every file written, the report document last. */
    List<GeneratedReportArtifact> generate(ReportGenerationInput input) {
        // Format matching is exact and case-sensitive. "JSON", or any unknown value, writes no
        // payload report, only report-document.json.
        String format = options.reportFormat();
        boolean all = "all".equals(format);
        List<GeneratedReportArtifact> artifacts = new ArrayList<>();
        if (all || "json".equals(format)) {
            // For example, format "sarif" skips this branch and the next one, writes
            // crypto-report.sarif, and returns the list [sarif, report-document].
            write(artifacts, "crypto-report", "crypto-report.json", new JsonReportBuilder(baseMapper, summarizer,
                    new ReportComponents(new ReportDependencies(inventoryMapper)), options).buildReport(input));
        }
        // The findings and functions reports exist only in "all" mode; no single format selects
        // them.
        if (all) {
            write(artifacts, "crypto-findings", "crypto-findings.json",
                    new FindingsReportBuilder(baseMapper, new FindingMapper(), options).buildFindings(input));
            write(artifacts, "crypto-functions", "crypto-functions.json", new FunctionReportBuilder(baseMapper,
                    summarizer, new FunctionMapper(inventoryMapper), options).build(input));
        }
        if (all || "sarif".equals(format)) {
            write(artifacts, "sarif", "crypto-report.sarif", new SarifReportBuilder().toSarif(input));
        }
        if (all || "cyclonedx".equals(format)) {
            write(artifacts, "cyclonedx", "crypto-cbom.json",
                    new CycloneDxBomBuilder(new ComponentBuilder(inventoryMapper), "unknown").buildBom(input));
        }
        Path documentPath = options.outputDirectory().resolve("report-document.json");
        // The document builder receives the artifacts written so far, along with operation and
        // algorithm counts computed from the input. The document therefore never lists itself; its
        // own artifact is appended only after it is written.
        writer.writeJson(documentPath, new ReportDocumentBuilder(baseMapper, summarizer, summaryMapper).build(input,
                artifacts, summaryMapper.operationCounts(input), summaryMapper.algorithmCounts(input)));
        artifacts.add(new GeneratedReportArtifact("report-document", documentPath));
        return artifacts;
    }

    private void write(List<GeneratedReportArtifact> artifacts, String name, String fileName, Map<String, Object> payload) {
        // Every file goes under the output directory from the options.
        Path path = options.outputDirectory().resolve(fileName);
        writer.writeJson(path, payload);
        // The artifact is recorded only after writeJson returns, so a file that failed to write is
        // never listed.
        artifacts.add(new GeneratedReportArtifact(name, path));
    }
}
