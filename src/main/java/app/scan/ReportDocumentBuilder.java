/*
 * Builds the top-level report document: starting from the base payload, it adds the input paths
 * and skip folders, a fixed table of reference strings, a name-and-path list of generated
 * artifacts, a summary combining ReportSummarizer.buildSummary with the caller's operation and
 * algorithm counts, and a fixed warning list.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.reporting.GeneratedReportArtifact;
import com.evnonex.codescanner.domain.model.reporting.ReportGenerationInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReportDocumentBuilder {

    private final ReportBaseMapper baseMapper;
    private final ReportSummarizer summarizer;
    private final ScanSummaryMapper statsMapper;

    public ReportDocumentBuilder(
            final ReportBaseMapper baseMapper,
            final ReportSummarizer summarizer,
            final ScanSummaryMapper statsMapper) {
        this.baseMapper = baseMapper;
        this.summarizer = summarizer;
        this.statsMapper = statsMapper;
    }

    /**
     * The count maps are stored by reference, so later changes by the caller show in the payload;
     * paths are stored as their toString form.
     */
    public final Map<String, Object> build(
            final ReportGenerationInput input,
            final List<GeneratedReportArtifact> artifacts,
            final Map<String, Integer> operationCounts,
            final Map<String, Integer> algorithmCounts) {
        final var payload = this.baseMapper.createBasePayload(input);
        final var inputs = new LinkedHashMap<String, Object>();
        inputs.put("opengrepResults", input.resultsPath().toString());
        inputs.put("outputDirectory", input.outputDirectory().toString());
        inputs.put("skipFolders", input.skipFolders());
        payload.put("inputs", inputs);
        // These values are constants, independent of the input, so every document carries the same
        // references block.
        final var references = new LinkedHashMap<String, Object>();
        references.put("reportSchemaVersion", "0.5.0");
        references.put("catalogSchemaVersion", "9");
        references.put("catalogRuntimeMode", "generated encrypted read-only H2");
        references.put("functionBindingAuthority", "opengrep_rule_binding");
        references.put("functionSignatureAuthority", "crypto_function_signature");
        references.put("parameterDefinitionAuthority", "crypto_function_parameter_definition");
        references.put("parameterDefaultAuthority", "crypto_function_parameter_default");
        references.put("quantumRiskAuthority", "algorithm and algorithm_quantum_rule");
        references.put("fipsSourceAssessmentAuthority", "fips_source_assessment_metadata");
        references.put("normalRuleSet", "packaged postq-pqc-rules");
        references.put("deepRuleSet", "cataloged inactive postq-pqc-rules-deep-scanning");
        references.put("aiAnalytics", "skipped");
        payload.put("references", references);
        payload.put("artifacts", artifacts.stream()
                .map(artifact -> Map.of(
                        "name", artifact.name(),
                        "path", artifact.path().toString()))
                .toList());

        final var summary = new LinkedHashMap<String, Object>();
        // The summarizer's output is nested under its own "summary" key, so scan totals sit at
        // summary.summary, beside the two count maps.
        summary.put("summary", this.summarizer.buildSummary(input));
        summary.put("operationCounts", operationCounts);
        summary.put("algorithmCounts", algorithmCounts);
        payload.put("summary", summary);
        // The warning list is immutable and holds this one message whatever the input.
        payload.put("warnings", List.of("AI analytics skipped by request"));

        return payload;
    }
}
