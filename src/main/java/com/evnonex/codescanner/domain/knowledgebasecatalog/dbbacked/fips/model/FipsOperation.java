/*
 * Operation kinds the FIPS review distinguishes, parsed leniently from catalog text.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

import java.util.Locale;

public enum FipsOperation {
    ENCRYPT,
    DECRYPT,
    SIGN,
    VERIFY,
    KEY_GENERATE,
    HASH,
    MAC,
    UNKNOWN;

    /** Constant names ignoring case and outer spaces; anything else gives UNKNOWN. */
    public static FipsOperation fromText(String raw) {
        if (raw == null || raw.isBlank()) {
            return UNKNOWN;
        }
        try {
            // Locale.ROOT keeps the upper-casing independent of the default locale, so " encrypt "
            // gives ENCRYPT, while "ENCRYPTION" makes valueOf throw and gives UNKNOWN.
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return UNKNOWN;
        }
    }
}
