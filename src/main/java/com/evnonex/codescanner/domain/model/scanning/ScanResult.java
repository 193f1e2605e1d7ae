package com.evnonex.codescanner.domain.model.scanning;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;

/**
 * A finished scan: every finding, the assessed crypto functions, the groups, the raw result
 * count, the accepted and rejected match counts and the scanned file count (null if unknown).
 */
public record ScanResult(
        List<CryptoFinding> findings,
        List<CryptoFinding> cryptoFunctions,
        List<CryptoOperationGroup> groups,
        int rawResultCount,
        int acceptedFindingCount,
        int rejectedFindingCount,
        Integer scannedFileCount) {

    public ScanResult {
        findings = List.copyOf(findings);
        cryptoFunctions = List.copyOf(cryptoFunctions);
        groups = List.copyOf(groups);
    }

    public int getTotalFindings() {
        return findings.size();
    }

    public int getTotalCryptoFunctions() {
        return cryptoFunctions.size();
    }

    public int getTotalGroups() {
        return groups.size();
    }
}
