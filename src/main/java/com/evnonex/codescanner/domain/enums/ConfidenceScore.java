/*
 * Confidence levels, with UNKNOWN as the fallback for text that does not parse.
 */
package com.evnonex.codescanner.domain.enums;

public enum ConfidenceScore {
    HIGH,
    MEDIUM,
    LOW,
    UNKNOWN;

    public static ConfidenceScore fromText(String raw) {
        if (raw == null || raw.isBlank()) {
            return UNKNOWN;
        }
        try {
            // Case-sensitive after trimming: "HIGH " parses, but "high" gives UNKNOWN.
            return ConfidenceScore.valueOf(raw.trim());
        } catch (IllegalArgumentException ex) {
            return UNKNOWN;
        }
    }
}
