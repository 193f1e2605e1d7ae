package app.scan;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmReferenceCatalog;

/**
 * Holds the algorithm catalog index built from the reference catalog, and ranks quantum risks.
 */
public final class CatalogRiskResolver {

    final AlgorithmCatalogIndex catalogIndex;

    /**
     * Creates a new CatalogRiskResolver.
     *
     * @param algorithmReferenceCatalog algorithm reference catalog
     */
    public CatalogRiskResolver(AlgorithmReferenceCatalog algorithmReferenceCatalog) {
        this.catalogIndex = new AlgorithmCatalogIndex(algorithmReferenceCatalog);
    }

    /**
     * Returns the higher of two risks; on a tie the left one is kept.
     */
    static QuantumRisk higherRisk(QuantumRisk left, QuantumRisk right) {
        // On equal rank the left argument is returned, so a caller folding a list keeps the
        // earliest of the tied risks.
        return riskRank(right) > riskRank(left) ? right : left;
    }

    /**
     * CRITICAL ranks 4 down to LOW at 1. Any other value, null included, ranks 0, so it never
     * replaces a known level.
     */
    private static int riskRank(QuantumRisk risk) {
        if (risk == QuantumRisk.CRITICAL) {
            return 4;
        }
        if (risk == QuantumRisk.HIGH) {
            return 3;
        }
        if (risk == QuantumRisk.MEDIUM) {
            return 2;
        }
        if (risk == QuantumRisk.LOW) {
            return 1;
        }
        return 0;
    }
}
