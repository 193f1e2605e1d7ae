/*
 * Risk signal kinds, with text parsing that yields null for anything it does not recognize.
 */
package com.evnonex.codescanner.domain.enums;

public enum RiskSignal {
    ALGORITHM_EXPOSURE,
    PROTOCOL_EXPOSURE,
    KEY_MATERIAL_EXPOSURE,
    DATA_LONGEVITY,
    IMPLEMENTATION_WEAKNESS,
    HARDCODED_ALGORITHM,
    HARDCODED_KEY_SIZE,
    HARDCODED_PROVIDER,
    HARDCODED_MODE,
    HARDCODED_PADDING,
    WEAK_KEY_SIZE,
    WEAK_RANDOMNESS,
    LOW_ITERATION_COUNT,
    SHORT_AUTHENTICATION_TAG,
    MISSING_ALGORITHM_CONFIGURATION,
    TIGHT_COUPLING,
    NO_ABSTRACTION_LAYER;

    public static RiskSignal fromText(String raw) {
        if (raw == null || raw.isBlank()) {
            // Blank input also yields null rather than a fallback constant.
            return null;
        }
        try {
            // Trimmed but case-sensitive: " WEAK_RANDOMNESS " parses, but "weak_randomness"
            // returns null, so callers must check for null.
            return RiskSignal.valueOf(raw.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
