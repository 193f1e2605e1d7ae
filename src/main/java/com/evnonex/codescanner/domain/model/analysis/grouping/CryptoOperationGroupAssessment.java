/*
 * Immutable conclusion of enriching one operation group. It holds risk signals, algorithm
 * metadata, CWEs, highest quantum risk, the manual-assessment flag with its reasons, and the FIPS
 * source assessment. Enrichment starts from EMPTY and chains the with-methods. Each with-method
 * builds a new record with one component replaced (or the manual flag and reasons together), so
 * earlier instances never change.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;

import java.util.List;

/** What group enrichment concluded about a whole operation group. */
public record CryptoOperationGroupAssessment(
        List<RiskSignal> riskSignals,
        AlgorithmMetadata algorithmMetadata,
        List<String> cwes,
        QuantumRisk highestQuantumRisk,
        boolean manualAssessmentRequired,
        List<String> manualAssessmentReasons,
        FipsSourceAssessment fipsSourceAssessment) {

    /**
     * The starting point has no signals, CWEs or reasons, UNKNOWN quantum risk, no manual
     * assessment, and null algorithm metadata and FIPS assessment, so readers must handle those
     * two nulls.
     */
    public static final CryptoOperationGroupAssessment EMPTY = new CryptoOperationGroupAssessment(
            List.of(), null, List.of(), QuantumRisk.UNKNOWN, false, List.of(), null);

    /**
     * List.copyOf makes the three lists unmodifiable and detached from the caller's lists. It
     * throws NullPointerException for a null list or a null element, so pass empty lists instead
     * of null, including through every with-method.
     */
    public CryptoOperationGroupAssessment {
        riskSignals = List.copyOf(riskSignals);
        cwes = List.copyOf(cwes);
        manualAssessmentReasons = List.copyOf(manualAssessmentReasons);
    }

    public CryptoOperationGroupAssessment withRiskSignals(List<RiskSignal> value) {
        return new CryptoOperationGroupAssessment(value, algorithmMetadata, cwes, highestQuantumRisk,
                manualAssessmentRequired, manualAssessmentReasons, fipsSourceAssessment);
    }

    public CryptoOperationGroupAssessment withAlgorithmMetadata(AlgorithmMetadata value) {
        return new CryptoOperationGroupAssessment(riskSignals, value, cwes, highestQuantumRisk,
                manualAssessmentRequired, manualAssessmentReasons, fipsSourceAssessment);
    }

    public CryptoOperationGroupAssessment withCwes(List<String> value) {
        return new CryptoOperationGroupAssessment(riskSignals, algorithmMetadata, value, highestQuantumRisk,
                manualAssessmentRequired, manualAssessmentReasons, fipsSourceAssessment);
    }

    public CryptoOperationGroupAssessment withQuantumRisk(QuantumRisk value) {
        return new CryptoOperationGroupAssessment(riskSignals, algorithmMetadata, cwes, value,
                manualAssessmentRequired, manualAssessmentReasons, fipsSourceAssessment);
    }

    /**
     * The flag and its reasons are replaced as a pair, so a caller cannot change one and leave the
     * other stale.
     */
    public CryptoOperationGroupAssessment withManualAssessment(boolean required, List<String> reasons) {
        return new CryptoOperationGroupAssessment(riskSignals, algorithmMetadata, cwes, highestQuantumRisk,
                required, reasons, fipsSourceAssessment);
    }

    public CryptoOperationGroupAssessment withFipsSourceAssessment(FipsSourceAssessment value) {
        return new CryptoOperationGroupAssessment(riskSignals, algorithmMetadata, cwes, highestQuantumRisk,
                manualAssessmentRequired, manualAssessmentReasons, value);
    }
}
