package app.scan;

import java.util.Objects;

/**
 * Holds a reference to a CryptoFindingGrouper.
 */
public final class CatalogHolder {
    public final CryptoFindingGrouper grouper;
    /**
     * Rejects a null grouper; the field is public and cannot be reassigned.
     */
    public CatalogHolder(CryptoFindingGrouper grouper) {
        this.grouper = Objects.requireNonNull(grouper);
    }
}
