/*
 * Gathers the pieces a finished scan is assembled from. Unlike ScanResult it copies none of its
 * lists, so later changes to the caller's lists show through.
 */
package com.evnonex.codescanner.domain.model.scanning;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;

public record ScanAssemblyInput(
        List<CryptoFinding> canonicalFindings,
        List<CryptoFinding> assessedCryptoFunctions,
        List<CryptoOperationGroup> operationGroups,
        RawScanReport rawReport,
        FindingValidation validation) {
}
