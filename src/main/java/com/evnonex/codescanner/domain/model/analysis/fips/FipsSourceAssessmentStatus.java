/*
 * FIPS review outcomes, each tied to the fixed human-readable label that
 * FipsSourceAssessment.displayLabel returns.
 */
package com.evnonex.codescanner.domain.model.analysis.fips;

public enum FipsSourceAssessmentStatus {
    NO_SOURCE_LEVEL_VIOLATION_FOUND("No source-level violation found"),
    SOURCE_LEVEL_VIOLATION("Source-level violation"),
    SOURCE_EVIDENCE_GAP("Source evidence gap"),
    NOT_ASSESSED("Not assessed");

    /**
     * Set once per constant by the constructor, so a label never changes at run time.
     */
    private final String displayLabel;

    FipsSourceAssessmentStatus(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public String displayLabel() {
        return displayLabel;
    }
}
