/*
 * Languages the scanner recognizes, each with a lowercase id and one or more file extensions.
 * Lookups go by id or by file-name suffix, and a count map from emptyCounts feeds mostFrequent to
 * pick the dominant language.
 */
package com.evnonex.codescanner.domain.enums;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public enum SupportedLanguage {
    JAVA("java", ".java"),
    PYTHON("python", ".py"),
    GO("go", ".go"),
    C("c", ".c", ".h"),
    CPP("cpp", ".cpp", ".cc", ".cxx", ".hpp"),
    CSHARP("csharp", ".cs"),
    JAVASCRIPT("javascript", ".js", ".jsx"),
    TYPESCRIPT("typescript", ".ts", ".tsx"),
    RUST("rust", ".rs");

    private final String id;
    /**
     * Extensions are stored in lowercase with the leading dot, and the list cannot be modified.
     */
    private final List<String> extensions;

    SupportedLanguage(String id, String... extensions) {
        this.id = id;
        this.extensions = List.of(extensions);
    }

    public String id() {
        return id;
    }

    public boolean matchesFileName(String fileName) {
        // Lower-casing the name makes "Main.JAVA" match JAVA; a null name throws
        // NullPointerException.
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            // A plain suffix test, so ".h" headers belong to C, not CPP.
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static Optional<SupportedLanguage> fromId(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // Input is lower-cased but not trimmed, so "JAVA" matches and " java" does not.
        String normalized = id.toLowerCase(Locale.ROOT);

        for (SupportedLanguage language : values()) {
            if (language.id.equals(normalized)) {
                return Optional.of(language);
            }
        }

        return Optional.empty();
    }

    /** Maps a file name's extension to its language. */
    public static Optional<SupportedLanguage> fromFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return Optional.empty();
        }

        // Returns the first language in declaration order whose suffixes match.
        for (SupportedLanguage language : values()) {
            if (language.matchesFileName(fileName)) {
                return Optional.of(language);
            }
        }

        return Optional.empty();
    }

    /**
     * Returns the language with the highest count in {@code counts}, or empty when all counts are zero.
     */
    public static Optional<SupportedLanguage> mostFrequent(EnumMap<SupportedLanguage, Long> counts) {
        SupportedLanguage best = null;
        long bestCount = 0L;

        for (SupportedLanguage language : values()) {
            // Languages absent from the map count as zero.
            long count = counts.getOrDefault(language, 0L);
            // The test is strictly greater, so ties go to the earlier-declared language: JAVA=3
            // and GO=3 gives JAVA. Zero or negative counts never win.
            if (count > bestCount) {
                best = language;
                bestCount = count;
            }
        }

        return Optional.ofNullable(best);
    }

    /** Human-readable list of supported language ids. */
    public static String supportedIds() {
        StringBuilder builder = new StringBuilder();

        for (SupportedLanguage language : values()) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // Ids come out in declaration order: "java, python, go, c, cpp, csharp, javascript,
            // typescript, rust".
            builder.append(language.id());
        }

        return builder.toString();
    }

    /** An all-zero counter map. */
    public static EnumMap<SupportedLanguage, Long> emptyCounts() {
        // The map is mutable, so callers can increment counts in place.
        EnumMap<SupportedLanguage, Long> counts = new EnumMap<>(SupportedLanguage.class);

        for (SupportedLanguage language : values()) {
            counts.put(language, 0L);
        }

        return counts;
    }
}
