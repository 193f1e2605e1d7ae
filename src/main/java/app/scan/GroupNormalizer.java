/*
 * Normalizes groups by passing a List.copyOf of the input to the evidence merger. A null list or
 * null element throws NullPointerException before any merging.
 */
package app.scan;

import com.evnonex.codescanner.domain.model.analysis.grouping.CryptoOperationGroup;

import java.util.List;
import java.util.Objects;

/**
 * Wrapper delegating to the GroupEvidenceMerger for group normalization.
 */
public final class GroupNormalizer {

    private final GroupEvidenceMerger normalizer;

    public GroupNormalizer(GroupEvidenceMerger normalizer) {
        this.normalizer = Objects.requireNonNull(normalizer);
    }

    public final List<CryptoOperationGroup> normalize(
            List<CryptoOperationGroup> groups) {
        return normalizer.mergeGroups(List.copyOf(Objects.requireNonNull(groups)));
    }
}
