/*
 * Crypto construct categories parsed from free-form text.
 */
package com.evnonex.codescanner.domain.enums;

import java.util.Locale;

/**
 * Higher-level crypto construct classification.
 *
 * <p>Blank input maps to NONE; UNKNOWN is the fallback for unrecognized values.
 */
public enum CryptoConstruct {
    PROTOCOL,
    CERTIFICATE,
    PKI,
    JWT,
    PADDING,
    SERIALIZATION,
    NONE,
    UNKNOWN;

    public static CryptoConstruct fromText(String raw) {
        if (raw == null || raw.isBlank()) {
            return NONE;
        }

        // Matching is case-insensitive after trimming, and aliases are checked first, so
        // "tls_read" or "DTLS" become PROTOCOL and "jwk" becomes JWT.
        return switch (raw.trim().toUpperCase(Locale.ROOT)) {
            case "TLS", "DTLS", "TLS_SSL", "TLS_CONFIG", "TLS_INIT", "TLS_READ", "TLS_WRITE" -> PROTOCOL;
            case "CERTIFICATES" -> CERTIFICATE;
            case "JWE", "JWK", "JWKSET", "JSON_WEB_TOKEN" -> JWT;
            default -> {
                try {
                    // Otherwise the upper-cased text must equal a constant name, so "padding"
                    // gives PADDING, while "ssl" matches nothing and gives UNKNOWN.
                    yield CryptoConstruct.valueOf(raw.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    yield UNKNOWN;
                }
            }
        };
    }
}
