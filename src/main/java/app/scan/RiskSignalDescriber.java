/*
 * Turns risk signals into names, filters out the eight signals it treats as anti-patterns, and
 * builds sorted, de-duplicated description entries for reports. Every method is static and accepts
 * any Iterable, so the class keeps no state. isAntiPattern is the single test behind both
 * antiPatternNames and describe, so changing that list changes both filtering and description
 * subtypes.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.RiskSignal;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RiskSignalDescriber {

    /**
     * Keeps input order and duplicates. An empty iterable gives an empty list.
     */
    public static List<String> names(Iterable<RiskSignal> signals) {
        List<String> result = new java.util.ArrayList<>();
        for (RiskSignal signal : signals) {
            result.add(signal.name());
        }
        return result;
    }

    /**
     * Handles order and duplicates the same way as names but keeps only anti-pattern signals. The
     * shown callers only test the result for emptiness.
     */
    public static List<String> antiPatternNames(Iterable<RiskSignal> signals) {
        List<String> result = new java.util.ArrayList<>();
        for (RiskSignal signal : signals) {
            if (isAntiPattern(signal)) {
                result.add(signal.name());
            }
        }
        return result;
    }

    /**
     * Signals outside this list, such as WEAK_KEY_SIZE or DATA_LONGEVITY, are classed OTHER_SIGNAL
     * in describe and never count toward anti-pattern checks.
     */
    private static boolean isAntiPattern(RiskSignal signal) {
        return signal == RiskSignal.HARDCODED_ALGORITHM
                || signal == RiskSignal.HARDCODED_KEY_SIZE
                || signal == RiskSignal.HARDCODED_PROVIDER
                || signal == RiskSignal.HARDCODED_MODE
                || signal == RiskSignal.HARDCODED_PADDING
                || signal == RiskSignal.MISSING_ALGORITHM_CONFIGURATION
                || signal == RiskSignal.TIGHT_COUPLING
                || signal == RiskSignal.NO_ABSTRACTION_LAYER;
    }

    /**
     * Builds one map per signal holding code, label, subtype, subtypeLabel and meaning. A map
     * equal to one already added is skipped, so a repeated signal appears once. The
     * unclassifiedAntiPattern flag only matters when none of the given signals is itself an
     * anti-pattern.
     */
    public static List<Map<String, String>> describe(Iterable<RiskSignal> signals, boolean unclassifiedAntiPattern) {
        List<Map<String, String>> result = new java.util.ArrayList<>();
        boolean hasAntiPattern = false;
        for (RiskSignal signal : signals) {
            boolean antiPattern = isAntiPattern(signal);
            // Records whether any named anti-pattern was seen, which decides whether the generic
            // fallback entry is needed.
            hasAntiPattern |= antiPattern;
            String label = switch (signal) {
                case ALGORITHM_EXPOSURE -> "Algorithm reference detected";
                case PROTOCOL_EXPOSURE -> "Protocol identified";
                case KEY_MATERIAL_EXPOSURE -> "Key information identified";
                // Other signals get a label derived from the constant name. For example,
                // HARDCODED_KEY_SIZE becomes "hardcoded key size" after lowercasing and underscore
                // replacement, then "Hardcoded key size" once the first letter is capitalized.
                default -> {
                    String words = signal.name().toLowerCase(Locale.ROOT).replace('_', ' ');
                    yield Character.toUpperCase(words.charAt(0)) + words.substring(1);
                }
            };
            String type = antiPattern ? "ANTI_PATTERN" : "OTHER_SIGNAL";
            // Only ALGORITHM_EXPOSURE is grouped as Context. Every other signal that is not an
            // anti-pattern is grouped as Signal.
            String group = antiPattern ? "Anti-pattern" : signal == RiskSignal.ALGORITHM_EXPOSURE ? "Context" : "Signal";
            String meaning = switch (signal) {
                case ALGORITHM_EXPOSURE -> "Algorithm, transformation or type information was found, possibly unresolved. This is assessment context, not a weakness or proof of quantum exposure.";
                case PROTOCOL_EXPOSURE -> "Protocol information is present; its security requires separate assessment.";
                case KEY_MATERIAL_EXPOSURE -> "Key or key-size information is present; this does not establish secret leakage.";
                case HARDCODED_ALGORITHM -> "A fixed algorithm selection was reported for replaceability review.";
                case HARDCODED_KEY_SIZE -> "A fixed key-size selection was reported; fixed does not mean too small.";
                case HARDCODED_PROVIDER -> "A fixed provider selection was reported for coupling review.";
                case HARDCODED_MODE -> "A fixed mode selection was reported; read separate mode-policy findings.";
                case HARDCODED_PADDING -> "A fixed padding selection was reported; read separate padding-policy findings.";
                case MISSING_ALGORITHM_CONFIGURATION -> "A missing algorithm configuration surface was reported.";
                case TIGHT_COUPLING -> "Reported coupling may constrain cryptographic replacement.";
                case NO_ABSTRACTION_LAYER -> "Missing abstraction was reported for this use; this is not a repository-wide architecture verdict.";
                case WEAK_KEY_SIZE -> "A weak-key-size signal was reported; consult the applicable parameter policy.";
                case WEAK_RANDOMNESS -> "A randomness weakness signal was reported; consult its evidence and CWE mapping.";
                case LOW_ITERATION_COUNT -> "An iteration-count weakness signal was reported; consult its policy evidence.";
                case SHORT_AUTHENTICATION_TAG -> "A short authentication-tag signal was reported; consult its policy evidence.";
                case IMPLEMENTATION_WEAKNESS -> "An implementation weakness signal was reported; consult its supporting evidence.";
                case DATA_LONGEVITY -> "A data-longevity signal was supplied; confidentiality lifetime requires explicit business evidence.";
                default -> "A scanner observation was reported; consult its source evidence.";
            };
            // Map.of builds an immutable map compared by content, so the contains check drops
            // exact duplicates, at the cost of a linear scan for each signal.
            var item = Map.of("code", signal.name(), "label", label, "subtype", type, "subtypeLabel", group, "meaning", meaning);
            if (!result.contains(item)) {
                result.add(item);
            }
        }
        // An anti-pattern flag without any named anti-pattern signal gets a generic entry
        if (unclassifiedAntiPattern && !hasAntiPattern) {
            result.add(Map.of("code", "ANTI_PATTERN_SIGNAL", "label", "Unclassified anti-pattern", "subtype", "ANTI_PATTERN",
                    "subtypeLabel", "Anti-pattern", "meaning", "An anti-pattern flag was reported without a named pattern; no specific practice is inferred."));
        }
        // Sorting by code puts the entries in alphabetical order whatever the input order was, so
        // the ANTI_PATTERN_SIGNAL fallback is placed by its name too. List.copyOf then returns an
        // unmodifiable list.
        result.sort(Comparator.comparing(item -> item.get("code")));
        return List.copyOf(result);
    }
}
