package com.evnonex.codescanner.domain.model.scanning;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;

import java.util.List;

/** The crypto functions to assess, and every canonical finding (anti-pattern signals included). */
public record CryptoFunctionAssessmentInput(List<CryptoFinding> cryptoFunctions, List<CryptoFinding> canonicalFindings) {
}
