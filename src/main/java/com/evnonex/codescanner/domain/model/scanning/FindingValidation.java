package com.evnonex.codescanner.domain.model.scanning;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;

/** Matches bound to a finding, and the count of matches that no rule binding accepted. */
public record FindingValidation(List<CryptoFinding> acceptedFindings, int rejectedFindings) {

    public FindingValidation {
        acceptedFindings = List.copyOf(acceptedFindings);
    }
}
