package scan;

import java.net.URISyntaxException;
import java.nio.file.Path;

/**
 * Where the scanner keeps its files: the knowledge base, a rule-pack override, the semgrep config
 * and the semgrep results. The root is the system property {@value #ROOT_PROPERTY}, else the
 * environment variable {@value #ROOT_VARIABLE}, else the folder that holds the running code (the
 * jar's folder, or target/ when run from target/classes).
 */
public final class WorkspacePaths {
    public static final String ROOT_PROPERTY = "scanner.workspace";
    public static final String ROOT_VARIABLE = "SCANNER_WORKSPACE";

    private final Path root;

    public WorkspacePaths() {
        String configured = ScannerSettingsLoader.setting(ROOT_PROPERTY, ROOT_VARIABLE, "");
        this.root = configured.isBlank() ? codeFolder() : Path.of(configured);
    }

    public Path root() {
        return root;
    }

    public Path databaseFile() {
        return root.resolve("knowledge-base").resolve("knowledge-base.mv.db");
    }

    public Path rulePackOverride() {
        return root.resolve("rule-pack.json");
    }

    public Path semgrepConfig() {
        return root.resolve("semgrep").resolve("rules.json");
    }

    public Path semgrepResults() {
        return root.resolve("semgrep").resolve("results.json");
    }

    /** The jar's folder, or the parent of a classes folder. */
    private static Path codeFolder() {
        try {
            return Path.of(WorkspacePaths.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath().getParent();
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("Cannot locate the scanner's folder: " + ex.getMessage(), ex);
        }
    }
}
