/*
 * Holds an AlgorithmInventoryMapper, either supplied or newly created, in a package-visible field.
 */
package app.scan;

public final class ReportDependencies {

    final AlgorithmInventoryMapper algorithmMapper;

    public ReportDependencies() {
        this(new AlgorithmInventoryMapper());
    }

    public ReportDependencies(final AlgorithmInventoryMapper algorithmMapper) {
        this.algorithmMapper = algorithmMapper;
    }
}
