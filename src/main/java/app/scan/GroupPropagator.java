/*
 * Forwards findings and groups to the finding propagator as unmodifiable lists from List.copyOf
 * and returns the delegate's result. A null list, or a null element in either list, throws
 * NullPointerException before propagation.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.findings.CryptoFinding;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;
import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroupPropagationResult;

import java.util.List;
import java.util.Objects;

/**
 * Wrapper for the delegate findingPropagator.
 */
public final class GroupPropagator {

    private final FindingPropagator propagator;

    public GroupPropagator(FindingPropagator propagator) {
        this.propagator = Objects.requireNonNull(propagator);
    }

    public final CryptoOperationGroupPropagationResult propagate(
            List<CryptoFinding> findings, List<CryptoOperationGroup> groups) {
        return propagator.propagate(List.copyOf(Objects.requireNonNull(findings)), List.copyOf(Objects.requireNonNull(groups)));
    }
}
