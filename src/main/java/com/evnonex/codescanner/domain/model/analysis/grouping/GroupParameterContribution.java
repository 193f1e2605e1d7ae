package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.parameters.ParameterEvidence;

/**
 * One member's evidence for one group parameter. Members are compared by the comparison value,
 * which a rule may rewrite (e.g. to the catalog's canonical name).
 */
public record GroupParameterContribution(
        String parameterName,
        ParameterEvidence evidence,
        String comparisonValue,
        CryptoFinding finding) {

    public GroupParameterContribution {
        comparisonValue = comparisonValue == null ? "" : comparisonValue;
    }

    public GroupParameterContribution withComparisonValue(String value) {
        return new GroupParameterContribution(parameterName, evidence, value, finding);
    }
}
