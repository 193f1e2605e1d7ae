package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.algorithms.model;

import com.evnonex.codescanner.domain.enums.QuantumRisk;

import java.util.List;

/**
 * One catalog algorithm: canonical name, category (SYMMETRIC, ASYMMETRIC, HASH, MAC, KDF, RNG,
 * PQC), baseline quantum risk, quantum impact text, PQC alternatives and FIPS approval.
 */
public record AlgorithmMetadata(
        String name,
        String category,
        QuantumRisk quantumRisk,
        String quantumImpact,
        List<String> pqcAlternatives,
        boolean fipsApproved) {

    public AlgorithmMetadata {
        quantumImpact = quantumImpact == null ? "" : quantumImpact;
        pqcAlternatives = List.copyOf(pqcAlternatives);
    }
}
