/*
 * Fills in the parameters a finding lacks, using the definitions the catalog holds for its api
 * key. A finding with no function metadata, or one that gains no entries, is returned as the same
 * instance.
 */
package scan;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterDefinition;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.parameters.model.ParameterEvidenceResolverCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidenceSource;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterOrigin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Completes a finding's parameter evidence from the catalog: a parameter the call does not show
 * takes its cataloged default, or is marked MISSING when it is required and has no default.
 */
public final class ParameterRetriever {

    private final ParameterEvidenceResolverCatalog catalog;

    public ParameterRetriever(ParameterEvidenceResolverCatalog catalog) {
        // A null catalog fails here at construction rather than at the first resolve.
        this.catalog = Objects.requireNonNull(catalog);
    }

    public CryptoFinding resolve(CryptoFinding finding) {
        if (finding.functionMetadata() == null) {
            return finding;
        }
        // An api key with no definitions gives an empty list, so the finding comes back unchanged.
        List<ParameterDefinition> definitions =
                catalog.definitions().getOrDefault(finding.functionMetadata().apiKey(), List.of());
        // This copy keeps the finding's own map untouched. Existing names keep their order, and
        // added names are appended after them.
        Map<String, ParameterEvidence> evidence = new LinkedHashMap<>(finding.parameterEvidence());
        for (ParameterDefinition definition : definitions) {
            // Names already present, in any case, come from the call and are kept.
            if (evidence.keySet().stream().anyMatch(name -> name.equalsIgnoreCase(definition.name()))) {
                continue;
            }
            // A cataloged default takes precedence over the required flag, so a required parameter
            // that has a default is recorded as RESOLVED with MEDIUM confidence, not MISSING.
            if (definition.defaultValue() != null) {
                evidence.put(definition.name(), new ParameterEvidence("", definition.defaultValue(),
                        ParameterResolution.RESOLVED, ConfidenceScore.MEDIUM, ParameterOrigin.CATALOG_DEFAULT,
                        ParameterEvidenceSource.CATALOG, List.of(), List.of()));
            } else if (definition.required()) {
                // An optional parameter with no default adds nothing.
                evidence.put(definition.name(), new ParameterEvidence("", "", ParameterResolution.MISSING,
                        ConfidenceScore.UNKNOWN, ParameterOrigin.NOT_FOUND, ParameterEvidenceSource.CATALOG,
                        List.of(), List.of()));
            }
        }
        // Entries are only ever added, so an unchanged size means nothing was added. For example,
        // a call showing only key, with definitions key, iv (required, no default) and mode
        // (default CBC), grows from 1 to 3 entries and yields a new finding that keeps the old
        // risk signals.
        return evidence.size() == finding.parameterEvidence().size()
                ? finding
                : finding.withParameterEvidenceAndRiskSignals(evidence, finding.riskSignals());
    }
}
