/*
 * Bundles a default CweFilter with the same eight per-language rule classes, here typed as
 * GroupCweRule detectors.
 */
package app.scan;

import java.util.List;
import java.util.Objects;

public final class DetectorRegistry {

    final CweFilter cweFilter;
    final List<GroupCweRule> detectors;

    public DetectorRegistry() {
        this(new CweFilter(), List.of(
                new JavaCweRules(),
                new PythonCweRules(),
                new GoCweRules(),
                new CFamilyCweRules(),
                new CsharpCweRules(),
                new JavaScriptCweRules(),
                new TypeScriptCweRules(),
                new RustCweRules()));
    }

    private DetectorRegistry(CweFilter cweFilter, List<GroupCweRule> detectors) {
        this.cweFilter = Objects.requireNonNull(cweFilter);
        // Both arguments must be non-null; the detector list is copied into an unmodifiable list
        // that rejects null elements.
        this.detectors = List.copyOf(Objects.requireNonNull(detectors));
    }
}
