/*
 * Immutable group of findings for one operation on one object, built in stages. The short
 * constructor starts a group with EMPTY evidence and assessment, withGroupEvidence then attaches
 * the evidence and traced parameters, and withGroupAssessment attaches the verdict. Each
 * with-method returns a copy that changes only its own fields.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.enums.CryptoConstruct;
import com.evnonex.codescanner.domain.enums.CryptoOperation;
import com.evnonex.codescanner.domain.enums.RiskSignal;
import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Findings that make up one crypto operation on one object, with the group's evidence and
 * assessment. A new group has empty evidence and the EMPTY assessment.
 */
public record CryptoOperationGroup(
        String groupId,
        String file,
        CryptoOperation operation,
        CryptoConstruct cryptoConstruct,
        String objectName,
        String objectScope,
        String objectType,
        int startLine,
        int endLine,
        List<CryptoFinding> findings,
        Map<String, String> tracedParameters,
        Set<RiskSignal> riskSignals,
        CryptoOperationGroupEvidence groupEvidence,
        CryptoOperationGroupAssessment groupAssessment) {

    public CryptoOperationGroup {
        // findings must be non-null with no null element; tracedParameters and riskSignals are
        // copied into insertion-ordered collections and wrapped read-only, so their order survives
        // and the caller's collections are detached.
        findings = List.copyOf(findings);
        tracedParameters = Collections.unmodifiableMap(new LinkedHashMap<>(tracedParameters));
        riskSignals = Collections.unmodifiableSet(new LinkedHashSet<>(riskSignals));
    }

    public CryptoOperationGroup(String groupId, String file, CryptoOperation operation,
            CryptoConstruct cryptoConstruct, String objectName, String objectScope, String objectType,
            int startLine, int endLine, List<CryptoFinding> findings, Map<String, String> tracedParameters,
            Set<RiskSignal> riskSignals) {
        this(groupId, file, operation, cryptoConstruct, objectName, objectScope, objectType, startLine, endLine,
                findings, tracedParameters, riskSignals, CryptoOperationGroupEvidence.EMPTY,
                CryptoOperationGroupAssessment.EMPTY);
    }

    public CryptoOperationGroup withGroupEvidence(CryptoOperationGroupEvidence evidence,
            Map<String, String> parameters) {
        // The parameters argument replaces tracedParameters outright rather than merging: traced
        // {key=k1} plus argument {iv=v} leaves only {iv=v}.
        return new CryptoOperationGroup(groupId, file, operation, cryptoConstruct, objectName, objectScope,
                objectType, startLine, endLine, findings, parameters, riskSignals, evidence, groupAssessment);
    }

    public CryptoOperationGroup withGroupAssessment(CryptoOperationGroupAssessment assessment) {
        return new CryptoOperationGroup(groupId, file, operation, cryptoConstruct, objectName, objectScope,
                objectType, startLine, endLine, findings, tracedParameters, riskSignals, groupEvidence, assessment);
    }

    /**
     * Only the member list changes; startLine, endLine, riskSignals and tracedParameters are not
     * recomputed from the new findings, and the earlier assessment is kept.
     */
    public CryptoOperationGroup withFindings(List<CryptoFinding> members) {
        return new CryptoOperationGroup(groupId, file, operation, cryptoConstruct, objectName, objectScope,
                objectType, startLine, endLine, members, tracedParameters, riskSignals, groupEvidence,
                groupAssessment);
    }
}
