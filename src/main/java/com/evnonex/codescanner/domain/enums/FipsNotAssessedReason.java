/*
 * Reasons a FIPS assessment was not made, each carrying a display label.
 */
package com.evnonex.codescanner.domain.enums;

public enum FipsNotAssessedReason {
    /**
     * Unlike the other five constants, this label does not echo the constant's name.
     */
    UNSPECIFIED("Review not completed"),
    LANGUAGE_NOT_COVERED("Language not covered"),
    MISSING_OPERATION("Missing operation"),
    USE_NOT_COVERED("Use not covered"),
    CHECK_NOT_COVERED("Check not covered"),
    MULTIPLE_OPERATIONS("Multiple operations");

    private final String label;

    FipsNotAssessedReason(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
