package com.evnonex.codescanner.domain.model.analysis.parameters;

import com.evnonex.codescanner.domain.enums.ConfidenceScore;
import com.evnonex.codescanner.domain.enums.ParameterResolution;

import java.util.List;

/**
 * A parameter's value as the scan found it: the source expression, the value, how it resolved,
 * where it came from, and the path it flowed along.
 */
public record ParameterEvidence(
        String detectedExpression,
        String value,
        ParameterResolution resolution,
        ConfidenceScore confidence,
        ParameterOrigin origin,
        ParameterEvidenceSource evidenceSource,
        List<String> flowPath,
        List<String> policyAssessments) {

    public ParameterEvidence {
        detectedExpression = detectedExpression == null ? "" : detectedExpression;
        value = value == null ? "" : value;
        flowPath = List.copyOf(flowPath);
        policyAssessments = List.copyOf(policyAssessments);
    }
}
