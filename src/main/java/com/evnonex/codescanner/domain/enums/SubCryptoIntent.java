/*
 * Sub-intent of a crypto call, parsed case-insensitively from text.
 */
package com.evnonex.codescanner.domain.enums;

import java.util.Locale;

public enum SubCryptoIntent {
    ENCRYPT,
    DECRYPT,
    KEY_GENERATE,
    SIGN,
    VERIFY,
    NONE,
    UNKNOWN;

    public static SubCryptoIntent fromText(String raw) {
        if (raw == null || raw.isBlank()) {
            return UNKNOWN;
        }
        return switch (raw.trim().toUpperCase(Locale.ROOT)) {
            // Three key-generation spellings collapse to KEY_GENERATE.
            case "ASYMMETRIC_KEYGEN", "KEYGEN", "KEY_GENERATION" -> KEY_GENERATE;
            default -> {
                try {
                    // Other text must name a constant after upper-casing, so "sign" gives SIGN;
                    // only the literal "none" gives NONE, and blank or unmatched text gives
                    // UNKNOWN.
                    yield SubCryptoIntent.valueOf(raw.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    yield UNKNOWN;
                }
            }
        };
    }
}
