package com.evnonex.codescanner.domain.enums;

import java.util.Locale;

/**
 * Normalized crypto-operation category. {@code UNCATEGORIZED}/{@code UNKNOWN} both map to {@link #UNKNOWN};
 * codes that match no recognized value also map to {@link #UNKNOWN}.
 */
public enum CryptoOperation {
    SYMMETRIC_ENCRYPTION,
    ASYMMETRIC_KEYGEN,
    ASYMMETRIC_ENCRYPTION,
    KEY_EXCHANGE,
    DIGITAL_SIGNATURES,
    HASHING,
    MAC,
    KDF_PASSWORD,
    RNG,
    UNKNOWN;

    public static CryptoOperation fromText(String raw) {
        if (raw == null || raw.isBlank()) {
            return UNKNOWN;
        }
        // Decrypt spellings fold into the encryption categories, so direction is lost:
        // "symmetric_decrypt" gives SYMMETRIC_ENCRYPTION.
        return switch (raw.trim().toUpperCase(Locale.ROOT)) {
            case "SYMMETRIC_ENCRYPT", "SYMMETRIC_DECRYPT", "SYMMETRIC_DECRYPTION" ->
                    SYMMETRIC_ENCRYPTION;
            case "ASYMMETRIC_ENCRYPT", "ASYMMETRIC_DECRYPT", "ASYMMETRIC_DECRYPTION" ->
                    ASYMMETRIC_ENCRYPTION;
            // Prime generation and curve selection count as asymmetric key generation.
            case "PRIME_GENERATION", "CURVE_SELECTION" -> ASYMMETRIC_KEYGEN;
            case "ASYMMETRIC_KEY_EXCHANGE" -> KEY_EXCHANGE;
            case "DIGITAL_SIGNATURE", "ASYMMETRIC_SIGN_VERIFY", "SIGNATURE_VERIFICATION",
                    "SIGN", "VERIFY" -> DIGITAL_SIGNATURES;
            case "HASH" -> HASHING;
            case "KDF" -> KDF_PASSWORD;
            case "RANDOM_NUMBER_GENERATION" -> RNG;
            default -> {
                try {
                    yield CryptoOperation.valueOf(raw.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    yield UNKNOWN;
                }
            }
        };
    }

    /**
     * Null becomes UNKNOWN; any other value is returned unchanged.
     */
    public static CryptoOperation canonical(CryptoOperation operation) {
        return operation == null ? UNKNOWN : operation;
    }

    /**
     * {@code true} only when the raw text maps to a real {@link CryptoOperation} value (including an explicit
     * {@code UNKNOWN}/{@code UNCATEGORIZED} sentinel).
     */
    public static boolean isRecognized(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        // Handled before fromText, which returns UNKNOWN both for these sentinels and for
        // unrecognized text: "uncategorized" gives true, "FOO" gives false.
        if ("UNKNOWN".equals(normalized) || "UNCATEGORIZED".equals(normalized)) {
            return true;
        }
        return fromText(normalized) != UNKNOWN;
    }
}
