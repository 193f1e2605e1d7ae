package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets each finding's quantum risk to its algorithm's baseline risk from the catalog; a finding
 * whose algorithm is not identified gets UNKNOWN.
 */
public final class AlgorithmCatalogIndex {

    static final String UNIDENTIFIED_ALGORITHM =
            "Algorithm could not be identified, so the quantum risk is unknown.";

    private final AlgorithmLookup lookup;

    public AlgorithmCatalogIndex(AlgorithmReferenceCatalog catalog) {
        this.lookup = new AlgorithmLookup(catalog);
    }

    /**
     * The per-finding stage sets the risk alone: a member of a multi-call operation often names no
     * algorithm, and learns it from its group.
     */
    public List<CryptoFinding> enrich(List<CryptoFinding> findings) {
        return resolve(findings, false);
    }

    /** For a group's collapsed finding: an unidentified algorithm also gives a manual-assessment reason. */
    public List<CryptoFinding> resolve(List<CryptoFinding> findings) {
        return resolve(findings, true);
    }

    /** The finding's own metadata is preferred; otherwise its algorithm or transformation value is looked up. */
    private List<CryptoFinding> resolve(List<CryptoFinding> findings, boolean markUnidentified) {
        List<CryptoFinding> result = new ArrayList<>();
        for (CryptoFinding finding : findings) {
            AlgorithmMetadata metadata = finding.algorithmMetadata();
            if (metadata == null) {
                metadata = lookup.findMetadata(finding.parameters().get("algorithm"));
            }
            if (metadata == null) {
                metadata = lookup.findMetadata(finding.parameters().get("transformation"));
            }
            result.add(metadata != null
                    ? finding.withQuantumRisk(metadata.quantumRisk(), finding.manualAssessmentReasons())
                    : finding.withQuantumRisk(QuantumRisk.UNKNOWN, markUnidentified
                            ? AlgorithmLookup.appendUnique(finding.manualAssessmentReasons(), UNIDENTIFIED_ALGORITHM)
                            : finding.manualAssessmentReasons()));
        }
        return List.copyOf(result);
    }
}
