/*
 * Filters and collects CWE ids from assessments: collectAffectedCweIds takes only primary AFFECTED
 * entries, and addCweId trims, upper-cases, drops excluded ids and skips duplicates. An instance
 * also holds a fixed list of per-language rule sets.
 */
package app.scan;

import com.evnonex.codescanner.domain.enums.CweAssessmentState;
import com.evnonex.codescanner.domain.model.analysis.cwe.CweAssessment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CweFilter {

    /**
     * Ids here are stored in upper case, the form that isAllowedCweId compares against after
     * normalizing.
     */
    private static final Set<String> excludedCweIds =
            Set.of("CWE-310", "CWE-320", "CWE-1214", "CWE-1402", "CWE-1414", "CWE-1439");
    final List<CweRule> checks;

    public CweFilter() {
        this(List.of(
                new JavaCweRules(),
                new PythonCweRules(),
                new GoCweRules(),
                new CFamilyCweRules(),
                new CsharpCweRules(),
                new JavaScriptCweRules(),
                new TypeScriptCweRules(),
                new RustCweRules()));
    }

    private CweFilter(List<CweRule> checks) {
        // List.copyOf gives an unmodifiable list and rejects null elements.
        this.checks = List.copyOf(checks);
    }

    public static List<String> collectAffectedCweIds(List<CweAssessment> assessments) {
        List<String> cweIds = new ArrayList<>();
        for (CweAssessment assessment : assessments) {
            if (assessment.primary() && assessment.state() == CweAssessmentState.AFFECTED) {
                // Example: cweIds "cwe-327", " CWE-327 " and "CWE-310" yield just ["CWE-327"], in
                // first-seen order.
                addCweId(cweIds, assessment.cweId());
            }
        }
        // An unmodifiable copy, so callers cannot add to the result.
        return List.copyOf(cweIds);
    }

    static void addCweId(List<String> cweIds, String cweId) {
        if (cweId == null || cweId.isBlank()) {
            return;
        }
        String normalized = cweId.trim().toUpperCase(Locale.ROOT);
        if (!isAllowedCweId(normalized)) {
            return;
        }
        if (!cweIds.contains(normalized)) {
            cweIds.add(normalized);
        }
    }

    static boolean isAllowedCweId(String cweId) {
        if (cweId == null || cweId.isBlank()) {
            return false;
        }
        String normalized = cweId.trim().toUpperCase(Locale.ROOT);
        return !excludedCweIds.contains(normalized);
    }
}
