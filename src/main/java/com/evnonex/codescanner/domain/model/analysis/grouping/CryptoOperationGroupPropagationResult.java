/*
 * Pairs the findings and groups produced by propagating group results, copying both lists into
 * unmodifiable ones that reject null elements.
 */
package com.evnonex.codescanner.domain.model.analysis.grouping;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;

public record CryptoOperationGroupPropagationResult(List<CryptoFinding> findings, List<CryptoOperationGroup> groups) {

    public CryptoOperationGroupPropagationResult {
        findings = List.copyOf(findings);
        groups = List.copyOf(groups);
    }
}
