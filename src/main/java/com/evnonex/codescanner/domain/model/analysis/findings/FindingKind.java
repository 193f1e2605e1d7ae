package com.evnonex.codescanner.domain.model.analysis.findings;

import java.util.Locale;

public enum FindingKind {
    CRYPTO_OPERATION,
    CRYPTO_CONSTRUCT,
    ANTI_PATTERN_SIGNAL;

    /** Every kind is crypto activity that a review looks at; anti-pattern signals included. */
    public boolean isReviewableCryptoActivity() {
        return true;
    }

    /** Constant names ignoring case; blank or unknown text gives CRYPTO_OPERATION. */
    public static FindingKind fromText(String raw) {
        if (raw == null || raw.isBlank()) {
            return CRYPTO_OPERATION;
        }
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return CRYPTO_OPERATION;
        }
    }
}
