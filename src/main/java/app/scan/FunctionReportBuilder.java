/*
 * Assembles the per-function report: the function mapper turns the scan's crypto functions, groups
 * and review analysis into one map per function, and build then reads those maps back by key to
 * derive a summary, per-file statistics and an algorithm inventory. The base payload and metadata
 * come first, then "summary", "fileSummaries" and "functions" are added. Anti-pattern counts come
 * from the raw findings rather than the function maps, so a file whose only entries are
 * anti-pattern findings still gets a file summary.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationOptions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FunctionReportBuilder {

    private final ReportBaseMapper baseMapper;
    private final ReportSummarizer summarizer;
    private final FunctionMapper functionMapper;
    private final ReportGenerationOptions options;

    public FunctionReportBuilder(
            final ReportBaseMapper baseMapper,
            final ReportSummarizer summarizer,
            final FunctionMapper functionMapper,
            final ReportGenerationOptions options) {
        this.baseMapper = baseMapper;
        this.summarizer = summarizer;
        this.functionMapper = functionMapper;
        this.options = options;
    }

    /**
     * Every function map must carry "file", "risk" with a "cwes" list, "manualAssessment",
     * "quantumVulnerability" and a "parameterSummary" map, since these are cast and read without
     * null checks; entries inside parameterSummary may be absent because readInt treats them as 0.
     */
    public final Map<String, Object> build(final ReportGenerationInput input) {
        final List<Map<String, Object>> functions = functionMapper.mapFunctions(
                input.scanResult().cryptoFunctions(),
                input.scanResult().groups(),
                this.options.includeRuleIdentifiers(),
                input.reviewAnalysis());

        final var payload = this.baseMapper.createBasePayload(input);
        payload.put("metadata", this.summarizer.buildMetadata(input));

        final var summary = new LinkedHashMap<String, Object>();
        summary.put("totalFunctions", functions.size());
        summary.putAll(ReportSummarizer.buildScannedFileCount(input));
        // Counts functions whose quantumVulnerability category is QUANTUM_BROKEN; the long
        // returned by count() is narrowed to int.
        summary.put("quantumVulnerabilities", (int) functions.stream()
                .filter(FunctionReportBuilder::isQuantumBroken)
                .count());
        // A function counts only when its "required" value is Boolean.TRUE, so a missing value,
        // false, or the string "true" does not count.
        summary.put("manualAssessmentCount", (int) functions.stream()
                .map(function -> (Map<String, Object>) function.get("manualAssessment"))
                .filter(assessment -> Boolean.TRUE.equals(assessment.get("required")))
                .count());
        // Anti-patterns are counted over all raw findings, not over the mapped functions, so this
        // total is independent of totalFunctions.
        summary.put("antiPatternCount", (int) input.scanResult().findings().stream()
                .filter(CryptoFinding::antiPattern)
                .count());

        // Collects distinct CWE values across all functions in first-seen order, compared by
        // toString, so an Integer 79 and the string "79" count once.
        final List<String> uniqueCwes = new java.util.ArrayList<>();
        functions.forEach(function -> ((List<Object>) ((Map<String, Object>) function.get("risk")).get("cwes"))
                .forEach(item -> {
                    final var value = item.toString();
                    if (!uniqueCwes.contains(value)) {
                        uniqueCwes.add(value);
                    }
                }));
        summary.put("uniqueCweCount", uniqueCwes.size());
        // Totals the four parameter counts across functions; for example summaries {unresolved: 2}
        // and {resolved: 3, missing: 1} give resolved 3, unresolved 2, missing 1 and
        // functionsWithUnresolvedParameters 2, because each function with any unresolved or
        // missing parameter counts once.
        int detected = 0;
        int resolved = 0;
        int unresolved = 0;
        int missing = 0;
        int functionsWithUnresolved = 0;
        for (final Map<String, Object> function : functions) {
            final var parameterSummary = (Map<String, Object>) function.get("parameterSummary");
            detected += readInt(parameterSummary, "detected");
            resolved += readInt(parameterSummary, "resolved");
            unresolved += readInt(parameterSummary, "unresolved");
            missing += readInt(parameterSummary, "missing");
            if (readInt(parameterSummary, "unresolved") > 0 || readInt(parameterSummary, "missing") > 0) {
                functionsWithUnresolved++;
            }
        }
        final Map<String, Object> parameterEvidence = new LinkedHashMap<>();
        parameterEvidence.put("detected", detected);
        parameterEvidence.put("resolved", resolved);
        parameterEvidence.put("unresolved", unresolved);
        parameterEvidence.put("missing", missing);
        parameterEvidence.put("functionsWithUnresolvedParameters", functionsWithUnresolved);
        summary.put("parameterEvidence", parameterEvidence);
        // Only algorithmInventory values that are maps are passed on, so functions without one are
        // skipped; the rows are aggregated by the same buildInventory used for group summaries.
        summary.put("algorithmInventory", ReportSummarizer.buildInventory(functions.stream()
                .map(function -> function.get("algorithmInventory"))
                .filter(Map.class::isInstance)
                .map(value -> (Map<String, Object>) value)
                .toList()));
        payload.put("summary", summary);

        // Per-file statistics keyed by the function's file string in first-seen order;
        // computeIfAbsent creates a FileStats whose filePath is that key.
        final var fileStats = new LinkedHashMap<String, FileStats>();
        functions.forEach(function -> {
            final var filePath = function.get("file").toString();
            final var stats = fileStats.computeIfAbsent(filePath, FileStats::new);
            stats.functionCount++;

            // Each file keeps its own distinct CWE list, so the file summary reports how many
            // different CWEs occur in that file rather than how many CWE entries.
            final var risk = (Map<String, Object>) function.get("risk");
            ((List<Object>) risk.get("cwes")).forEach(item -> {
                final var value = item.toString();
                if (!stats.cwes.contains(value)) {
                    stats.cwes.add(value);
                }
            });

            if (isQuantumBroken(function)) {
                stats.quantumVulnerabilityCount++;
            }

            final var manualAssessment = (Map<String, Object>) function.get("manualAssessment");
            if (Boolean.TRUE.equals(manualAssessment.get("required"))) {
                stats.manualAssessmentCount++;
            }
        });

        // Runs after the function pass, so files that only have anti-pattern findings are added at
        // the end with a function count of 0.
        input.scanResult().findings().forEach(finding -> {
            if (finding.antiPattern()) {
                final var stats = fileStats.computeIfAbsent(finding.file(), FileStats::new);
                stats.antiPatternCount++;
            }
        });

        final List<Map<String, Object>> fileSummaries = new java.util.ArrayList<>();
        fileStats.values().forEach(stats -> {
            final var fileSummary = new LinkedHashMap<String, Object>();
            fileSummary.put("file", stats.filePath);
            fileSummary.put("functions", stats.functionCount);
            // Reports the number of distinct CWEs for the file, not the list itself.
            fileSummary.put("cwes", stats.cwes.size());
            fileSummary.put("antiPatterns", stats.antiPatternCount);
            fileSummary.put("quantumVulnerabilities", stats.quantumVulnerabilityCount);
            fileSummary.put("manualAssessment", stats.manualAssessmentCount);
            fileSummaries.add(fileSummary);
        });

        payload.put("fileSummaries", fileSummaries);
        payload.put("functions", functions);
        return payload;
    }

    /**
     * Returns the int value of a Number, truncating longs or decimals, and 0 when the key is
     * missing or holds another type such as a String.
     */
    private static int readInt(final Map<?, ?> values, final String key) {
        final Object value = values.get(key);
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Only the exact category string QUANTUM_BROKEN counts; the function must have a
     * quantumVulnerability map.
     */
    private static boolean isQuantumBroken(final Map<String, Object> function) {
        final var quantumVulnerability = (Map<String, Object>) function.get("quantumVulnerability");
        return "QUANTUM_BROKEN".equals(quantumVulnerability.get("category"));
    }

    /**
     * Mutable per-file tallies filled during build; cwes holds distinct values in first-seen
     * order.
     */
    static final class FileStats {
        final String filePath;
        final List<String> cwes = new java.util.ArrayList<>();
        int functionCount;
        int antiPatternCount;
        int quantumVulnerabilityCount;
        int manualAssessmentCount;

        FileStats(final String filePath) {
            this.filePath = filePath;
        }
    }
}
