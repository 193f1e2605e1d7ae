/*
 * Immutable record of one catalog-bound match that each analysis stage refines by building a copy
 * through a with-method, changing only the fields that stage owns and passing all others through.
 * The compact constructor copies every collection, so a stage cannot change a finding through a
 * map or list it handed in, and collections obtained from a finding are read-only. parameters()
 * and parameterConfidence() project the ordered evidence map to plain values or confidences for
 * callers that do not need the full ParameterEvidence.
 */
package com.evnonex.codescanner.domain.model.analysis.findings;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.QuantumRisk;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model.AlgorithmMetadata;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsOperation;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model.FipsPurpose;
import com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model.CryptoFunctionMetadata;
import com.evnonex.codescanner.domain.model.analysis.fips.FipsSourceAssessment;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One match bound to the catalog, as it passes through the stages. Parameter evidence keeps its
 * insertion order; lists are copied.
 */
public record CryptoFinding(
        String ruleId,
        CryptoOperation operation,
        CryptoConstruct cryptoConstruct,
        FindingKind findingKind,
        FipsOperation fipsOperation,
        FipsPurpose fipsPurpose,
        Map<String, ParameterEvidence> parameterEvidence,
        String file,
        int line,
        String codeSnippet,
        boolean antiPattern,
        List<RiskSignal> riskSignals,
        ConfidenceScore confidence,
        List<String> cwes,
        QuantumRisk quantumRisk,
        String provider,
        boolean manualAssessmentRequired,
        List<String> manualAssessmentReasons,
        String objectName,
        String objectScope,
        String objectType,
        AlgorithmMetadata algorithmMetadata,
        CryptoFunctionMetadata functionMetadata,
        FipsSourceAssessment fipsSourceAssessment,
        CatalogEvidence catalogEvidence) {

    public CryptoFinding {
        // Copying into a LinkedHashMap before wrapping keeps the evidence's insertion order, which
        // Map.copyOf would not, and detaches the record from the caller's map; a null map throws
        // NullPointerException.
        parameterEvidence = Collections.unmodifiableMap(new LinkedHashMap<>(parameterEvidence));
        // List.copyOf throws NullPointerException for a null list or any null element, so stages
        // must pass empty lists rather than null for signals, CWEs and reasons.
        riskSignals = List.copyOf(riskSignals);
        cwes = List.copyOf(cwes);
        manualAssessmentReasons = List.copyOf(manualAssessmentReasons);
    }

    /** Each parameter's value by name, in evidence order. */
    public Map<String, String> parameters() {
        // A fresh mutable map on every call, so edits to it never reach the finding; a null
        // value() is kept as a null entry rather than dropped.
        Map<String, String> values = new LinkedHashMap<>();
        parameterEvidence.forEach((name, evidence) -> values.put(name, evidence.value()));
        return values;
    }

    /** Each parameter's confidence by name, in evidence order. */
    public Map<String, ConfidenceScore> parameterConfidence() {
        // Same key order as parameters(), so the two maps can be walked side by side.
        Map<String, ConfidenceScore> values = new LinkedHashMap<>();
        parameterEvidence.forEach((name, evidence) -> values.put(name, evidence.confidence()));
        return values;
    }

    /**
     * The compact constructor runs again on every with-method, so collections passed through are
     * copied and null-checked once more.
     */
    public CryptoFinding withAlgorithmMetadata(AlgorithmMetadata metadata) {
        return new CryptoFinding(ruleId, operation, cryptoConstruct, findingKind, fipsOperation, fipsPurpose,
                parameterEvidence, file, line, codeSnippet, antiPattern, riskSignals, confidence, cwes, quantumRisk,
                provider, manualAssessmentRequired, manualAssessmentReasons, objectName, objectScope, objectType,
                metadata, functionMetadata, fipsSourceAssessment, catalogEvidence);
    }

    /**
     * Evidence and signals are replaced together; a caller changing only one must pass the current
     * other, for example riskSignals(), or it is lost.
     */
    public CryptoFinding withParameterEvidenceAndRiskSignals(Map<String, ParameterEvidence> evidence,
            List<RiskSignal> signals) {
        return new CryptoFinding(ruleId, operation, cryptoConstruct, findingKind, fipsOperation, fipsPurpose,
                evidence, file, line, codeSnippet, antiPattern, signals, confidence, cwes, quantumRisk,
                provider, manualAssessmentRequired, manualAssessmentReasons, objectName, objectScope, objectType,
                algorithmMetadata, functionMetadata, fipsSourceAssessment, catalogEvidence);
    }

    /**
     * Only the FIPS assessment changes; the finding's own fipsOperation and fipsPurpose are not
     * updated from it.
     */
    public CryptoFinding withFipsSourceAssessment(FipsSourceAssessment assessment) {
        return new CryptoFinding(ruleId, operation, cryptoConstruct, findingKind, fipsOperation, fipsPurpose,
                parameterEvidence, file, line, codeSnippet, antiPattern, riskSignals, confidence, cwes, quantumRisk,
                provider, manualAssessmentRequired, manualAssessmentReasons, objectName, objectScope, objectType,
                algorithmMetadata, functionMetadata, assessment, catalogEvidence);
    }

    /**
     * manualAssessmentRequired is derived, not passed: withQuantumRisk(risk, List.of()) clears it,
     * List.of("x") sets it, and a null reasons list throws at isEmpty.
     */
    public CryptoFinding withQuantumRisk(QuantumRisk risk, List<String> reasons) {
        return new CryptoFinding(ruleId, operation, cryptoConstruct, findingKind, fipsOperation, fipsPurpose,
                parameterEvidence, file, line, codeSnippet, antiPattern, riskSignals, confidence, cwes, risk,
                provider, !reasons.isEmpty(), reasons, objectName, objectScope, objectType,
                algorithmMetadata, functionMetadata, fipsSourceAssessment, catalogEvidence);
    }

    /**
     * Only the operation changes; cryptoConstruct, fipsOperation and fipsPurpose keep their
     * earlier values and are not recomputed from the new one.
     */
    public CryptoFinding withOperation(CryptoOperation value) {
        return new CryptoFinding(ruleId, value, cryptoConstruct, findingKind, fipsOperation, fipsPurpose,
                parameterEvidence, file, line, codeSnippet, antiPattern, riskSignals, confidence, cwes, quantumRisk,
                provider, manualAssessmentRequired, manualAssessmentReasons, objectName, objectScope, objectType,
                algorithmMetadata, functionMetadata, fipsSourceAssessment, catalogEvidence);
    }

    /**
     * Object name, scope, type and catalog evidence are replaced in one step; passing
     * catalogEvidence() keeps the old evidence.
     */
    public CryptoFinding withContext(String name, String scope, String type, CatalogEvidence evidence) {
        return new CryptoFinding(ruleId, operation, cryptoConstruct, findingKind, fipsOperation, fipsPurpose,
                parameterEvidence, file, line, codeSnippet, antiPattern, riskSignals, confidence, cwes, quantumRisk,
                provider, manualAssessmentRequired, manualAssessmentReasons, name, scope, type,
                algorithmMetadata, functionMetadata, fipsSourceAssessment, evidence);
    }
}
