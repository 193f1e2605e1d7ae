package com.evnonex.codescanner.domain.model.scanning;

import java.util.List;

/** The matches of one semgrep run, the raw result count and the scanned file count (null if unknown). */
public record RawScanReport(List<ScanMatch> matches, int rawResultCount, Integer scannedFileCount) {

    public RawScanReport {
        matches = List.copyOf(matches);
    }
}
