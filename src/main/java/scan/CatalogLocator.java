/*
 * Returns an open stream from either a file on disk or a classpath resource; the caller owns it
 * and must close it.
 */
package scan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Finds the rule pack: the workspace's override file when present, else the packaged one. */
public final class CatalogLocator {
    /**
     * The leading slash makes the resource resolve from the classpath root rather than from this
     * class's package.
     */
    static final String PACKAGED_RULE_PACK = "/rules/crypto-rules.json";

    private final WorkspacePaths workspacePaths;

    public CatalogLocator(WorkspacePaths workspacePaths) {
        this.workspacePaths = workspacePaths;
    }

    public InputStream open() throws IOException {
        Path override = workspacePaths.rulePackOverride();
        // Files.isRegularFile is false for a missing path or a directory, so either falls back to
        // the packaged resource. Class.getResourceAsStream returns null when that resource is
        // absent.
        return Files.isRegularFile(override)
                ? Files.newInputStream(override)
                : CatalogLocator.class.getResourceAsStream(PACKAGED_RULE_PACK);
    }
}
