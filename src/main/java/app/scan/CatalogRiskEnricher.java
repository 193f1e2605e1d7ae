package app.scan;

import java.util.Objects;

/** Gives group enrichment the per-finding risk profile. */
public final class CatalogRiskEnricher {

    final RiskFactorProfile riskEnricher;

    public CatalogRiskEnricher(RiskFactorProfile riskEnricher) {
        this.riskEnricher = Objects.requireNonNull(riskEnricher);
    }
}
